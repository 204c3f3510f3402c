/*
 * Drives submissions through the running server. APTSubmissionClient sends the files, which land
 * over SFTP under WORK/sftp/submissions in a folder per mission, phase and test mode, followed by
 * a .submission-complete marker. Receipts then arrive as mail at StandIns.MAIL. hstProposal and
 * jwstProposal build minimal proposals, the JWST one zipped, carrying the title, PI,
 * co-investigator and submission counter that the mails and counters read. The file also covers
 * refusals and their messages, the rejection window, the submission manager's find-and-mark cycle,
 * plain and attached mail, and the servers ping alert.
 */
package edu.belsavel.apt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.belsavel.apt.APTServers.Mission;
import edu.belsavel.apt.APTServers.Phase;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StandIns;

/**
 * Submissions over SFTP, receipts and mail over SMTP, and the servers ping alert, through the
 * server as its main starts it.
 */
class SubmissionTest {

    /**
     * SFTP root for uploads; the manager reports folders relative to its parent, e.g.
     * "submissions/jwst/phase2".
     */
    private static final Path UPLOADS = TestServers.WORK.resolve("sftp").resolve("submissions");

    @BeforeAll
    static void startServer() throws Exception {
        TestServers.start();
    }

    /**
     * HST proposals are plain XML whose Phase1ID attribute is the ID; SubmissionCounter 3 appears
     * in the receipt subject as "submission 3".
     */
    static byte[] hstProposal(int iId) {
        return ("<HSTProposal Phase1ID='" + iId + "'><ProposalInformation><Title>Hot Jupiters</Title>"
                + "<PrincipalInvestigator LastName='Smith' UniqueID='1001'/><CoInvestigator UniqueID='1003'/></ProposalInformation>"
                + "<ToolData><ToolDataItem Key='SubmissionData'><SubmissionData SubmissionCounter='3'/></ToolDataItem></ToolData>"
                + "</HSTProposal>").getBytes();
    }

    /**
     * JWST proposals are a zip holding one entry named after the ID; counter 2 appears in the
     * subject as "submission 2".
     */
    static byte[] jwstProposal(int iId) throws Exception {
        ByteArrayOutputStream lBytes = new ByteArrayOutputStream();
        // Closing the zip before toByteArray writes its central directory, without which the bytes
        // are not a complete archive.
        try (ZipOutputStream lZip = new ZipOutputStream(lBytes)) {
            lZip.putNextEntry(new ZipEntry(iId + ".xml"));
            lZip.write(("<JwstProposal><ProposalInformation><ProposalID>" + iId + "</ProposalID><Title>Cold Disks</Title>"
                    + "<PrincipalInvestigator><InvestigatorAddress><LastName>Smith</LastName><UniqueID>1002</UniqueID></InvestigatorAddress></PrincipalInvestigator>"
                    + "<CoInvestigator><InvestigatorAddress><UniqueID>1001</UniqueID></InvestigatorAddress></CoInvestigator></ProposalInformation>"
                    + "<ToolData><ToolData Name='TestSubmissionData'><Item Name='SubmissionCounter'>2</Item></ToolData></ToolData>"
                    + "</JwstProposal>").getBytes());
        }
        return lBytes.toByteArray();
    }

    /**
     * Waits up to five seconds for at least one message, then keeps every message received so far
     * whose subject matches exactly, so each test uses subjects of its own.
     */
    static List<MimeMessage> received(String iSubject) throws Exception {
        StandIns.MAIL.waitForIncomingEmail(5000, 1);
        List<MimeMessage> lMessages = new java.util.ArrayList<>();
        for (MimeMessage lMessage : StandIns.MAIL.getReceivedMessages()) {
            if (iSubject.equals(lMessage.getSubject())) {
                lMessages.add(lMessage);
            }
        }
        return lMessages;
    }

    static List<String> addresses(jakarta.mail.Address[] iAddresses) {
        // A null array, which getRecipients gives for an absent header, becomes an empty list.
        return iAddresses == null ? List.of() : Arrays.stream(iAddresses).map(Object::toString).toList();
    }

    @Test
    void hstPhaseOneLandsCountsAndMailsItsReceipt() throws Exception {
        APTSubmissionClient lClient = APTServers.submission(Mission.HST, Phase.PHASEI, false, false);
        // The receipt reads "# " plus the ID and "-1".
        APTSubmissionServer.SubmissionReceipt lReceipt = lClient.submitAndVerifyFiles("17600",
                new String[]{"17600.xml", "17600.pdf"}, new byte[][]{hstProposal(17600), "%PDF".getBytes()});
        assertEquals("# 17600-1", lReceipt.toString());
        Path lFolder = UPLOADS.resolve("hst/phase1");
        assertArrayEquals(hstProposal(17600), Files.readAllBytes(lFolder.resolve("17600.xml")));
        assertTrue(Files.exists(lFolder.resolve("17600.pdf")));
        assertTrue(Files.exists(lFolder.resolve("17600.submission-complete")));
        // After this single submission of 17600, both counters are 1.
        assertArrayEquals(new int[]{1, 1}, lClient.getSubmissionCounters("17600", null));

        MimeMessage lMail = received("HST Phase I Proposal 17600 submission 3 received.").get(0);
        // The TO addresses are those of the proposal's two investigators, and the sender is the
        // phase one address.
        assertEquals(List.of("jane.smith@example.org", "marie.tremblay@example.org"), addresses(lMail.getRecipients(Message.RecipientType.TO)));
        assertEquals(List.of("phase1@apt.localhost"), addresses(lMail.getFrom()));
        // One copy for each of the two investigators and the BCC to the sender
        assertEquals(3, received("HST Phase I Proposal 17600 submission 3 received.").size());
        // The first body part is the text and must carry the proposal title.
        assertTrue(((String) ((MimeMultipart) lMail.getContent()).getBodyPart(0).getContent()).contains("Hot Jupiters"));
    }

