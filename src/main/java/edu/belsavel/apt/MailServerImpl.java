/*
 * Sends email through one SMTP host and queues failed messages for background resending. sendMail
 * builds a MIME message from the caller's properties (FROM, TO, CC, BCC, ReplyTo), a text body and
 * attachments, then sends it over SMTP. A MessagingException anywhere on that path adds the
 * message and its session to a shared synchronized retry list. A single scheduled thread, started
 * when the class loads, walks that list every six minutes and resends each entry. It drops an
 * entry once it is sent or after 100 attempts.
 */
package edu.belsavel.apt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class MailServerImpl extends AptServlet implements MailServer {

	/**
	 * Minutes from the end of one retry pass to the start of the next; it is used as both the
	 * initial delay and the fixed delay.
	 */
	private static final int sRETRY_INTERVAL = 6;
	/**
	 * Attempts allowed per queued message. An entry whose counter has reached this is logged and
	 * removed instead of resent.
	 */
	private static final int sMAX_RETRIES = 100;

	/**
	 * Read from the apt.smtp.server system property once, at class load, so later changes to the
	 * property are not seen.
	 */
	private static final String SMTPSERVER = System.getProperty("apt.smtp.server", "smtp.mailhost.example");

	private static final Logger LOGGER = Logger.getLogger(MailServer.class.getName());

	/**
	 * Shared by every sendMail caller and by the retry thread, hence the synchronized wrapper.
	 * Removal matches by identity, since RetryMessage does not override equals.
	 */
	private static final List<RetryMessage> sRetryMessages = Collections.synchronizedList(new ArrayList<RetryMessage>());
	private static final ScheduledExecutorService sRetryExecutor;

	private static MailServerImpl sINSTANCE = null;

	static {
		sRetryExecutor = Executors.newSingleThreadScheduledExecutor();
		sRetryExecutor.scheduleWithFixedDelay(
				() -> {
					/* Iterates over a copy so that entries can be removed from the queue */
					for (RetryMessage lRetryMessage: new ArrayList<>(sRetryMessages)) {
						// retry raises the counter before it sends. A message whose counter is 99
						// is therefore tried once more, reaching 100, and is removed on the next
						// pass: 100 resends in all.
						if (lRetryMessage.getNumberOfRetries() < sMAX_RETRIES) {
							try {
								lRetryMessage.retry();
								// Reached only when retry threw nothing. A failed resend leaves
								// the entry queued, with its raised counter, for the next pass.
								sRetryMessages.remove(lRetryMessage);
							} catch (final MessagingException ex) {
								LOGGER.log(Level.SEVERE, "Mail Error", ex);
							}
						} else {
							LOGGER.log(Level.SEVERE, "Was not able to send message {0}", lRetryMessage);
							sRetryMessages.remove(lRetryMessage);
						}
					}
				}, sRETRY_INTERVAL, sRETRY_INTERVAL, TimeUnit.MINUTES);
	}

	private MailServerImpl() {
		LOGGER.fine("Starting Mail Server");
	} 

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized MailServerImpl getInstance() {
		if (sINSTANCE == null) {
			sINSTANCE = new MailServerImpl();
		}
		return sINSTANCE;
	}

	@Override
	public void sendMail(Properties iProps, String iSubject, String iBody) {
		sendMail(iProps, iSubject, iBody, Collections.emptyList());
	}

	@Override
	@Deprecated
	public void sendMail(final Properties iProps, final String iSubject, final String iBody, final String iAttachmentName, final byte[] iAttachment) {
		// Wraps the single attachment with a generic binary MIME type.
		sendMail(iProps, iSubject, iBody, List.of(new MailServer.Attachment(iAttachmentName, "application/octet-stream", iAttachment)));
	}

	@Override
	public void sendMail(final Properties iProps, final String iSubject, final String iBody, final Collection<Attachment> iAttachments) {
		Session session = null;
		MimeMessage message = null;

		try {
			LOGGER.log(Level.INFO, "Send Mail Request: {0}", iProps);
			// Writes into the caller's Properties object, overwriting mail.smtp.host with
			// SMTPSERVER on every call.
			iProps.put("mail.smtp.host", SMTPSERVER);
			// getDefaultInstance returns JavaMail's shared default session, created from the
			// properties passed on the first call. Later calls get that same session.
			session = Session.getDefaultInstance(iProps);

			message = new MimeMessage(session);
			message.setFrom(new InternetAddress(iProps.getProperty("FROM")));
			message.setSubject(iSubject);

			/* Multiple TO / CC / BCC is supported */
			for (String lTo : iProps.getProperty("TO", "").split(",")) {
				if (!lTo.isEmpty()) {
					message.addRecipient(Message.RecipientType.TO, new InternetAddress(lTo));
				}
			}
			for (String lCC : iProps.getProperty("CC", "").split(",")) {
				if (!lCC.isEmpty()) {
					message.addRecipient(Message.RecipientType.CC, new InternetAddress(lCC));
				}
			}
			for (String lBCC : iProps.getProperty("BCC", "").split(",")) {
				if (!lBCC.isEmpty()) {
					message.addRecipient(Message.RecipientType.BCC, new InternetAddress(lBCC));
				}
			}
			ArrayList<InternetAddress> lReplyToList = new ArrayList<>();
			for (String lReplyTo : iProps.getProperty("ReplyTo", "").split(",")) {
				if (!lReplyTo.isEmpty()) {
					lReplyToList.add(new InternetAddress(lReplyTo));
				}
			}
			// Reply-To is set only when at least one address was given.
			if (!lReplyToList.isEmpty()) {
				message.setReplyTo(lReplyToList.toArray(new InternetAddress[0]));
			}

			/* Sets up message body */
			MimeMultipart messageMultipart = new MimeMultipart();
			// The text body is always the first part; attachments follow in the collection's
			// iteration order.
			MimeBodyPart messageBody = new MimeBodyPart();
			messageBody.setText(iBody);
			messageMultipart.addBodyPart(messageBody);

			/* Adds attachments */
			for (Attachment attach : iAttachments) {
				// An attachment with a null name or null contents is skipped. A failure while
				// building one attachment is logged, and the message is still sent without it.
				if (attach.getName() != null && attach.getContents() != null) {
					try {
						MimeBodyPart attachment = new MimeBodyPart();
						attachment.setFileName(attach.getName());
						attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(attach.getContents(), attach.getMimeType())));
						messageMultipart.addBodyPart(attachment);
					} catch (final MessagingException ex1) {
						LOGGER.log(Level.SEVERE, "Error adding mail attachment", ex1);
					}
				}
			}

			message.setContent(messageMultipart);
			sendEmail(message, session);

		} catch (final MessagingException ex2) {
			LOGGER.log(Level.SEVERE, "Error sending mail", ex2);
			// Any failure on this path, whether in address parsing or in sending, queues the
			// message for the background retries. The caller gets no exception.
			sRetryMessages.add(new RetryMessage(message, session));
		}
	}

	private void sendEmail(Message iMessage, Session iSession) throws MessagingException {
		// saveChanges updates the headers from the content before sending. Each retry calls it
		// again on the same message.
		iMessage.saveChanges();
		// Opens a new SMTP connection for each send; try-with-resources closes it even when
		// sending throws.
		try (Transport transport = iSession.getTransport("smtp")) {
			transport.connect();
			transport.sendMessage(iMessage, iMessage.getAllRecipients());
		}
	}

	@Override
	public String asString() {
		return "Mail Server: " + SMTPSERVER;
	}

	/**
	 * Holds a failed message with the session it was built in, plus how many times the retry
	 * thread has resent it.
	 */
	private class RetryMessage {

		private final Message message;
		private final Session session;
		private int retryCounter = 0;

		private RetryMessage(Message iMessage, Session iSession) {
			this.message = iMessage;
			this.session = iSession;
		}

		private void retry() throws MessagingException {
			// The attempt is counted before sending, so a resend that throws still uses one up.
			++retryCounter;
			LOGGER.log(Level.INFO, "Retry number: {0}", retryCounter);
			sendEmail(message, session);
		}

		private int getNumberOfRetries() {
			return retryCounter;
		}

		@Override
		public String toString() {
			return message.toString();
		}
	}
}
