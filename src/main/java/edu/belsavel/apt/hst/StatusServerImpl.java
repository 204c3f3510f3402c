/*
 * Answers status and allocation questions about proposals and their visits by querying two
 * databases over JDBC. The Assist database holds visit status, proposal tracking and plan windows;
 * the PMDB database, kept in the Sogs fields, holds the flight calendar, the scheduling pool and
 * execution times. Each public lookup first calls ensureAssistDB and, where needed, ensureSogsDB,
 * which build a DatabaseConnector on first use and reopen a connection that is null or closed. The
 * private helpers then read the connection fields and run parameterized statements with the shared
 * query timeout. Visits in the scheduling state are refined into finer statuses by checking, in
 * order, imminent execution, flight calendar, reserved week and plan window, and many error paths
 * drop the Assist connection so the next ensure call reconnects.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.APTServers;
import edu.belsavel.apt.AptServlet;
import edu.belsavel.hst.database.DatabaseConnector;
import edu.belsavel.interfaces.proper.ProPerClient;
import edu.belsavel.utilities.XmlPath;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.JDOMException;

/**
 * Servlet implementation of StatusServer. Public lookups declared synchronized run one at a time
 * per instance, which keeps the shared connections and the message on the shared ERROR constant
 * from being mixed between those calls.
 */
@SuppressWarnings("serial")
public class StatusServerImpl extends AptServlet implements StatusServer {

    /**
     * Logs under the interface's class name rather than this implementation's, so log settings
     * keyed to StatusServer apply here.
     */
    private static final Logger logger = Logger.getLogger(StatusServer.class.getName());

    /**
     * Guards reads and writes of fSogsConnection; it is kept apart from the Assist lock so each
     * connection is checked on its own.
     */
    private final Object fSogsConnectionLock = new Object();
    private final Object fAssistConnectionLock = new Object();

    /**
     * Created and configured by makeAssistDbConnection on first need and reused afterwards, even
     * after it has been destroyed because its connection was found closed.
     */
    private DatabaseConnector fAssistConnector = null;
    /**
     * Connector for the PMDB property set, held under the Sogs name; created by
     * makeSogsDbConnection.
     */
    private DatabaseConnector fSogsConnector = null;

    /**
     * Connection used by every Assist query; several error paths set it to null so that the next
     * ensureAssistDB goes back through makeAssistDbConnection.
     */
    protected Connection fAssistConnection = null;
    protected Connection fSogsConnection = null;

    // Field names
    private static final String EXTERNAL_ORBITS_FIELD = "curr_external_orbits";
    private static final String INTERNAL_ORBITS_FIELD = "curr_internal_orbits";
    private static final String PARALLEL_ORBITS_FIELD = "curr_parallel_orbits";
    private static final String PROP_TRACK_TABLE = "prop_track";

    /**
     * Sentinel that executeStatusQuery puts in slot 0 when its query throws, letting callers tell
     * a failure from a visit with no row, which yields null.
     */
    private static final String ERROR_STRING = "error";

    /**
     * Configuration handed to both database connectors and to the people-lookup client.
     */
    private final Properties fProps;

    /**
     * Resolves a PC id to people records; only lookupPCAddress uses it.
     */
    private final ProPerClient fProPerClient;

    /**
     * Every query here uses the READUNCOMMITTED table hint, so reads do not wait on locks and can
     * see uncommitted rows. Distinct keeps one entry per visit_id.
     */
    private static final String ALL_VISITS_QUERY = "select distinct visit_id from su_track with (READUNCOMMITTED) where prop_id = ?";
    /**
     * Parameters are bound as visit_id first and prop_id second, matching executeStatusQuery.
     */
    private static final String STATUS_QUERY
            = "select status from su_track with (READUNCOMMITTED) where visit_id = ? and prop_id = ?";
    /**
     * Latest start time of the scheduling unit on the GLOBAL calendar; it runs on the Sogs
     * connection with the id built by getSU_ID.
     */
    private static final String VISIT_EXECUTION_QUERY = "select max(beg_tim) from wistat_sunit, wbase_cat "
            + "with (READUNCOMMITTED) where sunit_id = ? and ccl_name = cc_or_sms_na "
            + "and ccl_vers = cc_or_sms_vn and base_name = 'GLOBAL'";

    /**
     * Needs sunit_status above 2, while the flight-calendar query accepts 2 and above.
     */
    private static final String VISIT_ROLL_QUERY = "select sched_roll from wistat_sunit, wbase_cat "
            + "with (READUNCOMMITTED) where base_name = 'GLOBAL' and ccl_name = cc_or_sms_na "
            + "and ccl_vers = cc_or_sms_vn and sunit_status > 2 and sunit_id = ?";

    /**
     * Estimated orbits summed over the proposal's visits that are not withdrawn;
     * lookupTACAllocation subtracts the charged orbits from this sum.
     */
    private static final String TOTAL_ORBITS_QUERY =
                "select sum(est_orbits) from su_track with (READUNCOMMITTED) where prop_id = ?"
                + " and status != 'withdrawn'";
    /**
     * Calls a stored procedure with the proposal id; executeIntQuery reads column 1 of its first
     * row as an int.
     */
    private static final String CHARGED_ORBITS_QUERY = "execute orbits_charged ?";

    // orbits repeated visits
    private static final String REPEAT_ORBITS_QUERY =
                "select sum(orbits_approved) from failed_visits fv, su_track su "
                    + "with (READUNCOMMITTED) where su.prop_id = ? and status = 'failed' and "
                    + "fv.prop_id = su.prop_id and fv.visit_id = su.visit_id";

    // orbits behind calibration usage
    private static final String CALIB_ORBITS_QUERY =
                "select sum(est_orbits) from su_track st, restricted_visit rv "
                    + "with (READUNCOMMITTED) where st.prop_id = ? and usage = 'CALIBRATION' and "
                    + "st.prop_id = rv.prop_id and st.visit_id = rv.visit_id";

    // query to get the usage of a visit for calibration
    private static final String VISIT_SPECIAL_CALIBRATION_QUERY =
                "select usage from restricted_visit with (READUNCOMMITTED) where visit_id = ? and prop_id = ?";

