/*
 * Forwards mail requests to the mail server object that getServer fetches from getAPTServer().
 * Each sendMail overload packs its arguments into an APTRequest named sendMail, with a Class array
 * that matches the MailServer overload of the same arity. The response is discarded, so none of
 * the methods returns anything.
 */
package edu.belsavel.apt;

import java.util.Collection;
import java.util.Properties;

/**
 * Client of the mail server.
 */
public class MailClient extends AptClient<MailServerImpl> {

    /**
     * Read from the apt.mail.timeout system property once, when the class loads; it is 30000 when
     * the property is unset or not an integer.
     */
    private static final int DEFAULT_TIMEOUT = Integer.getInteger("apt.mail.timeout", 30000);

    public MailClient() {
        super("Mail", DEFAULT_TIMEOUT, false);
    }

    @Override
    protected MailServerImpl getServer() {
        return getAPTServer().getMailServer();
    }

    public void sendMail(Properties iProps, String iSubject, String iBody) {
        sendRequest(new APTRequest("sendMail", new Object[]{iProps, iSubject, iBody},
                new Class[]{Properties.class, String.class, String.class}));
    }

    @Deprecated
    public void sendMail(Properties iProps, String iSubject, String iBody, String iAttachmentName, byte[] iAttachment) {
        sendRequest(new APTRequest("sendMail", new Object[]{iProps, iSubject, iBody, iAttachmentName, iAttachment},
                new Class[]{Properties.class, String.class, String.class, String.class, byte[].class}));
    }

    public void sendMail(Properties iProps, String iSubject, String iBody, Collection<MailServer.Attachment> iAttachments) {
        sendRequest(new APTRequest("sendMail", new Object[]{iProps, iSubject, iBody, iAttachments},
                new Class[]{Properties.class, String.class, String.class, Collection.class}));
    }
}
