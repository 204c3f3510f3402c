/*
 * JWST submission server that keeps per-program attempt and success counters in
 * submission_counters. A test flag column keeps test and real submissions in separate rows. The
 * select, update and insert overrides only build prepared statements on the inherited connection
 * and leave executing and closing them to the caller. resetCounters is overridden to do nothing.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.APTSubmissionServerImpl;
import edu.belsavel.apt.SubmissionNotifier;
import edu.belsavel.apt.server.RejectionWindowServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;

public class JwstSubmissionServerImpl extends APTSubmissionServerImpl {

  /**
   * Bound as the test column in every query, so one program's test and real counters never mix.
   */
  private final boolean fTest;

  public JwstSubmissionServerImpl(String iUploadFolder, String iFtpUser, SubmissionNotifier iNotifier,
      Properties iProps, boolean iTest, RejectionWindowServer iRejectionWindowServer) {
    super(iUploadFolder, iFtpUser, iNotifier, iProps, iRejectionWindowServer);

    fTest = iTest;
    logger.log(Level.INFO, "Starting JWST Submission Server at {0} uploading to {1}", new Object[]{Calendar.getInstance().getTime(),
        iUploadFolder});
  }

  @Override
  protected PreparedStatement selectQuery(String iProgramID) throws SQLException {
    Connection lCon = getDBConnection();
    String lQuery = "select attempts, successes from submission_counters where program = ? and test = ?";

    PreparedStatement lStatement = lCon.prepareStatement(lQuery);
    // Program IDs are parsed as ints, so a non-numeric ID throws NumberFormatException, not
    // SQLException.
    lStatement.setInt(1, Integer.parseInt(iProgramID));
    lStatement.setBoolean(2, fTest);

    return lStatement;
  }

  @Override
  protected PreparedStatement updateQuery(String iProgram, int[] iCounters) throws SQLException {
    Connection lCon = getDBConnection();
    String lQuery = "update submission_counters set attempts = ?, successes = ? where program = ? and test = ?";

    PreparedStatement lStatement = lCon.prepareStatement(lQuery);
    // iCounters[0] is attempts and iCounters[1] is successes, matching the select column order.
    // For example, {3, 2} stores attempts 3 and successes 2.
    lStatement.setInt(1, iCounters[0]);
    lStatement.setInt(2, iCounters[1]);
    lStatement.setInt(3, Integer.parseInt(iProgram));
    lStatement.setBoolean(4, fTest);

    return lStatement;
  }

  @Override
  protected PreparedStatement insertQuery(String iProgram, int[] iCounters) throws SQLException {
    Connection lCon = getDBConnection();
    String lQuery = "insert into submission_counters (program, test, attempts, successes) values (?, ?, ?, ?)";

    PreparedStatement lStatement = lCon.prepareStatement(lQuery);
    // The insert binds parameters in column order: program, test, attempts, successes. This
    // differs from the update's order.
    lStatement.setInt(1, Integer.parseInt(iProgram));
    lStatement.setBoolean(2, fTest);
    lStatement.setInt(3, iCounters[0]);
    lStatement.setInt(4, iCounters[1]);

    return lStatement;
  }

  /**
   * Empty override, so the counters stored in the database are left as they are.
   */
  @Override
  public synchronized void resetCounters() {
    // Do Nothing
  }
}