    @Test
    void jwstPhaseOneTestModeMailsTheTestAddress() throws Exception {
        // Test mode (third argument true) files the upload under phase1/test and sends the receipt
        // to the test address rather than to the investigators.
        APTSubmissionClient lClient = APTServers.submission(Mission.JWST, Phase.PHASEI, true, false);
        assertEquals("# 5600-1", lClient.submitAndVerifyFiles("5600", new String[]{"5600.aptx"}, new byte[][]{jwstProposal(5600)}).toString());
        assertTrue(Files.exists(UPLOADS.resolve("jwst/phase1/test/5600.submission-complete")));
        MimeMessage lMail = received("JWST Test Proposal 5600 submission 2 received.").get(0);
        assertEquals(List.of("phase1-test-to@apt.localhost"), addresses(lMail.getRecipients(Message.RecipientType.TO)));
    }

    @Test
    void everySubmissionServerUploadsToItsOwnFolder() throws Exception {
        // Each row holds mission, phase, test flag and expected folder; the two phase one servers
        // not listed are covered by the tests above.
        Object[][] lServers = {
            {Mission.HST, Phase.PHASEI, true, "hst/phase1/test"}, {Mission.HST, Phase.PHASEII, false, "hst/phase2"},
            {Mission.HST, Phase.PHASEII, true, "hst/phase2/test"}, {Mission.JWST, Phase.PHASEI, false, "jwst/phase1"},
            {Mission.JWST, Phase.PHASEII, false, "jwst/phase2"}, {Mission.JWST, Phase.PHASEII, true, "jwst/phase2/test"},
            {Mission.ROMAN, Phase.PHASEII, false, "roman/phase2"}, {Mission.ROMAN, Phase.PHASEII, true, "roman/phase2/test"}};
        // IDs start at 17611 and rise by one per row, so no upload reuses an earlier file name.
        int lId = 17610;
        for (Object[] lServer : lServers) {
            lId++;
            // JWST servers get the zipped proposal, while HST and ROMAN get the HST XML.
            byte[] lContents = lServer[0] == Mission.JWST ? jwstProposal(lId) : hstProposal(lId);
            APTSubmissionClient lClient = APTServers.submission((Mission) lServer[0], (Phase) lServer[1], (Boolean) lServer[2], false);
            assertEquals("# " + lId + "-1", lClient.submitAndVerifyFiles(String.valueOf(lId), new String[]{lId + ".apt"}, new byte[][]{lContents}).toString());
            assertTrue(Files.exists(UPLOADS.resolve(lServer[3] + "/" + lId + ".submission-complete")), Arrays.toString(lServer));
        }
    }

    @Test
    void refusedSubmissionsKeepTheCodesMessages() throws Exception {
        APTSubmissionClient lClient = APTServers.submission(Mission.HST, Phase.PHASEII, false, false);
        // Each refusal must throw SubmissionException with exactly this message: empty content,
        // empty name, then a name holding a path part.
        assertEquals("Submitted file missing or empty", assertThrows(SubmissionException.class,
                () -> lClient.submitAndVerifyFiles("17650", new String[]{"a.apt"}, new byte[][]{new byte[0]})).getMessage());
        assertEquals("Submission file name missing or empty", assertThrows(SubmissionException.class,
                () -> lClient.submitAndVerifyFiles("17650", new String[]{""}, new byte[][]{{1}})).getMessage());
        assertEquals("Invalid submission file name: ../escape.apt", assertThrows(SubmissionException.class,
                () -> lClient.submitAndVerifyFiles("17650", new String[]{"../escape.apt"}, new byte[][]{{1}})).getMessage());
        // An unknown proposal ID gives null instead of throwing.
        assertNull(lClient.submitAndVerifyFiles("999999", new String[]{"999999.apt"}, new byte[][]{{1}}));

        // The second upload of 17651 must fail and leave the first bytes {1} in place, so it does
        // not overwrite the file.
        lClient.submitAndVerifyFiles("17651", new String[]{"17651.apt"}, new byte[][]{{1}});
        // MINA's SFTP client reports the existing file as an SftpException, not FileAlreadyExistsException
        assertEquals("File Transfer Failed On Server", assertThrows(SubmissionException.class,
                () -> lClient.submitAndVerifyFiles("17651", new String[]{"17651.apt"}, new byte[][]{{2}})).getMessage());
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(UPLOADS.resolve("hst/phase2/17651.apt")));

