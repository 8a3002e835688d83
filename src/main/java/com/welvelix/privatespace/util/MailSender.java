/*
 * Builds a new mail Session for every send from the host and port system properties plus fixed
 * timeouts, then sends one plain-text UTF-8 message through Transport. The three-argument send
 * builds its body from the code in AppSettings through ForgotPasscodeHelper. Both overloads report
 * the outcome only as a boolean.
 */
package com.welvelix.privatespace.util;

import android.content.Context;

import com.welvelix.privatespace.AppSettings;

import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends every mail of the app by SMTP to the server named by the system properties
 * "privatespace.smtp.host" and "privatespace.smtp.port" (by default this machine, port 2525).
 */
public class MailSender {
    public static final String HOST_PROPERTY = "privatespace.smtp.host";
    public static final String PORT_PROPERTY = "privatespace.smtp.port";
    public static final String FROM = "privatespace@localhost";
    /**
     * In milliseconds; it serves as both the connection timeout and the read timeout.
     */
    private static final String TIMEOUT_MS = "10000";

    /** Mails the stored recovery code to the address, with the given subject. */
    public static boolean send(Context context, String to, String subject) {
        String code = AppSettings.getInstance(context).getAuthCode();
        return send(context, to, subject, ForgotPasscodeHelper.getMailBody(code));
    }

    /** True once the server accepted the mail; false when it can't be reached or refuses it. */
    public static boolean send(Context context, String to, String subject, String body) {
        Properties props = new Properties();
        // The properties are read on every call, so a change takes effect with the next mail.
        props.put("mail.smtp.host", System.getProperty(HOST_PROPERTY, "localhost"));
        props.put("mail.smtp.port", System.getProperty(PORT_PROPERTY, "2525"));
        props.put("mail.smtp.connectiontimeout", TIMEOUT_MS);
        props.put("mail.smtp.timeout", TIMEOUT_MS);
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(FROM));
            // Strict parsing: a malformed address throws, and the catch turns that into false.
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(to, true));
            message.setSubject(subject, "UTF-8");
            message.setText(body, "UTF-8");
            Transport.send(message);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
