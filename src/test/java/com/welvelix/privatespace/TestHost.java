/*
 * Prepares the outside services the app talks to before a test or a launch runs. The phone's
 * contacts, call-log and telephony providers are registered on every call to install. The
 * GreenMail SMTP server and the MakerServerStandIn are started only on the first call and kept in
 * static fields. System properties are then pointed at their addresses, and the mailboxes are
 * emptied.
 */
package com.welvelix.privatespace;

import android.provider.CallLog;
import android.provider.ContactsContract;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.welvelix.hoststub.CallLogProviderStub;
import com.welvelix.hoststub.ContactsProviderStub;
import com.welvelix.hoststub.TelephonyProviderStub;
import com.welvelix.standin.MakerServerStandIn;

import org.robolectric.Robolectric;

/** Registers the host's stand-ins for a test or the start: the phone's providers, a mail server and the maker's server. */
public final class TestHost {

    /**
     * Static and null until the first install; mail() and server() return null if called before
     * it.
     */
    private static GreenMail mail;
    private static MakerServerStandIn server;

    private TestHost() {
    }

    /** Registers the phone's contacts, call-log and SMS/MMS providers; starts the mail server and the maker's server once. */
    public static void install() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY);
        // The authority string passed to create holds three authorities separated by semicolons,
        // so one provider instance answers for all three.
        Robolectric.buildContentProvider(TelephonyProviderStub.class).create("sms;mms-sms;mms");
        if (mail == null) {
            // Port 0 lets the system pick a free port. The real port is read back from
            // getSmtp().getPort() when the property is set below.
            mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            mail.start();
            server = new MakerServerStandIn(0);
            server.start();
        }
        // Each Robolectric sandbox has its own servers; the properties point at this one's.
        System.setProperty("privatespace.smtp.host", "127.0.0.1");
        System.setProperty("privatespace.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        System.setProperty("privatespace.server.url", server.getUrl());
        // Runs on every install, so mail left by an earlier test in the same sandbox never shows
        // up in the next one.
        mail.purgeEmailFromAllMailboxes();
    }

    public static GreenMail mail() {
        return mail;
    }

    public static MakerServerStandIn server() {
        return server;
    }
}
