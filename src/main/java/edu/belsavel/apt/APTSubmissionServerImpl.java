package edu.belsavel.apt;

import edu.belsavel.apt.server.RejectionWindowServer;
import edu.belsavel.hst.database.DatabaseConnector;
import edu.belsavel.utilities.StringUtils;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.jdom2.JDOMException;

/**
 * Submission server that keeps the submission counters in the APT database and
 * uploads submitted files over SFTP.
 * <p>
 * Subclasses need to implement three query methods, which define the differences
 * between the submission servers.
 */
public abstract class APTSubmissionServerImpl extends DBClient implements APTSubmissionServer, APTSubmissionServerManager {

    protected static final Logger logger = Logger.getLogger(APTSubmissionServer.class.getName());
    /**
     * SFTP host for uploads and listing, read once at class load from the aptserver.host system
     * property with a fixed default; port 22 is used at every connection.
     */
    private static final String FTPHOST = System.getProperty("aptserver.host", "aptserver.example");
    /**
     * Suffix of the empty marker written after all files of a submission; findNewSubmissions only
     * reports names carrying it, so a set whose marker was not written is not listed.
     */
    private static final String SUBMISSION_COMPLETE = ".submission-complete";

    /**
     * May be null, in which case no receipt email is sent and getReceiptNotificationEmail returns
     * an empty string.
     */
    private final SubmissionNotifier fNotifier;
    /**
     * Besides naming the SFTP directory, this decides through isPhase1Submission whether the
     * rejection window applies.
     */
    private final String fUploadFolder;
    private final String fFtpUser;
    private final Properties fProps;
    /**
     * May be null, in which case submissions are never checked against a rejection window.
     */
    private final RejectionWindowServer fRejectionWindowServer;

    public APTSubmissionServerImpl(String iUploadFolder, String iFtpUser, SubmissionNotifier iNotifier, Properties iProps, RejectionWindowServer iRejectionWindowServer) {
        super(DatabaseConnector.DbPropertySet.APTDB, iProps);
        fProps = iProps;
        fUploadFolder = iUploadFolder;
        fNotifier = iNotifier;
        fFtpUser = iFtpUser;
        fRejectionWindowServer = iRejectionWindowServer;
    }

    /**
     * Must select the attempt count as column 1 and the success count as column 2; an empty result
     * means no record.
     */
    protected abstract PreparedStatement selectQuery(String iProgram) throws SQLException;

    /**
     * Must report the number of rows changed, since 0 makes setCounters fall back to insertQuery.
     */
    protected abstract PreparedStatement updateQuery(String iProgram, int[] iCounters) throws SQLException;

    protected abstract PreparedStatement insertQuery(String iProgram, int[] iCounters) throws SQLException;

    // Reads the attempt and success counters; {0, 0} when there is no record
    private synchronized int[] getCounters(String iProgram) throws SubmissionException {
        logger.log(Level.SEVERE, "Getting counters for " + iProgram);

        // Query Database
        if (!StringUtils.isNullOrEmpty(iProgram)) {
            // Only a non-empty program is queried; null or empty falls through to {0, 0}.
            try (PreparedStatement lStatement = selectQuery(iProgram)) {
                final ResultSet lResult = lStatement.executeQuery();
                // Only the first row is read; any further rows are ignored.
                if (lResult.next()) {
                    return new int[]{lResult.getInt(1), lResult.getInt(2)};
                }
            } catch (SQLException ex) {
                logger.log(Level.SEVERE, "Error getting counters for " + iProgram, ex);
                closeDBConnection();
                // Failing here instead of returning {0, 0} keeps a database error from restarting
                // attempt numbering, and so the receipt numbers, at 1.
                throw new SubmissionException("Could not read the submission counters for proposal "
                        + iProgram + " from the APT database. Please retry the submission.", ex);
            }
        }
        return new int[]{0, 0};
    }

    // Writes the counters, inserting a new record when none exists
    private synchronized void setCounters(String iProgram, int[] iCounters) {
        logger.log(Level.SEVERE, "Setting counters for {0} to {1}", new Object[]{iProgram, Arrays.toString(iCounters)});
        // A null or empty program, or null counters, writes nothing.
        if (!StringUtils.isNullOrEmpty(iProgram) && iCounters != null) {
            try (PreparedStatement lStatement = updateQuery(iProgram, iCounters)) {
                final int lUpdated = lStatement.executeUpdate();
                // If the update failed, the record doesn't exist. Insert it
                if (lUpdated == 0) {
                    try (PreparedStatement lInsertStatement = insertQuery(iProgram, iCounters)) {
                        lInsertStatement.execute();
                    }
                }
            } catch (SQLException ex) {
                // The failure is logged and not rethrown, so a lost counter write does not fail
                // the caller's submission.
                logger.log(Level.SEVERE, "Error setting counters for " + iProgram, ex);
                closeDBConnection();
            }
        }
    }

