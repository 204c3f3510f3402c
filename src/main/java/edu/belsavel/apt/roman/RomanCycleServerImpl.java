/*
 * Reads the RPS cycle_boundary table into APTCycle objects for the APT cycle service. The
 * constructor binds the inherited database client to the RPS property set. getActiveCycles
 * prepares the query through cyclesQuery, maps each row, and sorts the list before returning it.
 * On an SQL failure it logs the error, closes the shared connection, and still sorts and returns
 * whatever rows were read before the failure. main builds a property set by hand and runs a lookup
 * for the Roman mission.
 */
package edu.belsavel.apt.roman;

import edu.belsavel.apt.APTCycleServer;
import edu.belsavel.apt.APTCycleServerImpl;
import edu.belsavel.apt.APTServers;
import edu.belsavel.hst.database.DatabaseConnector;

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

/**
 * This implementation of APTCycleServer looks up the cycles from RPS.
 */
public class RomanCycleServerImpl extends APTCycleServerImpl {

    // Set up logging
    private static final Logger logger = Logger.getLogger(RomanCycleServerImpl.class.getName());

    public RomanCycleServerImpl(Properties iProps) {
        super(DatabaseConnector.DbPropertySet.RPS, iProps);
        logger.info("Starting " + this);
    }

    /**
     * Cycles query template.
     */
    public PreparedStatement cyclesQuery() throws SQLException {
        // Each call prepares a new statement on the inherited connection, so the caller owns it
        // and must close it, as getActiveCycles does with try-with-resources.
        return getDBConnection().prepareStatement(
            """
            SELECT observing_cycle, start_time, end_time, complete FROM cycle_boundary
            """);
    }

    @Override
    public List<APTCycleServer.APTCycle> getActiveCycles() {
        List<APTCycleServer.APTCycle> lResult = new ArrayList<>();
        try (
            PreparedStatement lStatement = cyclesQuery();
            ResultSet lResultSet = lStatement.executeQuery()) {
            if (lResultSet != null) {
                while (lResultSet.next()) {
                    int cycle = lResultSet.getInt("observing_cycle");
                    // A calendar in the inherited GMT zone makes the stored time be read as GMT
                    // rather than in the JVM's default zone.
                    Date start_date = lResultSet.getTimestamp("start_time", Calendar.getInstance(GMT));
                    Date end_date = lResultSet.getTimestamp("end_time", Calendar.getInstance(GMT));
                    // Any value other than exactly "Y" marks the cycle active, including null or
                    // lowercase "y"; for example "N" gives is_active true.
                    boolean is_active = !"Y".equals(lResultSet.getString("complete"));
                    lResult.add(new APTCycleServer.APTCycle(cycle, start_date, end_date, is_active));
                }
            }
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "Error looking up cycles", ex);
            // Rows added before the failure stay in lResult and are still returned.
            closeDBConnection();
        }
        
        // The SQL has no ORDER, so enforce an order here.
        lResult.sort(null);
        return lResult;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Roman Cycle Server [" + super.toString() + "]";
    }

    /**
     * Test the cycle server.
     * 
     * @param args Ignored
     */
    public static void main(String[] args) {
        Properties lProps = new Properties();
        lProps.setProperty("apt.db.rps.server", "db-server.example");
        lProps.setProperty("apt.db.rps", "rps_rep");
        lProps.setProperty("db.kerberos.mode", "yes");
        APTCycleServerImpl server = new RomanCycleServerImpl(lProps);
        // Runs the inherited lookup for the Roman mission with the hand-built properties above.
        server.lookupAPTCycles(APTServers.Mission.ROMAN);
    }
}
