/*
 * Builds and sends the email confirming that a proposal submission was received. The public
 * byte-array entry point has the subclass parse the bytes with getDocument. The private overload
 * then reads the ID, submission number, PI last name, title and recipient list from the root
 * element through the abstract getters, assembles a subject and a body, and hands them to
 * MailServerImpl. The test flag set at construction changes the subject, the body and the
 * recipient. getEmailForPersonId lets subclasses resolve a person ID to an email address through
 * ProPerClient.
 */
package edu.belsavel.apt;

import edu.belsavel.interfaces.proper.ProPerClient;
import edu.belsavel.utilities.StringUtils;
import edu.belsavel.utilities.XmlPath;

import java.io.IOException;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * A generic class to encapsulate the details behind sending a
 * message notifying people that a submission has been received.
 */
public abstract class SubmissionNotifier {

    private final static Logger logger = Logger.getLogger(SubmissionNotifier.class.getName());
    private final String fEmailFromAddress;
    private final String fMission;
    private final boolean fTest;
    /**
     * One ProPerClient per notifier; only getEmailForPersonId uses it.
     */
    private final ProPerClient fProPerClient = new ProPerClient();

    public SubmissionNotifier(String iEmailFromAddress, String iMission, boolean iTest) {
        fEmailFromAddress = iEmailFromAddress;
        fMission = iMission;
        fTest = iTest;
    }

    /**
     * Parsing happens first, so malformed bytes raise JDOMException or IOException before any mail
     * is built or sent.
     */
    public void sendPhaseIReceiptEmail(byte[] iProposal) throws JDOMException, IOException {
        Document lProposal = getDocument(iProposal);
        sendPhaseIReceiptEmail(lProposal);
    }

    /**
     * The default adds nothing. Subclasses can override it to append text after the "was received
     * by BelsaVel." paragraph.
     */
    public String getReceiptNotificationText() {
        return "";
    }

    protected abstract Document getDocument(byte[] iProposalBytes) throws JDOMException, IOException;

    protected abstract String getPhase1ID(Element iProposal);

    protected abstract String getSubmissionNumber(Element iProposal, boolean iTest);

    protected abstract String getPILastName(Element iProposal);

    protected abstract String getTitle(Element iProposal);

    protected abstract String getEmailList(Element iProposal);

    private void sendPhaseIReceiptEmail(Document iProposal) {

        Element lProposal = iProposal.getRootElement();

        String lID = getPhase1ID(lProposal);
        // The test flag is passed through so the subclass can number test submissions differently.
        String submission = getSubmissionNumber(lProposal, fTest);

        StringBuilder title = new StringBuilder(fMission);
        StringBuilder lEmailText = new StringBuilder("Your");

        // Only the HST mission adds "Phase I"; for example HST in test mode with ID 1234 and
        // submission 2 gives the subject "HST Phase I Test Proposal 1234 submission 2 received."
        if (fMission.equals(APTServers.HST)) {
            title.append(" Phase I");
            lEmailText.append(" Phase I");
        }

        if (fTest) {
            title.append(" Test");
            lEmailText.append(" Test");
        }

        title.append(" Proposal ").append(lID).append(" submission ")
                .append(submission).append(" received.");

        // Subclass text from getReceiptNotificationText is appended straight after the fixed
        // paragraph, so it should carry its own leading spacing if it needs any.
        lEmailText.append(" submission ").append(lID)
                .append(" with ").append(getPILastName(lProposal))
                .append(" as Principal Investigator")
                .append(" and a title of:\n\n  ").append(getTitle(lProposal))
                .append("\n\n").append("was received by BelsaVel.\n\n")
                .append(getReceiptNotificationText());

        if (fTest) {
            // In test mode the receiving host is named, or nothing is written after the label when
            // getHostName yields an empty Optional.
            lEmailText.append("\n\nSubmission Received on Server: ").append(SftpClient.getHostName().orElse("")).append("\n\n");
        }

        Properties props = new Properties();
        // Test mail goes to the configured test address, and the proposal's own list from
        // getEmailList is then not read at all.
        props.setProperty("TO", fTest ? APTServers.getProperty("phase1.test.notification.email.to") : getEmailList(lProposal));
        props.setProperty("FROM", fEmailFromAddress);
        // The sender is also blind-copied, so it keeps a copy of every receipt.
        props.setProperty("BCC", fEmailFromAddress);

        MailServerImpl.getInstance().sendMail(props,
                title.toString(),
                lEmailText.toString());
    }

    /**
     * Yields empty for a null or empty ID, for a lookup that throws (the error is logged), and for
     * a missing or empty email attribute.
     */
    protected Optional<String> getEmailForPersonId(String iUniqueID) {
        if (!StringUtils.isNullOrEmpty(iUniqueID)) {
            try {
                Document lDoc = fProPerClient.getPeople(iUniqueID);
                return Optional.ofNullable(XmlPath.get(lDoc.getRootElement(), new String[]{"person", "@email"}))
                        .filter(email -> !email.isEmpty());
            } catch (IOException | JDOMException e) {
                logger.log(Level.SEVERE, "Error getting email: {0}", e);
            }
        }
        return Optional.empty();
    }

    public String getFromEmail() {
        return fEmailFromAddress;
    }
}
