package edu.belsavel.apt;

import java.io.Serializable;
import java.util.Collection;
import java.util.Properties;

/**
 * Sends mail. The Properties give the FROM address and the TO, CC, BCC and ReplyTo lists, each
 * comma separated.
 */
public interface MailServer extends Server {

    void sendMail(Properties iProps, String iSubject, String iBody);

    @Deprecated
    void sendMail(Properties iProps, String iSubject, String iBody, String iAttachmentName, byte[] iAttachment);

    void sendMail(Properties iProps, String iSubject, String iBody, Collection<Attachment> iAttachments);

    /**
     * A file attached to a mail.
     */
    class Attachment implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String fName;
        private final String fMimeType;
        private final byte[] fContents;

        public Attachment(String iName, String iMimeType, byte[] iContents) {
            fName = iName;
            fMimeType = iMimeType;
            fContents = iContents;
        }

        public String getName() {
            return fName;
        }

        public String getMimeType() {
            return fMimeType;
        }

        public byte[] getContents() {
            return fContents;
        }
    }
}
