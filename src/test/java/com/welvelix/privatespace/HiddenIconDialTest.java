/*
 * Sends the outgoing-call broadcast as the phone does and reads the result data that a final
 * receiver sees. A result of null means the call was cancelled and an activity was started
 * instead, which happens when the dialled number is "##" followed by the stored PIN; any other
 * number comes back as dialled. setUp stores the hash of PIN 1234.
 */
package com.welvelix.privatespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welvelix.privatespace.setting.PasswordManager;
import com.welvelix.privatespace.setting.SetHideAppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Dialling "##" + the PIN opens the app (receiver.OutgoingCallReceiver, declared in the manifest). */
@RunWith(RobolectricTestRunner.class)
public class HiddenIconDialTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppPrefs.savePasswordHash(app, PasswordManager.hashPassword("1234"));
    }

    /** Dials the number as the phone does; returns the number that the call goes on with. */
    private String dial(String number) {
        // A one-element array lets the anonymous receiver hand the result back.
        String[] result = new String[1];
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        // Ordered broadcast with this final receiver and the dialled number as the initial data,
        // so a receiver that leaves the data alone returns the number unchanged.
        app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        // Idling the main looper delivers the broadcast to all receivers before the result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void pinCodeOpensTheAppOtherNumbersPass() {
        assertNull(dial("##1234"));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(LockingActivity.class.getName(), open.getComponent().getClassName());
        // while the user tries out the hidden icon, the code leads to the last stage of the guide
        AppSettings.getInstance(app).setTryingHideApp(true);
        // While the hidden icon is being tried out, the code leads to SetHideAppActivity on its
        // NavDone stage instead of the lock screen.
        assertNull(dial("##1234"));
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(SetHideAppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("NavDone", open.getStringExtra("ui_stage"));
        assertEquals("5551234", dial("5551234"));
        // A "##" number with the wrong PIN goes through untouched and opens nothing.
        assertEquals("##4321", dial("##4321"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutAPinNothingOpens() {
        // Clearing the prefs removes the PIN hash, so "##" alone does not count as the PIN.
        AppPrefs.prefs(app).edit().clear().commit();
        assertEquals("##", dial("##"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
