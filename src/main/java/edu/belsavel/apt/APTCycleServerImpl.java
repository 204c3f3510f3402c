/*
 * Shared base for mission cycle servers. Each subclass supplies getActiveCycles from its database,
 * and lookupAPTCycles wraps that result with logging and returns a fresh list. Two static date
 * formats, both pinned to GMT, are kept for cycle dates in two text layouts. A main method builds
 * the three mission servers from fixed properties and runs one lookup on each.
 */
package edu.belsavel.apt;

import edu.belsavel.apt.hst.HstCycleServerImpl;
import edu.belsavel.apt.jwst.JwstCycleServerImpl;
import edu.belsavel.apt.roman.RomanCycleServerImpl;
import edu.belsavel.hst.database.DatabaseConnector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;

public abstract class APTCycleServerImpl extends DBClient implements APTCycleServer {

    public static final TimeZone GMT = TimeZone.getTimeZone("GMT");
    public static final SimpleDateFormat HST_CYCLE_DATE_FORMATTER = new SimpleDateFormat("yyyy.DDD:HH:mm:ss");
    public static final SimpleDateFormat JWST_CYCLE_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss X");

    static {
        // Both formats read and write times in GMT instead of the host's zone, so a parsed date
        // does not shift with where the server runs.
        HST_CYCLE_DATE_FORMATTER.setTimeZone(GMT);
        JWST_CYCLE_DATE_FORMATTER.setTimeZone(GMT);
    }

    public APTCycleServerImpl(DatabaseConnector.DbPropertySet iDB, Properties iProps) {
        super(iDB, iProps);
    }

    public abstract List<APTCycle> getActiveCycles();

    @Override
    public synchronized List<APTCycle> lookupAPTCycles(APTServers.Mission iObservatory) {
        logger.log(Level.INFO, "Looking up valid cycles...");
        // Copying into a new ArrayList lets callers change the returned list without touching
        // whatever getActiveCycles holds.
        List<APTCycle> lCycles = new ArrayList<>(getActiveCycles());
        logger.log(Level.INFO, String.format("Found %d valid cycles.", lCycles.size()));
        return lCycles;
    }

    /**
     * Builds each mission server from the same property set, then calls lookupAPTCycles once per
     * server; the results are only logged.
     */
    public static void main(String[] args) {
        Properties lProps = new Properties();
        lProps.setProperty("apt.db.server", "assist-db.example");
        lProps.setProperty("apt.db", "assist_rep");
        lProps.setProperty("apt.db.pps.server", "pps-db.example");
        lProps.setProperty("apt.db.pps", "pps_rep");
        lProps.setProperty("apt.db.rps.server", "rps-db.example");
        lProps.setProperty("apt.db.rps", "rps_rep");
        lProps.setProperty("db.kerberos.mode", "yes");

        APTCycleServerImpl lHstCycleServer = new HstCycleServerImpl(lProps);
        APTCycleServerImpl lJwstCycleServer = new JwstCycleServerImpl(lProps);
        APTCycleServerImpl lRomanCycleServer = new RomanCycleServerImpl(lProps);

        lHstCycleServer.lookupAPTCycles(APTServers.Mission.HST);
        lJwstCycleServer.lookupAPTCycles(APTServers.Mission.JWST);
        lRomanCycleServer.lookupAPTCycles(APTServers.Mission.ROMAN);
    }

}
