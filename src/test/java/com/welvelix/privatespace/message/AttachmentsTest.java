package com.welvelix.privatespace.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Telephony;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.welvelix.privatespace.AppSettings;
import com.welvelix.privatespace.TestHost;
import com.welvelix.privatespace.message.model.MessageItem;
import com.welvelix.privatespacefree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/** Attachments: a picture picked and viewed, then its conversation's files saved to storage and shared. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
    private Application app;
    /**
     * Id of the conversation seeded in setUp; both tests open it, and the export folder is named
     * after it.
     */
    private long thread;

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        app = RuntimeEnvironment.getApplication();
        // Reuses the compose tests' setup, so sending and the MMS paths are not blocked by the
        // default-SMS-app check.
        ComposeTest.setCompanionDefault(app);
        // Set before any screen opens; both tests assume MMS is enabled.
        AppSettings.getInstance(app).setMmsEnabled(true);
        MessageManager store = MessageManager.getInstance(app);
        // One address gives a single-recipient thread. The sent message inserted below becomes its
        // one visible message.
        thread = store.getOrCreateThreadId(Collections.singleton("5551112222"));
        MessageItem item = new MessageItem("5551112222", "text first");
        item.setThreadId(thread);
        item.setType(Telephony.Sms.MESSAGE_TYPE_SENT);
        item.setDate(System.currentTimeMillis());
        store.insertMessageItem(item);
    }

    /** Picks a small PNG through the attachment panel of the open conversation. */
    private void attachPicture(MsgComposeActivity activity) throws Exception {
        File png = new File(app.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.attachment_button).performClick();
        activity.findViewById(R.id.chatroom_attach_image).performClick();
        // The picker is started for a result. The test checks its action, then answers with
        // RESULT_OK and a file URI for the PNG.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Drains the looper, so the result has been handled and the attachment editor shown before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pictureIsAttachedAndViewed() throws Exception {
        MsgComposeActivity activity = ComposeTest.open(thread).get();
        ComposeTest.waitForMessages(activity, 1);
        attachPicture(activity);
        ViewGroup editor = activity.findViewById(R.id.attachment_editor);
        assertEquals(android.view.View.VISIBLE, editor.getVisibility());
        // Clicking the attachment's first child opens a viewer with ACTION_VIEW and the picture's
        // image/png type.
        editor.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
    }

    /**
     * Opens the overflow popup and clicks every row whose label matches the string resource. If
     * nothing matches, nothing is clicked and nothing fails here.
     */
    private void moreMenu(MsgComposeActivity activity, int item) {
        activity.findViewById(R.id.more_action_btn).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView menu = (ListView) popup.getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(app.getString(item))) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void conversationFilesAreSavedAndShared() throws Exception {
        ActivityController<MsgComposeActivity> controller = ComposeTest.open(thread);
        ComposeTest.waitForMessages(controller.get(), 1);
        attachPicture(controller.get());
        controller.get().findViewById(R.id.send_button).performClick();
        // The screen is taken through pause, stop and destroy, so that reopening shows what was
        // stored rather than what was on screen.
        controller.pause().stop().destroy();

        MsgComposeActivity activity = ComposeTest.open(thread).get();
        ComposeTest.waitForMessages(activity, 1);
        // No MMS is sent: the picture message is kept as the conversation's draft and comes back.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.attachment_editor).getVisibility());
        moreMenu(activity, R.string.conv_menu_export_mms_files);
        // Export folder: mymessage/mmsfile/<thread id> under external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), "mymessage/mmsfile/" + thread);
        // Export runs in the background: poll up to 200 times, 20 ms apart, until a file appears.
        for (int i = 0; i < 200 && (dir.list() == null || dir.list().length == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, dir.list().length);
        assertTrue(dir.list()[0].endsWith(".png"));

        PackageInfo vault = new PackageInfo();
        vault.packageName = "com.welvelix.galleryvault";
        shadowOf(app.getPackageManager()).installPackage(vault);
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = vault.packageName;
        share.activityInfo.name = "Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setPackage(vault.packageName).setType("image/*"), share);
        moreMenu(activity, R.string.conv_menu_export_mms_files_to_vault);
        Intent sent = null;
        // The share intent is started after background work, so the test polls for it the same
        // way.
        for (int i = 0; i < 200 && sent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sent = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("com.welvelix.galleryvault", sent.getPackage());
        ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        // The shared stream is a file URI whose path exists on disk.
        assertTrue(new File(streams.get(0).getPath()).exists());
    }
}
