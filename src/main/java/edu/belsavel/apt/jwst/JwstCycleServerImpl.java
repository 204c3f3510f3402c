/*
 * Reads JWST observing cycles from the PPS cycle_boundary table and returns them in sorted order.
 * getActiveCycles runs the unfiltered query from cyclesQuery and maps each row to an APTCycle with
 * GMT timestamps and an active flag. On an SQLException it logs, closes the connection and still
 * sorts and returns the cycles read so far. main builds one instance with sample Kerberos-mode
 * settings and calls the inherited lookupAPTCycles for JWST.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.APTCycleServer;
import edu.belsavel.apt.APTCycleServerImpl;
import edu.belsavel.apt.APTServers;
import edu.belsavel.hst.database.DatabaseConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JwstCycleServerImpl extends APTCycleServerImpl {

  private static final Logger logger = Logger.getLogger(JwstCycleServerImpl.class.getName());

  public JwstCycleServerImpl(Properties iProps) {
    super(DatabaseConnector.DbPropertySet.PPS, iProps);
    logger.info("Starting " + this);
  }

  /**
   * There is no WHERE clause, so completed cycles are returned too, each with its active flag set
   * to false.
   */
  public PreparedStatement cyclesQuery() throws SQLException {
    Connection lCon = getDBConnection();
    String lQuery = """
                    SELECT observing_cycle, start_time, end_time, complete FROM cycle_boundary
                    """;
    return lCon.prepareStatement(lQuery);
  }

  @Override
  public List<APTCycleServer.APTCycle> getActiveCycles() {
    List<APTCycleServer.APTCycle> lResult = new ArrayList<>();

    try (PreparedStatement lStatement = cyclesQuery(); ResultSet lResultSet = lStatement.executeQuery()) {
      if (lResultSet != null) {
        while (lResultSet.next()) {
          int cycle = lResultSet.getInt("observing_cycle");
          // Passing a GMT calendar makes the stored timestamps read as GMT, whatever the JVM's
          // default time zone.
          Date start_date = lResultSet.getTimestamp("start_time", Calendar.getInstance(GMT));
          Date end_date = lResultSet.getTimestamp("end_time", Calendar.getInstance(GMT));
          // Any value other than exactly "Y" counts as active, including null, "N" and lowercase
          // "y". For example, complete = null gives active = true.
          boolean is_active = !"Y".equals(lResultSet.getString("complete"));

          lResult.add(new APTCycleServer.APTCycle(cycle, start_date, end_date, is_active));
        }
      }
    } catch (SQLException ex) {
      logger.log(Level.SEVERE, "Error looking up cycles", ex);
      closeDBConnection();
    }

    // Sorting with null uses natural ordering, which requires APTCycle to be Comparable.
    lResult.sort(null);

    return lResult;
  }

  @Override
  public String toString() {
    return "JWST Cycle Server [" + super.toString() + ']';
  }

  public static void main(String[] args) {
    Properties lProps = new Properties();
    lProps.setProperty("apt.db.pps.server", "dbhost.example");
    lProps.setProperty("apt.db.pps", "pps_rep");
    lProps.setProperty("db.kerberos.mode", "yes");

    APTCycleServerImpl server = new JwstCycleServerImpl(lProps);
    server.lookupAPTCycles(APTServers.Mission.JWST);
  }
}