    @Override
    public synchronized int[] getSubmissionCounters(String iProposalID, int[] iDefaults) throws SubmissionException {
        final int[] counters = getCounters(iProposalID);

        // If the actual number of successes for this execution of APT is greater than
        // what's in the database, update the database.
        if (!StringUtils.isNullOrEmpty(iProposalID) && iDefaults != null
                && (iDefaults[0] > counters[0] || iDefaults[1] > counters[1])) {
            // Each counter becomes the larger of the stored and caller value, and the database is
            // written only when a caller value is larger: stored {2, 1} with defaults {3, 1}
            // becomes {3, 1} and is saved, while defaults {1, 0} leave {2, 1} unsaved.
            counters[0] = Math.max(counters[0], iDefaults[0]);
            counters[1] = Math.max(counters[1], iDefaults[1]);
            setCounters(iProposalID, counters);
        }
        logger.log(Level.INFO, "Counters requested for {0}. Attempts {1} Successes {2}", new Object[]{iProposalID, counters[0], counters[1]});
        return counters;
    }

    @Override
    public synchronized SubmissionReceipt submitAndVerifyFiles(String iProposalID, String[] iFilenames, byte[][] iFileContents) throws SubmissionException {
        // Proposal 999999 is neither uploaded nor counted, and the caller receives a null receipt.
        if ("999999".equals(iProposalID)) {
            return null;
        }

        // Check for Phase I rejection window
        if (isPhase1Submission() && fRejectionWindowServer != null) {
            final SubmissionRejectionWindow rejectionWindow = fRejectionWindowServer.getRejectionWindow();
            if (rejectionWindow.isActive()) {
                final String message = rejectionWindow.rejectionMessage();
                logger.log(Level.INFO, "Rejecting Phase 1 submission {0} due to active rejection window ({2}, {3}). Message: {1}", new Object[]{iProposalID, message, rejectionWindow.startTime(), rejectionWindow.endTime()});
                throw new SubmissionException(message);
            }
        }

        // validate content
        for (byte[] lFile : iFileContents) {
            // Every content and name is checked before any upload starts, so one empty entry
            // rejects the whole set without touching counters or the server.
            if (lFile == null || lFile.length == 0) {
                throw new SubmissionException("Submitted file missing or empty");
            }
        }
        for (String lFilename : iFilenames) {
            if (lFilename == null || lFilename.isEmpty()) {
                throw new SubmissionException("Submission file name missing or empty");
            }
        }

        final int[] lCounters = submitFiles(iProposalID, iFilenames, iFileContents);
        // The receipt is the proposal ID plus the attempt number just used: proposal 12345 with 2
        // stored attempts gives 12345-3.
        final String lReceiptNumber = iProposalID + "-" + lCounters[0];
        logger.log(Level.INFO, "Receipt Number: " + lReceiptNumber);

        return new SubmissionReceipt(lReceiptNumber);
    }

