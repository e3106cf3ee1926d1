/*
 * Sends one UTF-8 plain-text message: the SMTP host and port go into a new Session's properties,
 * and the resource addresses go onto a MimeMessage that Transport.send delivers.
 */
package ru.NorneNia.mention;

import android.content.Context;
import android.content.res.Resources;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one mail over SMTP with JavaMail for Android; server, port, sender and receiver are
 * resource settings.
 */
public class MailSender {

    public void send(Context context, String subject, String text) throws MessagingException {
        Resources resources = context.getResources();
        Properties properties = new Properties();
        properties.put("mail.smtp.host", resources.getString(R.string.mail_host));
        properties.put("mail.smtp.port", resources.getString(R.string.mail_port));
        // A new session is built on each call, with no authenticator, so no login is attempted.
        Session session = Session.getInstance(properties);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(resources.getString(R.string.mail_from)));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(resources.getString(R.string.mail_to)));
        message.setSubject(subject, "UTF-8");
        message.setText(text, "UTF-8");
        // A blocking network call, so it cannot run on Android's main thread; a send failure
        // reaches the caller as MessagingException.
        Transport.send(message);
    }
}
