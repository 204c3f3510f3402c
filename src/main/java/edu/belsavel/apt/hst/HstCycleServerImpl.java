/*
 * Reads every row of the cycle_boundary table from the ASSIST database and turns each into an
 * APTCycle with parsed start and end dates and an active flag, returned in natural sort order.
 * cyclesQuery builds the statement, and getActiveCycles owns it and closes it along with its
 * result set. A SQL or date-parse failure stops reading, logs the error and closes the database
 * connection, and the rows read before it are still returned. main builds sample connection
 * properties and runs the inherited lookupAPTCycles for HST.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.APTCycleServer;
import edu.belsavel.apt.APTCycleServerImpl;
import edu.belsavel.apt.APTServers;
import edu.belsavel.hst.database.DatabaseConnector;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HstCycleServerImpl extends APTCycleServerImpl
{
  private static final Logger logger = Logger.getLogger(HstCycleServerImpl.class.getName());

  public HstCycleServerImpl(Properties iProps)
  {
    super(DatabaseConnector.DbPropertySet.ASSIST, iProps);
    logger.fine("Starting " + toString());
  }

  /**
   * Each call prepares a new statement that the caller must close, and with no WHERE clause
   * completed cycles come back too.
   */
  public PreparedStatement cyclesQuery() throws SQLException
  {
    return getDBConnection().
            prepareStatement("SELECT cycle_number, start_boundary, end_boundary, cycle_completed "
                    + "FROM cycle_boundary\n");
  }

  @Override
  public List<APTCycleServer.APTCycle> getActiveCycles()
  {
    List<APTCycleServer.APTCycle> lResult = new ArrayList<>();
    try (PreparedStatement lStatement = cyclesQuery()) {
      try (ResultSet lResultSet = lStatement.executeQuery()) {
        if (lResultSet != null) {
          while (lResultSet.next()) {
            final int cycle = lResultSet.getInt("cycle_number");
            final String start = lResultSet.getString("start_boundary");
            final String end = lResultSet.getString("end_boundary");

            final Date start_date = HST_CYCLE_DATE_FORMATTER.parse(start);
            final Date end_date = HST_CYCLE_DATE_FORMATTER.parse(end);

            // Only the exact value Y marks a cycle completed; any other value, including SQL NULL,
            // counts as active.
            final boolean is_active = !"Y".equals(lResultSet.getString("cycle_completed"));

            lResult.add(new APTCycleServer.APTCycle(cycle, start_date, end_date, is_active));
          }
        }
      }
    } catch (SQLException | ParseException ex) {
      logger.log(Level.SEVERE, "Error looking up cycles", ex);
      closeDBConnection();
    }

    // A null comparator sorts by the natural ordering of APTCycle.
    lResult.sort(null);

    return lResult;
  }

  @Override
  public String toString()
  {
    return "HST Cycle Server [" + super.toString() + "]";
  }

  public static void main(String[] args)
  {
    final Properties lProps = new Properties();
    lProps.setProperty("apt.db.server", "cycledb.example");
    lProps.setProperty("apt.db", "assist_rep");
    lProps.setProperty("db.kerberos.mode", "yes");

    final APTCycleServerImpl server = new HstCycleServerImpl(lProps);

    server.lookupAPTCycles(APTServers.Mission.HST);
  }
}
