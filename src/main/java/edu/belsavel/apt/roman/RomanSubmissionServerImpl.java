package edu.belsavel.apt.roman;

import edu.belsavel.apt.APTSubmissionServerImpl;
import edu.belsavel.apt.SubmissionNotifier;
import edu.belsavel.apt.server.RejectionWindowServer;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;

/**
 *  Implements the necessary methods to support Roman submissions.
 */
public class RomanSubmissionServerImpl extends APTSubmissionServerImpl {

    /**
     * Every select, update and insert is keyed on both program and this flag, so test and real
     * submissions keep separate counter rows.
     */
    private final boolean fTest;

    public RomanSubmissionServerImpl(
        String iUploadFolder,
        String iFtpUser,
        SubmissionNotifier iNotifier,
        Properties iProps,
        boolean iTest,
        RejectionWindowServer iRejectionWindowServer) {
        super(iUploadFolder, iFtpUser, iNotifier, iProps, iRejectionWindowServer);
        fTest = iTest;
        logger.log(Level.INFO, "Starting Roman Submission Server at {0} uploading to {1}",
            new Object[]{ Calendar.getInstance().getTime(), iUploadFolder });
    }

    /**
     * Simple SELECT query for the current values of a program's counters.
     *
     * @param iProgramID The ID of the program to get counters for
     * @return A SQL statement that will return a single row
     * @throws SQLException If anything goes wrong
     */
    @Override
    protected PreparedStatement selectQuery(String iProgramID) throws SQLException {
        PreparedStatement lStatement = getDBConnection()
            .prepareStatement("select attempts, successes from roman_submission_counters where program = ? and test = ?");
        // iProgramID must be a plain decimal integer. Anything else throws NumberFormatException,
        // which is not an SQLException.
        lStatement.setInt(1, Integer.parseInt(iProgramID));
        lStatement.setBoolean(2, fTest);
        return lStatement;
    }

    /**
     * Create a SQL query that will update a program's counters.
     *
     * @param iProgram The ID of the program to get counters for
     * @param iCounters An array of counters, in the order expected by the DB
     * @return A SQL statement that will update the given counters for the given program
     * @throws SQLException If anything goes wrong
     */
    @Override
    protected PreparedStatement updateQuery(String iProgram, int[] iCounters) throws SQLException {
        PreparedStatement lStatement = getDBConnection()
            .prepareStatement("update roman_submission_counters set attempts = ?, successes = ? where program = ? and test = ?");
        // iCounters[0] is attempts and iCounters[1] is successes. The array needs at least two
        // entries or this throws ArrayIndexOutOfBoundsException.
        lStatement.setInt(1, iCounters[0]);
        lStatement.setInt(2, iCounters[1]);
        lStatement.setInt(3, Integer.parseInt(iProgram));
        lStatement.setBoolean(4, fTest);
        return lStatement;
    }

    /**
     * Create a SQL query that will create new entries for a previously unseen
     * program having a given set of counters. ("Naive" in that it doesn't check
     * first to see if an entry already exists).
     *
     * @param iProgram The ID of the program to get counters for
     * @param iCounters An array of counters, in the order expected by the DB
     * @return A SQL statement that will create entries in the counters tables
     * @throws SQLException If anything goes wrong
     */
    @Override
    protected PreparedStatement insertQuery(String iProgram, int[] iCounters) throws SQLException {

        // Parameter order differs from updateQuery. Here program and test come first, then the two
        // counters in the same attempts, successes order.
        PreparedStatement lStatement = getDBConnection().prepareStatement(
            "insert into roman_submission_counters (program, test, attempts, successes) values (?, ?, ?, ?)");

        lStatement.setInt(1, Integer.parseInt(iProgram));
        lStatement.setBoolean(2, fTest);
        lStatement.setInt(3, iCounters[0]);
        lStatement.setInt(4, iCounters[1]);
        return lStatement;
    }

    /**
     * Counters are not reset by this server.
     */
    @Override
    public synchronized void resetCounters() {
        // do nothing
    }
}
