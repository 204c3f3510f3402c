/*
 * Keeps per-program HST submission counters in the hst_submission_counters table, where each row
 * is identified by program number, phase and test flag. selectQuery, updateQuery and insertQuery
 * only prepare and bind statements, and the caller executes and closes them. Program IDs are
 * parsed as integers, so a non-numeric ID raises NumberFormatException. resetCounters deletes the
 * phase 1 rows for this server's test flag; on a SQL error it logs the error and closes the
 * connection.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.APTSubmissionServerImpl;
import edu.belsavel.apt.SubmissionNotifier;
import edu.belsavel.apt.server.RejectionWindowServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;

public class HstSubmissionServerImpl extends APTSubmissionServerImpl
{
  private final boolean fTest;
  /**
   * Set at construction, the phase and the test flag limit every query to this server's own rows.
   */
  private final int fPhase;

  public HstSubmissionServerImpl(String iUploadFolder,
          String iFtpUser,
          SubmissionNotifier iNotifier,
          Properties iProps,
          int iPhase,
          boolean iTest,
          RejectionWindowServer iRejectionWindowServer)
  {
    super(iUploadFolder, iFtpUser, iNotifier, iProps, iRejectionWindowServer);
    fPhase = iPhase;
    fTest = iTest;
    logger.log(Level.INFO, "Starting HST Submission Server at {0} uploading to {1}", new Object[]
    {
      Calendar.getInstance().getTime(), iUploadFolder
    });
  }

  @Override
  protected PreparedStatement selectQuery(String iProgramID) throws SQLException
  {
    PreparedStatement lStatement = getDBConnection().
            prepareStatement("select attempts, successes from hst_submission_counters where program = ? and phase = ? and test = ?");
    lStatement.setInt(1, Integer.parseInt(iProgramID));
    lStatement.setInt(2, fPhase);
    lStatement.setBoolean(3, fTest);
    return lStatement;
  }

  @Override
  protected PreparedStatement updateQuery(String iProgram, int[] iCounters) throws SQLException
  {
    PreparedStatement lStatement = getDBConnection().
            prepareStatement("update hst_submission_counters set attempts = ?, successes = ? where program = ? and phase = ? and test = ?");
    // Index 0 holds attempts and index 1 holds successes, so the array needs at least two
    // elements.
    lStatement.setInt(1, iCounters[0]);
    lStatement.setInt(2, iCounters[1]);
    lStatement.setInt(3, Integer.parseInt(iProgram));
    lStatement.setInt(4, fPhase);
    lStatement.setBoolean(5, fTest);
    return lStatement;
  }

  @Override
  protected PreparedStatement insertQuery(String iProgram, int[] iCounters) throws SQLException
  {
    PreparedStatement lStatement = getDBConnection().
            prepareStatement("insert into hst_submission_counters (program, phase, test, attempts, successes) values (?, ?, ?, ?, ?)");
    // The parameter order here is program, phase, test, attempts, successes, which differs from
    // the order in the update.
    lStatement.setInt(1, Integer.parseInt(iProgram));
    lStatement.setInt(2, fPhase);
    lStatement.setBoolean(3, fTest);
    lStatement.setInt(4, iCounters[0]);
    lStatement.setInt(5, iCounters[1]);
    return lStatement;
  }

  /**
   * Deletes the phase 1 counters for this server's test mode. Does nothing
   * for a phase 2 server.
   */
  @Override
  public synchronized void resetCounters()
  {
    // Any phase other than 1 skips the delete, not only phase 2.
    if (fPhase == 1) {
      try {
        Connection lConnection = getDBConnection();
        try (Statement lStatement = lConnection.createStatement()) {
          // Unlike the other queries, the test flag goes into the SQL text as a quoted string, so
          // a test server deletes the rows where test = 'true'.
          lStatement.execute(String.format("delete from hst_submission_counters where phase = 1 and test = '%s'", fTest));
        }
      } catch (SQLException ex) {
        logger.log(Level.SEVERE, "Error resetting counters", ex);
        closeDBConnection();
      }
    }
  }
}