    // Query for a PC ID
    private static final String sPC_QUERY = "SELECT pc_id FROM prop_track with (READUNCOMMITTED) WHERE prop_id = ?";

    // Query for plan windows
    private static final String PLAN_WINDOW_START_QUERY = "select window_begin from plan_windows with (READUNCOMMITTED)"
            + " where sunit_id = ? and lrp_name = ? order by window_begin";
    /**
     * Sorted the same way as the start query, so the i-th end row pairs with the i-th start row in
     * isAboutToSchedule.
     */
    private static final String PLAN_WINDOW_END_QUERY
            = "select window_end from plan_windows with (READUNCOMMITTED) where sunit_id = ? and lrp_name = ? "
            + "order by window_end";
    /**
     * Year, three-digit day of year, then hour of day (1 to 24 with kk), minutes and seconds, with
     * the separators as written.
     */
    private static final String WINDOW_DATE_FORMAT = "yyyy.DDD:kk:mm:ss";
    /**
     * Reads a day count; getNumberOfDaysToSubtract uses only the first row.
     */
    private static final String SUBTRACT_HOW_MANY_DAYS
             = "select calendar_t_minus from user_constants with (READUNCOMMITTED)";

    /**
     * Any row with a non-empty week id marks the scheduling unit as reserved.
     */
    private static final String RESERVED_QUERY
            = "select week_id from qsched_pool with (READUNCOMMITTED) where sunit_id = ? and week_id != ''";

    /**
     * Matches only units that are not offbase, have status 2 or more and sit on the calendar named
     * by pm_constants.global_name; isOnFlightCalendar only checks whether a row exists.
     */
    private static final String ON_FLIGHT_CALENDAR_QUERY = "select sunit_id from wistat_sunit, wbase_cat, pm_constants "
            + "with (READUNCOMMITTED) where offbase != 'Y' and cc_or_sms_na = ccl_name and "
            + "cc_or_sms_vn = ccl_vers and sunit_status >= 2 and base_name = global_name and sunit_id = ?";

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000, which fits in int arithmetic before widening to long.
     */
    private static final long EXECUTION_IMMINENT_MILLIS = 7 * 24 * 60 * 60 * 1000; // Seven-days in millis
    /**
     * Reads beg_tim as a count of seconds, which isExecutionImminent converts to epoch
     * milliseconds before comparing it with now.
     */
    private static final String EXECUTION_IMMINENT_QUERY = "select beg_tim from wistat_sunit, wbase_cat, pm_constants "
            + "with (READUNCOMMITTED) where sunit_id = ? and ccl_name = cc_or_sms_na "
            + "and ccl_vers = cc_or_sms_vn and base_name = global_name and offbase != 'Y'";

    /**
     * Only records the configuration and builds the people client; no database connection opens
     * until the first ensure call.
     */
    public StatusServerImpl(Properties iProps) {
        logger.log(Level.INFO, "Starting HST Status Server: {0}",
                iProps == null ? null : iProps.stringPropertyNames());
        fProps = iProps;
        fProPerClient = new ProPerClient(iProps);
    }