        // The SFTP host is trusted only by its key in known_hosts
        Path lKnownHosts = TestServers.WORK.resolve("home/.ssh/known_hosts");
        // With known_hosts moved aside the host key is unknown, so the upload must fail and write
        // nothing; finally moves the file back for later tests.
        Files.move(lKnownHosts, lKnownHosts.resolveSibling("known_hosts.moved"));
        try {
            assertEquals("File Transfer Failed On Server", assertThrows(SubmissionException.class,
                    () -> lClient.submitAndVerifyFiles("17653", new String[]{"17653.apt"}, new byte[][]{{1}})).getMessage());
        } finally {
            Files.move(lKnownHosts.resolveSibling("known_hosts.moved"), lKnownHosts);
        }
        assertFalse(Files.exists(UPLOADS.resolve("hst/phase2/17653.apt")));

        // An active window from an hour ago to an hour ahead refuses the submission with its own
        // text as the message, even on a different server. finally clears it with null so other
        // tests can submit.
        APTServers.rejectionWindow(null, false).setRejectionWindow(new SubmissionRejectionWindow(true,
                Instant.now().minusSeconds(3600), Instant.now().plusSeconds(3600), "The TAC is meeting"));
        try {
            assertEquals("The TAC is meeting", assertThrows(SubmissionException.class, () -> APTServers.submission(Mission.HST, Phase.PHASEI, true, false)
                    .submitAndVerifyFiles("17652", new String[]{"17652.xml"}, new byte[][]{hstProposal(17652)})).getMessage());
        } finally {
            APTServers.rejectionWindow(null, false).setRejectionWindow(null);
        }
    }

    @Test
    void managerFindsAndMarksNewSubmissions() throws Exception {
        // Uploads 5700-1 to JWST phase two. The manager then lists it as new for "newprop", also
        // within the ID range 5700 to 5700. Marking it complete writes a .done file, after which
        // it is no longer listed.
        APTServers.submission(Mission.JWST, Phase.PHASEII, false, false)
                .submitAndVerifyFiles("5700", new String[]{"5700-1.aptx"}, new byte[][]{jwstProposal(5700)});
        APTSubmissionServerManagerClient lManager = APTServers.submissionManager(Mission.JWST, Phase.PHASEII, false, false);
        assertEquals("submissions/jwst/phase2", lManager.getUploadDirectory());
        assertTrue(lManager.findNewSubmissions("newprop").contains("5700-1"));
        assertEquals(List.of("5700-1"), lManager.findNewSubmissions("newprop", 5700, 5700));
        assertTrue(lManager.markSubmissionComplete("5700-1", "newprop"));
        assertTrue(Files.exists(UPLOADS.resolve("jwst/phase2/5700-1.done")));
        assertTrue(lManager.findNewSubmissions("newprop", 5700, 5700).isEmpty());
    }

    @Test
    void mailGoesToEveryListWithAttachments() throws Exception {
        Properties lProps = new Properties();
        lProps.setProperty("FROM", "sender@example.org");
        // TO holds a comma-separated list of two addresses.
        lProps.setProperty("TO", "to1@example.org,to2@example.org");
        lProps.setProperty("CC", "cc@example.org");
        lProps.setProperty("BCC", "bcc@example.org");
        lProps.setProperty("ReplyTo", "reply@example.org");
        APTServers.mail(false).sendMail(lProps, "Lists", "Body");
        MimeMessage lMail = received("Lists").get(0);
        // Four copies reach the SMTP server: two for TO, one for CC and one for BCC.
        assertEquals(4, received("Lists").size());
        assertEquals(List.of("cc@example.org"), addresses(lMail.getRecipients(Message.RecipientType.CC)));
        assertEquals(List.of("reply@example.org"), addresses(lMail.getReplyTo()));

        APTServers.mail(false).sendMail(lProps, "Attached", "Body",
                List.of(new MailServer.Attachment("notes.txt", "text/plain", "hello".getBytes())));
        // The attachment is the second body part, after the text, and keeps its file name and
        // content.
        MimeMultipart lParts = (MimeMultipart) received("Attached").get(0).getContent();
        assertEquals("notes.txt", lParts.getBodyPart(1).getFileName());
        assertEquals("hello", lParts.getBodyPart(1).getContent());
    }

    @Test
    void serversPingMailsOnlyWhenTheLiveServerIsDown() throws Exception {
        assertEquals("0", TestServers.servers("ping", "up@example.org")[0]);
        TestServers.stopLive();
        try {
            TestServers.servers("ping", "down@example.org");
        } finally {
            TestServers.startLive();
        }
        assertEquals(List.of("down@example.org"), addresses(received("APT live server is down").get(0).getAllRecipients()));
        assertEquals(1, received("APT live server is down").size());
    }
}