    /**
     * Counters are read and written inside synchronized methods on this instance, so concurrent
     * submissions through it cannot take the same attempt number.
     */
    private synchronized int[] submitFiles(String iProposalID, String[] iFilenames, byte[][] iFileContents) throws SubmissionException {
        // Upload all files, then an empty marker file flagging the submission as complete
        final int[] counters = getCounters(iProposalID);
        // The ++ inside the log arguments is what counts this attempt; it runs before the upload,
        // so failed attempts are counted too.
        logger.log(Level.INFO, "Submitting proposal {0} attempt {1}", new Object[]{iProposalID, ++counters[0]});
        // A new SFTP file system is opened for each submission and closed by try-with-resources.
        try (final FileSystem fs = new SftpClient(FTPHOST, 22, fFtpUser).openFs()) {                
            final Path lUploadDir = fs.getPath(getUploadDirectory());
            final Path[] lOutputs = new Path[iFilenames.length];
            // Every name is resolved first, so an invalid name throws before any file is written.
            for (int i = 0; i < iFilenames.length; i++) {
                lOutputs[i] = resolveInUploadDirectory(lUploadDir, iFilenames[i]);
            }
            for (int i = 0; i < iFilenames.length; i++) {
                // CREATE_NEW refuses to overwrite, so a name already on the server raises
                // FileAlreadyExistsException and leaves that file as it was.
                Files.write(lOutputs[i], iFileContents[i], StandardOpenOption.CREATE_NEW);
            }
            // The marker name is the first filename without its last extension: abc.xml gives
            // abc.submission-complete, and a name without a period is kept whole.
            int lastPeriodIndex = iFilenames[0].lastIndexOf(".");
            String lName = iFilenames[0];
            if (lastPeriodIndex != -1) {
                lName = lName.substring(0, lastPeriodIndex);
            }
            final Path lComplete = resolveInUploadDirectory(lUploadDir, lName + SUBMISSION_COMPLETE);
            // Written last, so the marker exists only after every file was written.
            Files.write(lComplete, new byte[0], StandardOpenOption.CREATE_NEW);
            // A success is counted only when every write, the marker included, succeeded.
            counters[1]++;
        } catch (FileAlreadyExistsException ex) {
            logger.log(Level.SEVERE, "Submission filename already exists on the server", ex);
            throw new SubmissionException("Submission filename already exists on the server. The existing file was left unchanged. Please retry the submission.", ex);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "File Transfer Failed On Server", ex);
            throw new SubmissionException("File Transfer Failed On Server", ex);
        } finally {
            // Counters are saved after success and failure alike, so a failed upload still leaves
            // its attempt recorded.
            setCounters(iProposalID, counters);
        }
        // Reached only after a successful upload; the first file's contents are passed to the
        // notifier.
        sendPhaseIReceiptEmail(iFileContents[0]);
        logger.log(Level.INFO, "Submitted proposal {0} with {1} successes in {2} attempts", new Object[]{iProposalID, counters[1], counters[0]});
        return counters;
    }

    private static Path resolveInUploadDirectory(Path iUploadDir, String iName) throws SubmissionException {
        // The name is parsed on the SFTP file system and normalized, then refused if absolute,
        // empty or leading upward: sub/../../x normalizes to ../x and is refused, while sub/../x
        // becomes x and is accepted.
        final Path lName = iUploadDir.getFileSystem().getPath(iName).normalize();
        if (lName.isAbsolute() || lName.startsWith("..") || lName.toString().isEmpty()) {
            throw new SubmissionException("Invalid submission file name: " + iName);
        }
        return iUploadDir.resolve(lName);
    }

    private void sendPhaseIReceiptEmail(byte[] iProposal) {
        if (fNotifier != null) {
            try {
                fNotifier.sendPhaseIReceiptEmail(iProposal);
            } catch (IOException | JDOMException ex) {
                logger.log(Level.SEVERE, "Failed sending Submission Receipt Notification", ex);
            }
        }
    }

    @Override
    public String asString() {
        return toString();
    }

    @Override
    public String getUploadDirectory() {
        return fUploadFolder;
    }

    @Override
    public List<String> findNewSubmissions(String iFtpUser) throws ServletException {
        logger.info("Fetch New Submissions");
        final List<String> lSubmissions = new ArrayList<>();
        try (FileSystem sftpClient = new SftpClient(FTPHOST, 22, iFtpUser).openFs();
                Stream<Path> files = Files.list(sftpClient.getPath(getUploadDirectory()))) {
            // Each file name ending in the marker suffix contributes that name minus the suffix;
            // all other files, including those renamed to .done, are skipped.
            for (Path lFile : files.toList()) {
                final String lFilename = lFile.getFileName().toString();
                if (lFilename.endsWith(SUBMISSION_COMPLETE)) {
                    lSubmissions.add(lFilename.substring(0, lFilename.length() - SUBMISSION_COMPLETE.length()));
                }
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Failed finding new submissions", ex);
            throw new ServletException("Failed finding new submissions", ex);
        }
        logger.info("New Submissions: " + lSubmissions);

        return lSubmissions;
    }

    @Override
    public List<String> findNewSubmissions(String iFtpUser, Integer minProp, Integer maxProp) throws ServletException {
    	logger.info("Fetch New Proposals [" + minProp + "," + maxProp + "]");
        List<String> submissions = new ArrayList<>();
    
        for (String submission : findNewSubmissions(iFtpUser)) {
            // The proposal number is the text before the first hyphen: 12345-3 yields 12345, kept
            // when minProp <= 12345 <= maxProp inclusive. A stem whose leading part is not an
            // integer makes parseInt throw NumberFormatException.
            int prop = Integer.parseInt(submission.split("-")[0]);
            if (minProp <= prop && prop <= maxProp) {
                submissions.add(submission);
            }
        }
        
        return submissions;
    }

    @Override
    public boolean markSubmissionComplete(String iSubmission, String iFtpUser) throws ServletException {
        logger.log(Level.INFO, "Mark as done: {0}", iSubmission);
        try (final FileSystem fs = new SftpClient(FTPHOST, 22, iFtpUser).openFs()) {
            final Path uploadDir = fs.getPath(getUploadDirectory());
            // Renaming the marker to .done drops it from later findNewSubmissions results while
            // the uploaded files stay. Any IOException, including a missing marker, becomes a
            // ServletException rather than a false return.
            Files.move(uploadDir.resolve(iSubmission + SUBMISSION_COMPLETE), uploadDir.resolve(iSubmission + ".done"));
            logger.info("Mark as done succeeded.");
            return true;
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Failed marking submission complete: " + iSubmission, ex);
            throw new ServletException("Failed marking submission complete", ex);
        }
    }

    public String getReceiptNotificationEmail() {
        return (fNotifier != null) ? fNotifier.getFromEmail() : "";
    }

    protected boolean isPhase1Submission() {
        // Case-insensitive search for phase1 in the upload folder name; a null folder is not Phase
        // I.
        return (fUploadFolder != null && fUploadFolder.toLowerCase().contains("phase1"));
    }

    @Override
    public String toString() {
        return "Submission Server: Upload to " + fUploadFolder;
    }

   
}