    /**
     * Returns four slots: status, last execution start, scheduled roll and calibration usage. A
     * visit id that is null or not one or two characters long gets all four as null. Callers must
     * have ensured both connections first, as lookupMultipleStatus does, and any SQLException from
     * the Sogs queries is rethrown as IOException.
     */
    protected String[] lookupStatus(int iPropID, String iVisitID) throws IOException {
        logger.log(Level.INFO, "Status Requested for proposal {0} visit {1}", new Object[]{String.valueOf(iPropID), iVisitID});
        try {
            String[] lStatus = new String[4];
            if (iVisitID != null && (iVisitID.length() == 2 || iVisitID.length() == 1)) {
                String[] lStatusResult = executeStatusQuery(iPropID, iVisitID);
                lStatus[0] = lStatusResult[0];
                // A failed status query shows up here as null instead of passing the sentinel on.
                if (ERROR_STRING.equals(lStatus[0])) {
                    lStatus[0] = null;
                }
                String lSu_Id = getSU_ID(iPropID, iVisitID);
                // Only SCHEDULING is refined. If the unit starts within seven days of now in
                // either direction, or sits on the flight calendar, slot 0 becomes lowercase
                // "scheduled"; otherwise the database text is kept as read.
                if ("SCHEDULING".equalsIgnoreCase(lStatus[0])) {
                    if (isExecutionImminent(lSu_Id) || isOnFlightCalendar(lSu_Id)) {
                        lStatus[0] = "scheduled";
                    }
                }
                String lExecutionTime =
                        executeStringQuery(lSu_Id, VISIT_EXECUTION_QUERY, getSogsDbConnection());
                // A latest start of "0" means no real execution, so the time and the roll both
                // stay null and the roll query is skipped.
                if ("0".equals(lExecutionTime)) {
                    lStatus[1] = null;
                    lStatus[2] = null;
                } else {
                    lStatus[1] = lExecutionTime;
                    lStatus[2] =
                            executeStringQuery(lSu_Id, VISIT_ROLL_QUERY, getSogsDbConnection());
                }
                // On an SQL failure the calibration helper returns a two-element array with null
                // first, so slot 3 is then simply null.
                lStatusResult = executeCalibrationVisitQuery(iPropID, iVisitID);
                lStatus[3] = lStatusResult[0];
            }

            logger.log(Level.INFO, "Status is: [{0}, {1}, {2}, {3}]", lStatus);
            return lStatus;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException in lookupStatus({0}, {1}) @getList: {2}.{3}",
                    new Object[]{String.valueOf(iPropID), iVisitID, e.getClass().getSimpleName(), e.getMessage()});
            throw new IOException("SQL Exception", e);
        }
    }

    /**
     * Builds the scheduling-unit id: the proposal id left-padded with zeros to five digits, then
     * the visit id padded to two characters. Example: 123 and "5" give "00123" + "0" + "5" =
     * "0012305", and 12345 with "AB" gives "12345AB". Ids longer than five digits are not cut, and
     * the caller must pass a non-null visit id.
     */
    private static String getSU_ID(int iPropID, String iVisitID) {
        String lProp = String.valueOf(iPropID);
        while (lProp.length() < 5) {
            lProp = "0" + lProp;
        }
        // The ternary mixes a char and a String, so its result is boxed and appended as the text
        // "0" rather than added as a number.
        return lProp + ((iVisitID.length() == 1) ? '0' : "") + iVisitID;
    }

    /**
     * Returns the restricted_visit usage in a one-element array, holding null when the visit has
     * no row. It returns null for an invalid visit id and {null, message} when the query throws,
     * so callers that read only slot 0 see null in both cases.
     */
    private String[] executeCalibrationVisitQuery(int iPropID, String iVisitID) {
        try {
            if (iVisitID == null) {
                return null;
            }
            if (iVisitID.length() != 2 && iVisitID.length() != 1) {
                return null;
            }
            try (PreparedStatement lStartStatement = getAssistDbConnection().prepareStatement(VISIT_SPECIAL_CALIBRATION_QUERY)) {
                lStartStatement.setString(1, iVisitID);
                lStartStatement.setInt(2, iPropID);
                lStartStatement.setQueryTimeout(APTServers.queryTimeout());
                ResultSet lStartResultSet = lStartStatement.executeQuery();
                String lResult = null;
                // Check if the query returned anything
                if (lStartResultSet.isBeforeFirst()) {
                    // Get a string from the result set
                    if (lStartResultSet.next()) {
                        lResult = lStartResultSet.getString(1);
                    }
                }
                lStartResultSet.close();
                logger.log(Level.INFO, "SQL result for calibration ({0}, {1}): {2}",
                        new Object[]{String.valueOf(iPropID), iVisitID, lResult});
                return new String[]{lResult};
            }
        } catch (SQLException e) {
            String lMessage = String.format("SQLException in executeStatusQuery(%s, %s) @getList: %s.%s",
                    iPropID, iVisitID, e.getClass().getSimpleName(), e.getMessage());
            logger.log(Level.SEVERE, lMessage);
            return new String[]{null, lMessage};
        }
    }

    /**
     * Same shape as the calibration lookup but against su_track. It returns {status} on success,
     * with a null status when the visit has no row, null for an invalid visit id, and
     * {ERROR_STRING, message} when the query throws.
     */
    private String[] executeStatusQuery(int iPropID, String iVisitID) {
        try {
            if (iVisitID == null) {
                return null;
            }
            if (iVisitID.length() != 2 && iVisitID.length() != 1) {
                return null;
            }
            try (PreparedStatement lStartStatement = getAssistDbConnection().prepareStatement(STATUS_QUERY)) {
                lStartStatement.setString(1, iVisitID);
                lStartStatement.setInt(2, iPropID);
                lStartStatement.setQueryTimeout(APTServers.queryTimeout());
                ResultSet lStartResultSet = lStartStatement.executeQuery();
                String lResult = null;
                // Check if the query returned anything
                if (lStartResultSet.isBeforeFirst()) {
                    // Get a string from the result set
                    if (lStartResultSet.next()) {
                        lResult = lStartResultSet.getString(1);
                    }
                }
                lStartResultSet.close();
                logger.log(Level.INFO, "SQL result for status ({0}, {1}): {2} ", new Object[]{String.valueOf(iPropID), iVisitID, lResult});
                return new String[]{lResult};
            }
        } catch (SQLException e) {
            String lMessage = String.format("SQLException in executeStatusQuery(%s, %s) @getList: %s.%s",
                    iPropID, iVisitID, e.getClass().getSimpleName(), e.getMessage());
            logger.log(Level.SEVERE, lMessage);
            return new String[]{ERROR_STRING, lMessage};
        }
    }

    /**
     * Opens the Assist connection if needed and hands it to ProposalSizeQuery; an SQLException
     * from that query comes back as IOException.
     */
    @Override
    public synchronized int getOrbitsForProposalAndThisCycleRelatives(Integer iProgramNumber) throws IOException {
        ensureAssistDB();
        try {
            return new ProposalSizeQuery(fAssistConnection, iProgramNumber).getOrbitsForProposalAndThisCycleRelatives();
        } catch (SQLException e) {
            throw new IOException("SQL Exception", e);
        }
    }

    // Silently reestablishes the connection.
    // Returns true if the connection has been established
    boolean ensureAssistDB() {
        // A null connection means it was never opened or was dropped by an error path, and it is
        // simply reopened. Only a connection that still exists but reports closed has its
        // connector destroyed first. Returns false when no connection comes back or when isClosed
        // throws.
        try {
            synchronized (fAssistConnectionLock) {
                if (fAssistConnection == null || fAssistConnection.isClosed()) {
                    if (fAssistConnection != null && fAssistConnection.isClosed()) {
                        fAssistConnector.destroy();
                        logger.info("Destroyed Assist Connection because it was closed.");
                    }
                    fAssistConnection = makeAssistDbConnection();
                    if (fAssistConnection == null) {
                        logger.warning("Assist Database connection failed");
                        return false;
                    }
                }
            }
            return true;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to ensure assist connection: {0}", e);
            return false;
        }
    }

    // Silently reestablishes the connection.
    // Returns true if the connection has been established
    boolean ensureSogsDB() {
        // Same reconnect logic as ensureAssistDB, applied to the PMDB connection kept in the Sogs
        // fields.
        try {
            synchronized (fSogsConnectionLock) {
                if (fSogsConnection == null || fSogsConnection.isClosed()) {
                    if (fSogsConnection != null && fSogsConnection.isClosed()) {
                        logger.info("Destroyed Sogs Connection because it was closed.");
                        fSogsConnector.destroy();
                    }
                    fSogsConnection = makeSogsDbConnection();
                    if (fSogsConnection == null) {
                        logger.warning("Sogs Database connection failed");
                        return false;
                    }
                }
            }
            return true;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to ensure sogs connection: {0}", e);
            return false;
        }
    }

    /**
     * Runs a one-parameter query and returns column 1 of the first row as text, or null when the
     * result is empty. A null connection, a null query or an empty-string parameter skips the
     * query and returns null. The parameter is bound only when it is a String or an Integer.
     */
    private String executeStringQuery(Object iParameter1, String iQuery, Connection iConnection) throws SQLException {
        if (iConnection != null && !"".equals(iParameter1) && iQuery != null) {
            try (PreparedStatement lStartStatement = iConnection.prepareStatement(iQuery)) {
                if (iParameter1 instanceof String) {
                    lStartStatement.setString(1, (String) iParameter1);
                }
                if (iParameter1 instanceof Integer) {
                    lStartStatement.setInt(1, (Integer) iParameter1);
                }
                lStartStatement.setQueryTimeout(APTServers.queryTimeout());
                ResultSet lStartResultSet = lStartStatement.executeQuery();
                String lResult = null;
                // Check if the query returned anything
                if (lStartResultSet.isBeforeFirst()) {
                    // Get a string from the result set
                    if (lStartResultSet.next()) {
                        lResult = lStartResultSet.getString(1);
                    }
                }
                lStartResultSet.close();
                return lResult;
            }
        }
        return null;
    }

    /**
     * Integer counterpart of executeStringQuery. It returns 0 when the query is skipped, when no
     * row comes back, or when the value is SQL NULL, since getInt maps NULL to 0; so a sum over no
     * rows reads as 0. Exceptions from the query propagate to the caller.
     */
    private int executeIntQuery(Object iParameter1, String iQuery, Connection iConnection) throws SQLException {
        if (iConnection != null && !"".equals(iParameter1) && iQuery != null) {
            try (PreparedStatement lStartStatement = iConnection.prepareStatement(iQuery)) {
                if (iParameter1 instanceof String) {
                    lStartStatement.setString(1, (String) iParameter1);
                }
                if (iParameter1 instanceof Integer) {
                    lStartStatement.setInt(1, (Integer) iParameter1);
                }
                lStartStatement.setQueryTimeout(APTServers.queryTimeout());
                ResultSet lStartResultSet = lStartStatement.executeQuery();
                int lResult = 0;
                // Check if the query returned anything
                if (lStartResultSet.isBeforeFirst()) {
                    // Get an int from the result set
                    if (lStartResultSet.next()) {
                        lResult = lStartResultSet.getInt(1);
                    }
                }
                lStartResultSet.close();
                return lResult;
            }
        }
        return 0;
    }

    /**
     * Looks up each visit with lookupStatus and returns one four-slot array per input id, in the
     * same order. If either connection cannot be ensured, IOException is thrown before any lookup,
     * and an IOException from any single lookup aborts the whole call.
     */
    @Override
    public synchronized String[][] lookupMultipleStatus(Integer iPropID, String[] iVisitIDs) throws IOException {
        
        // A proposal id of -1 makes the call wait 2.5 seconds per visit plus 60 seconds and then
        // return null; for three visits that is 3 × 2500 + 60000 = 67,500 ms. If the sleep is
        // interrupted, the interruption is logged and the call carries on as a normal lookup for
        // -1.
        if(iPropID == -1){
            try {
                Thread.sleep(iVisitIDs.length * 2500L + 60000L);
                return null;
            } catch (InterruptedException ex) {
                Logger.getLogger(StatusServerImpl.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        String[][] lResult = new String[iVisitIDs.length][];
        
        if (ensureAssistDB() && ensureSogsDB()) {
            for (int i = 0; i < iVisitIDs.length; i++) {
                lResult[i] = lookupStatus(iPropID, iVisitIDs[i]);
            }

        } // check db connections
        else {
            // The doubled quote is MessageFormat escaping and prints as a single apostrophe.
            logger.log(Level.WARNING, "Couldn''t get a database connection while getting Su_Status for {0}", String.valueOf(iPropID));
            throw new IOException("Couldn't get a database connection while getting Su_Status for " + iPropID);
        }
        return lResult;
    }

    /**
     * Returns a flat array of pairs [visitId, statusName, ...], so two visits give 4 entries. If
     * listing the visits fails, it returns the three entries "-01", ERROR and the stack trace
     * instead, and drops the Assist connection.
     */
    @Deprecated
    public synchronized String[] lookupAllSuStatus(int iPropID) throws IOException {
        String[] lVisitIDs;
        if (ensureAssistDB() && ensureSogsDB()) {
            logger.log(Level.INFO, "Getting SuStatuses for Prop {0}", String.valueOf(iPropID));
            // Get the list of Visit IDs from this proposal and then iterate through SU statuses
            try {
                lVisitIDs = getVisitsForProp(iPropID);
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "SQLException in getVisitsForProp({0}) @getList: {1}.{2}",
                        new Object[]{String.valueOf(iPropID), e.getClass().getSimpleName(), e.getMessage()});
                // Destroying the connector and clearing the connection makes the next
                // ensureAssistDB go back through makeAssistDbConnection.
                fAssistConnector.destroy();
                fAssistConnection = null;
                return new String[]{"-01", StatusServer.Su_Status.ERROR.toString(), getStackTrace(e)};
            }
            Su_Status[] lResult = new Su_Status[lVisitIDs.length];
            for (int i = 0; i < lVisitIDs.length; i++) {
                // Each visit defaults to ERROR and the connections are checked again for every
                // visit, so a lost connection marks only the remaining visits as ERROR instead of
                // failing the whole call.
                lResult[i] = Su_Status.ERROR;
                if (ensureAssistDB() && ensureSogsDB()) {
                    lResult[i] = lookupSuStatus(iPropID, lVisitIDs[i]);
                }
            }
            String[] lResultString = new String[lResult.length * 2];
            for (int i = 0; i < lResult.length; i++) {
                lResultString[i * 2] = lVisitIDs[i];
                lResultString[(i * 2) + 1] = lResult[i].name();
            }
            return lResultString;

        } // check db connections
        else {
            logger.log(Level.WARNING, "Couldn''t get a database connection while getting Su_Status for {0}", String.valueOf(iPropID));
            throw new IOException("Couldn't get a database connection while getting Su_Status for " + iPropID);
        }
    }

    /**
     * Like lookupAllSuStatus but returns triples [visitId, statusName, message], so two visits
     * give 6 entries. Failure to list the visits returns the same three-entry error array and
     * drops the Assist connection.
     */
    @Override
    public synchronized String[] lookupAllSuStatusForProp(Integer iPropID) throws IOException {
        String[] lVisitIDs;
        if (ensureAssistDB() && ensureSogsDB()) {
            logger.log(Level.INFO, "Getting SuStatuses for Prop {0}", String.valueOf(iPropID));
            // Get the list of Visit IDs from this proposal and then iterate through SU statuses
            try {
                lVisitIDs = getVisitsForProp(iPropID);
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "SQLException in getVisitsForProp({0}) @getList: {1}.{2}",
                        new Object[]{String.valueOf(iPropID), e.getClass().getSimpleName(), e.getMessage()

                });
                fAssistConnector.destroy();
                fAssistConnection = null;
                return new String[]{"-01", StatusServer.Su_Status.ERROR.toString(), getStackTrace(e)};
            }
            Su_Status[] lResult = new Su_Status[lVisitIDs.length];
            // Each visit's message, kept as its lookup leaves it, since ERROR is one shared constant
            String[] lMessages = new String[lVisitIDs.length];
            for (int i = 0; i < lVisitIDs.length; i++) {
                lResult[i] = Su_Status.ERROR;
                // Preloads the shared ERROR message with the connection-failure text. A visit
                // skipped because a connection could not be ensured then reports that text, while
                // a lookup that fails overwrites it.
                Su_Status.ERROR.setMessage("Couldn't get a database connection while getting Su_Status for " + iPropID);
                if (ensureAssistDB() && ensureSogsDB()) {
                    lResult[i] = lookupSuStatus(iPropID, lVisitIDs[i]);
                }
                lMessages[i] = lResult[i].getMessage();
            }
            // Three entries per visit: index i*3 holds the id, i*3+1 the enum name and i*3+2 the
            // message, so the second visit fills indices 3, 4 and 5.
            String[] lResultString = new String[lResult.length * 3];
            for (int i = 0; i < lResult.length; i++) {
                lResultString[i * 3] = lVisitIDs[i];
                lResultString[(i * 3) + 1] = lResult[i].name();
                lResultString[(i * 3) + 2] = lMessages[i];
            }
            return lResultString;

        } // check db connections
        else {
            logger.log(Level.WARNING, "Couldn''t get a database connection while getting Su_Status for {0}", String.valueOf(iPropID));
            throw new IOException("Couldn't get a database connection while getting Su_Status for " + iPropID);
        }
    }

    /**
     * Renders the full stack trace, including any causes, into a string that is returned to
     * callers as an error message.
     */
    private static String getStackTrace(final Throwable t) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        t.printStackTrace(pw);
        pw.flush();
        sw.flush();
        return sw.toString();
    }

    /**
     * Returns the proposal's distinct visit ids in the order the database returns them, or an
     * empty array when there are none; an SQLException goes to the caller.
     */
    protected String[] getVisitsForProp(int iProp) throws SQLException {
        try (PreparedStatement lStartStatement = getAssistDbConnection().prepareStatement(ALL_VISITS_QUERY)) {
            lStartStatement.setInt(1, iProp);
            lStartStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lStartResultSet = lStartStatement.executeQuery();
            List<String> lVisits = new ArrayList<>();
            // Check if the query returned anything
            if (lStartResultSet.isBeforeFirst()) {
                // Collect the visit IDs from the result set
                while (lStartResultSet.next()) {
                    lVisits.add(lStartResultSet.getString(1));
                }
            }
            lStartResultSet.close();
            return lVisits.toArray(new String[0]);
        }
    }

    /**
     * Maps the raw su_track status to a Su_Status. A missing row gives UNKNOWN, and a failed query
     * gives ERROR carrying the query's message. SCHEDULING is refined by checks in a fixed
     * priority where the first match wins: execution within seven days, then the flight calendar,
     * then a reserved week, then being inside a shifted plan window, and otherwise FLIGHT_READY.
     */
    private Su_Status lookupSuStatus(int iPropID, String iVisitID) {
        String[] lStatusArray = executeStatusQuery(iPropID, iVisitID);
        String lStatus = lStatusArray[0];
        if (ERROR_STRING.equals(lStatus)) {
            // ERROR is one shared enum constant, so its message is whatever the last failure set.
            // Callers read it right after this lookup, in the same synchronized call.
            Su_Status.ERROR.setMessage(lStatusArray[1]);
            return Su_Status.ERROR;
        } else if (lStatus == null) {
            return Su_Status.UNKNOWN;
        }

        // Uppercasing makes the comparisons below ignore case; the warning for an unknown status
        // shows this uppercased text.
        lStatus = lStatus.toUpperCase();

        String lSu_Id = getSU_ID(iPropID, iVisitID);
        if ("SCHEDULING".equals(lStatus)) {
            try {
                if (isExecutionImminent(lSu_Id)) {
                    return Su_Status.EXECUTION_IMMINENT;
                } else if (isOnFlightCalendar(lSu_Id)) {
                    return Su_Status.BASELINED;
                } else if (isReserved(lSu_Id)) {
                    return Su_Status.RESERVED;
                } else if (isAboutToSchedule(lSu_Id)) {
                    return Su_Status.ABOUT_TO_SCHEDULE;
                } else {
                    return Su_Status.FLIGHT_READY;
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Tried to get Su-Status for {0} but encountered SQL Exception: {1}.{2}",
                        new Object[]{lSu_Id, e.getClass().getSimpleName(), e.getMessage()});
                Su_Status.ERROR.setMessage(getStackTrace(e));
                return Su_Status.ERROR;
            } catch (ParseException e) {
                logger.log(Level.SEVERE, "Couldn''t parse a date in the DB while getting SuStatus for {0}: {1}.{2}",
                        new Object[]{lSu_Id, e.getClass().getSimpleName(), e.getMessage()});
                Su_Status.ERROR.setMessage(getStackTrace(e));
                return Su_Status.ERROR;
            }
        } else if ("COMPLETED".equals(lStatus) || "FAILED".equals(lStatus)) {
            return Su_Status.EXECUTED;
        } else if ("WITHDRAWN".equals(lStatus)) {
            return Su_Status.WITHDRAWN;
        } else if ("PI".equals(lStatus) || "IMPLEMENTATION".equals(lStatus)) {
            return Su_Status.IN_PREPARATION;
        } else {
            // Any other status becomes ERROR carrying this text, so callers can see the unexpected
            // value.
            String lMessage = String.format("Tried to get Su-Status for Su_ID: %s but got unrecognized Status: %s",
                    lSu_Id, lStatus);
            logger.log(Level.WARNING, lMessage);
            Su_Status.ERROR.setMessage(lMessage);
            return Su_Status.ERROR;
        }
    }

    /**
     * Reads calendar_t_minus from the first user_constants row. With no row it throws
     * SQLException, which lookupSuStatus turns into ERROR.
     */
    private int getNumberOfDaysToSubtract() throws SQLException {
        try (PreparedStatement lSubtractHowManyStatement = getAssistDbConnection()
                .prepareStatement(SUBTRACT_HOW_MANY_DAYS)) {
            lSubtractHowManyStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lHowManyResultSet = lSubtractHowManyStatement.executeQuery();
            // Only the first record is used.
            if (lHowManyResultSet.next()) {
                return lHowManyResultSet.getInt(1);
            }
        }
        throw new SQLException("Couldn't find calendar_t_minus in user_constants! Call to isAboutToSchedule failed.");
    }

    /**
     * True when now lies strictly inside any plan window of the unit in the most recently released
     * plan, after both ends are moved back by calendar_t_minus days. Example: with 3 days, a
     * window from day 10 to day 20 counts as days 7 to 17, so a unit checked on day 16 qualifies
     * and one checked on day 18 does not.
     */
    private boolean isAboutToSchedule(String iSu_Id) throws SQLException, ParseException {
        // Plan windows are shifted back by calendar_t_minus days.
        int lNegDaysToSubtract = -1 * getNumberOfDaysToSubtract();

        try (PreparedStatement lStartStatement = getAssistDbConnection().prepareStatement(PLAN_WINDOW_START_QUERY);
             PreparedStatement lEndStatement = getAssistDbConnection().prepareStatement(PLAN_WINDOW_END_QUERY)) {

            // Throws SQLException when no released plan exists; the try block still closes both
            // statements.
            String lLRP_Name = getReleasedLRPName();

            lStartStatement.setString(1, iSu_Id);
            lStartStatement.setString(2, lLRP_Name);
            lEndStatement.setString(1, iSu_Id);
            lEndStatement.setString(2, lLRP_Name);

            lStartStatement.setQueryTimeout(APTServers.queryTimeout());
            lEndStatement.setQueryTimeout(APTServers.queryTimeout());

            ResultSet lStartResultSet = lStartStatement.executeQuery();
            ResultSet lEndResultSet = lEndStatement.executeQuery();

            Date lToday = new Date();

            //If the current time lies within any of the start and end times, the su is ABOUT_TO_SCHEDULE.
            while (lStartResultSet.next()) {
                // The start and end results advance together, so windows are paired by their
                // sorted position rather than by a shared row.
                lEndResultSet.next();
                String lPlanWindowStartTime = lStartResultSet.getString(1);
                String lPlanWindowEndTime = lEndResultSet.getString(1);

                // SimpleDateFormat holds mutable parse state; a local instance keeps each parse
                // separate.
                SimpleDateFormat lWindowDateFormatter = new SimpleDateFormat(WINDOW_DATE_FORMAT);
                Date lStart = lWindowDateFormatter.parse(lPlanWindowStartTime);
                lStart = addDays(lStart, lNegDaysToSubtract);

                Date lEnd = lWindowDateFormatter.parse(lPlanWindowEndTime);
                lEnd = addDays(lEnd, lNegDaysToSubtract);

                // Both comparisons are strict, so a time exactly at a window's start or end does
                // not count.
                if (lStart.before(lToday) && lToday.before(lEnd)) {
                    return true;
                }
            }

            return false;
        }

    }

    /**
     * Returns a date built from the parameter date with the parameter "numberOfDays" added to it.
     * Large magnitude negative numbers of days can result in dates in the distant past.
     * @param iD
     * @param iNumberOfDays
     * @return A date built from the parameter date with the parameter "numberOfDays" added to it.
     */
    private static Date addDays(Date iD, int iNumberOfDays) {
        // A null date passes through as null. Calendar.add carries into months and years, so
        // subtracting 3 days from the second day of a month lands in the previous month.
        if (iD == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(iD);
        cal.add(Calendar.DAY_OF_MONTH, iNumberOfDays);
        return cal.getTime();
    }

    /**
     * True when the scheduling pool holds at least one row with a non-empty week id for the unit;
     * only existence is checked.
     */
    private boolean isReserved(String iSu_Id) throws SQLException {
        try (PreparedStatement lReservedStatement = getSogsDbConnection().prepareStatement(RESERVED_QUERY)) {
            lReservedStatement.setString(1, iSu_Id);
            lReservedStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lReservedResultSet = lReservedStatement.executeQuery();
            // Check if the query returned anything
            boolean lFoundWeek = lReservedResultSet.next();
            lReservedResultSet.close();
            return lFoundWeek;
        }
    }

    /**
     * True when the unit matches at least one row on the flight calendar.
     */
    private boolean isOnFlightCalendar(String iSu_Id) throws SQLException {
        try (PreparedStatement lStartStatement = getSogsDbConnection().prepareStatement(ON_FLIGHT_CALENDAR_QUERY)) {
            lStartStatement.setString(1, iSu_Id);
            lStartStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lStartResultSet = lStartStatement.executeQuery();
            boolean lResult = lStartResultSet.next();
            lStartResultSet.close();
            return lResult;
        }
    }

    /**
     * True when the unit's start is less than seven days from now in either direction, so a unit
     * that started six days ago also counts. No row gives false, and when several rows come back
     * only the first is used.
     */
    private boolean isExecutionImminent(String iSu_Id) throws SQLException {
        try (PreparedStatement lStartStatement = getSogsDbConnection().prepareStatement(EXECUTION_IMMINENT_QUERY)) {
            lStartStatement.setString(1, iSu_Id);
            lStartStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lStartResultSet = lStartStatement.executeQuery();
            boolean lResult = false;
            // Check if the query returned anything
            if (lStartResultSet.next()) {
                // getLong returns 0 for SQL NULL, which converts to just the base offset and so
                // lies far from now.
                long lBegTimeInSeconds = lStartResultSet.getLong(1);
                // beg_tim is in seconds since 1980-01-01; convert to Unix epoch millis
                long lBegTimeInMillis = (lBegTimeInSeconds * 1000) + 315532800000L;
                // Example: a start 3 days ahead gives a difference of 259,200,000 ms, below
                // 604,800,000, so true; 8 days gives 691,200,000, so false.
                lResult = Math.abs(lBegTimeInMillis - System.currentTimeMillis()) < EXECUTION_IMMINENT_MILLIS;
            }
            lStartResultSet.close();
            return lResult;
        }
    }

    // Returns the name of the Long Range Plan with the most recent release time.
    String getReleasedLRPName() throws SQLException {
        // Queries only when ensureAssistDB succeeds; otherwise, and when the catalog is empty, it
        // throws. If several plans share the latest base_time, the first row returned wins.
        if (ensureAssistDB()) {
            try (PreparedStatement lStartStatement = getAssistDbConnection().prepareStatement(
                    "select lrp_name from lrp_released_cat with (READUNCOMMITTED) where base_time = (select max(base_time) from lrp_released_cat)")) {
                lStartStatement.setQueryTimeout(APTServers.queryTimeout());
                ResultSet lStartResultSet = lStartStatement.executeQuery();
                if (lStartResultSet.next()) {
                    String lResult = lStartResultSet.getString(1);
                    lStartResultSet.close();
                    return lResult;
                }
                lStartResultSet.close();
            }
        }
        throw new SQLException("Couldn't find Released LRP Name.");
    }

    /**
     * Returns the cycle of a proposal whose prop_track row passes the filters: an id above 1000, a
     * submit date after the cutoff in the query, and an edit number that is not negative. Null
     * comes back when no row matches, when cycle is SQL NULL, or on SQLException; only a missing
     * connection raises IOException.
     */
    @Override
    public synchronized Integer lookupCycleNumberFromDB(Integer iPropID) throws IOException {
        try {

            if (!ensureAssistDB()) {
                logger.log(Level.WARNING, "Couldn''t get a database connection while getting Su_Status for {0}", String.valueOf(iPropID));
                throw new IOException("Couldn't get a database connection while getting Su_Status for " + iPropID);
            }

            String lQuery = "select cycle from "
                    + PROP_TRACK_TABLE
                    + " with (READUNCOMMITTED) where prop_id = ? "
                    + "and prop_id > 1000 "
                    + "and init_submit > '01/01/1980' "
                    + "and belsavel_edit_number > -1 ";
            try (PreparedStatement lStatement = getAssistDbConnection().prepareStatement(lQuery)) {
                lStatement.setInt(1, iPropID);
                lStatement.setQueryTimeout(APTServers.queryTimeout());
                ResultSet lResultSet = lStatement.executeQuery();
                //parse the result
                if (lResultSet.isBeforeFirst() && lResultSet.next()) {
                    int lCycle = lResultSet.getInt(1);
                    if (lResultSet.wasNull()) {
                        return null;
                    }
                    return lCycle;
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException in lookupCycleNumberFromDB({0}) @getList: {1}.{2}",
                    new Object[]{String.valueOf(iPropID), e.getClass().getSimpleName(), e.getMessage()});
            // Clearing the connection makes the next ensureAssistDB reconnect.
            synchronized (fAssistConnectionLock) {
                fAssistConnection = null;
            }
        }

        return null;
    }

    /**
     * Returns the edit number from the same filtered prop_track row, or -1 when no row matches. An
     * SQLException returns null and clears the Assist connection, while a missing connection
     * raises IOException.
     */
    @Override
    public synchronized Integer lookupBelsaVelEditNumberFromDB(Integer iPropID) throws IOException {
        try {
            if (!ensureAssistDB()) {
                logger.log(Level.WARNING, "Couldn''t get a database connection while getting Su_Status for {0}", String.valueOf(iPropID));
                throw new IOException("Couldn't get a database connection while getting Su_Status for " + iPropID);
            }

            String lQuery = "select belsavel_edit_number from "
                    + PROP_TRACK_TABLE
                    + " with (READUNCOMMITTED) where prop_id = ? "
                    + "and prop_id > 1000 "
                    + "and init_submit > '01/01/1980' "
                    + "and belsavel_edit_number > -1 ";
            try (PreparedStatement lStatement = getAssistDbConnection().prepareStatement(lQuery)) {
                lStatement.setInt(1, iPropID);
                lStatement.setQueryTimeout(APTServers.queryTimeout());
                ResultSet lResultSet = lStatement.executeQuery();
                //parse the result
                if (lResultSet.isBeforeFirst() && lResultSet.next()) {
                    if (!lResultSet.wasNull()) {
                        return lResultSet.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException in lookupBelsaVelEditNumberFromDB({0}) @getList: {1}.{2}",
                    new Object[]{String.valueOf(iPropID), e.getClass().getSimpleName(), e.getMessage()});
            //invalidate the connection
            synchronized (fAssistConnectionLock) {
                fAssistConnection = null;
            }
            return null;
        }

        return -1;
    }

    /**
     * Looks up the TAC allocation of a proposal.
     *
     * Array is [TAEexternal, TAEinternal, TAEparallel, TOTAL_USED], where TOTAL_USED is
     * sum(est_orbits) of the proposal minus the charged orbits, or repeated plus calibration
     * orbits if that fails.
     *
     * @param iPropID
     * @return int[]: all TAEs and the calculated total used, or null if nothing was found
     * @throws java.io.IOException
     */
    @Override
    public synchronized int[] lookupTACAllocation(Integer iPropID) throws IOException {
        int[] lResult = null;

        if (ensureAssistDB()) {
            // Here the statement is prepared and run through the connector object rather than the
            // connection field.
            try (PreparedStatement lStatement = fAssistConnector.prepareStatement(
                        "select " + EXTERNAL_ORBITS_FIELD + "," + INTERNAL_ORBITS_FIELD + "," + PARALLEL_ORBITS_FIELD
                                + " from " + PROP_TRACK_TABLE + " with (READUNCOMMITTED) where prop_id = ?"
            )) {
                lStatement.setInt(1, iPropID);
                ResultSet lResultSet = fAssistConnector.getQryInfo(lStatement);
                //parse the result
                if (lResultSet.isBeforeFirst() && lResultSet.next()) {
                    // Slots 0 to 2 hold the external, internal and parallel orbit fields, in that
                    // order.
                    lResult = new int[4];
                    lResult[0] = lResultSet.getInt(1);
                    lResult[1] = lResultSet.getInt(2);
                    lResult[2] = lResultSet.getInt(3);
                    // Example: 20 estimated orbits and 12 charged give 8 in slot 3. If either
                    // query throws, slot 3 becomes repeated plus calibration orbits instead. A
                    // failure in that fallback escapes to the outer catch, and the whole result
                    // becomes null.
                    try {
                        int lTotal = executeIntQuery(iPropID, TOTAL_ORBITS_QUERY, getAssistDbConnection());
                        int lCharged = executeIntQuery(iPropID, CHARGED_ORBITS_QUERY, getAssistDbConnection());
                        lResult[3] = lTotal - lCharged;
                    } catch (SQLException ex) {
                        // Fall back to counting repeated and calibration orbits
                        int lRepeat = executeIntQuery(iPropID, REPEAT_ORBITS_QUERY, getAssistDbConnection());
                        int lCalib = executeIntQuery(iPropID, CALIB_ORBITS_QUERY, getAssistDbConnection());
                        lResult[3] = lRepeat + lCalib;
                    }
                }
                lResultSet.close();
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Caught SQL Exception getting TAC allocation: {0}", e);
                lResult = null;
            }

            // Null when no prop_track row matched or a query failed.
            return lResult;
        } // check db connections
        else {
            logger.log(Level.WARNING, "Couldn''t get a database connection while getting Su_Status for {0}", String.valueOf(iPropID));
            throw new IOException("Couldn't get a database connection while getting Su_Status for " + iPropID);
        }
    }

    /**
     * Maps a proposal to its PC's email. It reads pc_id from prop_track, asks the people client
     * for people holding either PC role, and takes the email attribute of the person element. It
     * returns null when no row matches, when there is no connection, or on any SQL, XML or I/O
     * failure, and those failures also clear the Assist connection.
     */
    @Override
    public synchronized String lookupPCAddress(Integer iProposalID) {
        logger.log(Level.INFO, ">>>>> PC Email requested for: " + iProposalID);
        String lEmail = null;
        try {
            if (ensureAssistDB()) {
                try (PreparedStatement lStatement = fAssistConnection.prepareStatement(sPC_QUERY)) {
                    lStatement.setObject(1, iProposalID);
                    lStatement.setQueryTimeout(APTServers.queryTimeout());
                    ResultSet lResultSet = lStatement.executeQuery();
                    if (lResultSet.isBeforeFirst() && lResultSet.next()) {
                        String lPcId = lResultSet.getString(1);
                        Document lDoc = fProPerClient.getPeopleWithRoles(lPcId,
                                new ProPerClient.Role[]{ProPerClient.Role.JWST_PC, ProPerClient.Role.HST_PC});
                        lEmail = XmlPath.get(lDoc.getRootElement(), new String[]{"person", "@email"});
                    }
                }
            }
        } catch (SQLException | JDOMException | IOException ex) {
            logger.log(Level.SEVERE, null, ex);
            fAssistConnection = null;
        }
        logger.log(Level.INFO, "<<<<< Found: " + lEmail);
        return lEmail;
    }

    /**
     * Builds and configures the PMDB connector on the first call and only asks it for a connection
     * on later calls; ensureSogsDB treats a null result as failure.
     */
    private Connection makeSogsDbConnection() {
        if (fSogsConnector == null) {
            fSogsConnector = new DatabaseConnector();
            fSogsConnector.configureDBConnection(DatabaseConnector.DbPropertySet.PMDB, fProps);
        }
        return fSogsConnector.getConnection(DatabaseConnector.DEFAULT_TIMEOUT);
    }

    /**
     * Same as makeSogsDbConnection, but with the ASSIST property set.
     */
    private Connection makeAssistDbConnection() {
        if (fAssistConnector == null) {
            fAssistConnector = new DatabaseConnector();
            fAssistConnector.configureDBConnection(DatabaseConnector.DbPropertySet.ASSIST, fProps);
        }
        return fAssistConnector.getConnection(DatabaseConnector.DEFAULT_TIMEOUT);
    }

    /**
     * Returns the field as it stands, possibly null. It never reconnects, so callers rely on an
     * earlier ensureAssistDB.
     */
    private Connection getAssistDbConnection() {
        synchronized (fAssistConnectionLock) {
            return fAssistConnection;
        }
    }

    /**
     * Returns the PMDB field as it stands without reconnecting; callers rely on an earlier
     * ensureSogsDB.
     */
    private Connection getSogsDbConnection() {
        synchronized (fSogsConnectionLock) {
            return fSogsConnection;
        }
    }

    /**
     * Returns the same text as toString, so it can also open connections.
     */
    @Override
    public String asString() {
        return this.toString();
    }

    /**
     * Building the text calls both ensure methods, so it may open or reopen connections as a side
     * effect; unlike the lookups, it is not synchronized on the instance.
     */
    @Override
    public String toString() {
        return "Status Server (Connections: " + "Assist["
                + (ensureAssistDB() ? "Successful" : "Failed") + ", " + fAssistConnector + "], " + "PMDB["
                + (ensureSogsDB() ? "Successful" : "Failed") + ", "
                + fSogsConnector + "]";
    }
}
