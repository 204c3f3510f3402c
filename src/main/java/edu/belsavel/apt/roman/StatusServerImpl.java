/*
 * Answers the Roman status lookups by querying the RPS database through the inherited DBClient
 * connection. Visit and segment statuses come from IDs that begin with the five-digit, zero-padded
 * program number. The program track combines one program_track row with a separate sum of approved
 * repeat durations, and assigned orientations come from region_target_assigned_angle. On failure
 * each lookup logs the error, closes the connection and returns an empty map, a null track or a
 * null list instead of throwing. Only lookupProgramTrack is synchronized.
 */
package edu.belsavel.apt.roman;

import edu.belsavel.apt.APTServers;
import edu.belsavel.apt.DBClient;
import edu.belsavel.hst.database.DatabaseConnector;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatusServerImpl extends DBClient implements StatusServer {

    /**
     * The logger is named after the interface, not this class, so its level is configured under
     * the StatusServer name.
     */
    private static final Logger logger = Logger.getLogger(StatusServer.class.getName());
    /**
     * DB column names.
     */
    private static final String ANGLE = "angle";
    private static final String STABLE_PASS_ID = "stable_pass_id";
    private static final String INITIAL_EXECUTION_PLAN = "initial_execution_plan";
    private static final String INITIAL_PASS = "initial_pass";
    // table names
    private static final String REGION_TARGET_ASSIGNED_ANGLE = "region_target_assigned_angle";

    /**
     * Built once from the same constants that the result reader uses for column lookups, so the
     * selected names and the read names cannot drift apart.
     */
    private static final String ALL_ASSIGNED_ORIENT_QUERY = """
            select %s, %s, %s, %s from %s
            where program=?
            """.formatted(
                STABLE_PASS_ID, INITIAL_EXECUTION_PLAN, INITIAL_PASS, ANGLE, REGION_TARGET_ASSIGNED_ANGLE);

    public StatusServerImpl() {
        this(null);
    }

    public StatusServerImpl(Properties iProps) {
        super(DatabaseConnector.DbPropertySet.RPS, iProps);
        logger.fine("Starting Roman Status Server: " + iProps);
    }

    @Override
    public Map<String, RomanVisitStatus> lookupVisitStatuses(Integer iPropID) {
        // The message is formatted before logging, so it holds no placeholders; a null iPropID
        // prints as "null".
        logger.log(Level.INFO, "lookupVisitStatuses(%d)".formatted(iPropID));
        Map<String, RomanVisitStatus> lResult = new HashMap<>();
        try {
            // The IOException thrown here is caught within this method, so a missing connection
            // ends in a log entry, a close and an empty map.
            if (getDBConnection() == null) {
                // The doubled apostrophe is MessageFormat escaping, needed because this call
                // passes a parameter; it logs as a single quote.
                logger.log(Level.WARNING, "Couldn''t get a database connection while getting Segment Status for {0}", iPropID);
                throw new IOException("Couldn't get a database connection while getting Segment Status");
            }

            // The READUNCOMMITTED table hint lets the read go ahead without waiting on locks, so
            // it may see rows that are not yet committed.
            String lQuery = "select visit_id, visit_status from visit_track with (READUNCOMMITTED) where visit_id like ?";

            PreparedStatement lStatement = getDBConnection().prepareStatement(lQuery);
            // Visit IDs start with the zero-padded program number
            lStatement.setString(1, String.format("%05d%%", iPropID));
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lResultSet = lStatement.executeQuery();
            while (lResultSet.next()) {
                String visit_id = lResultSet.getString(1);
                RomanVisitStatus visit_status = RomanVisitStatus.lookup(lResultSet.getString(2));
                // If two rows share an ID, the later row read overwrites the earlier one in the
                // map.
                lResult.put(visit_id, visit_status);
            }
            lResultSet.close();
            lStatement.close();
        } catch (SQLException | IOException e) {
            logger.log(Level.SEVERE, "Exception in lookupVisitStatuses(" + iPropID + ")", e);
            closeDBConnection();
        }
        return lResult;
    }

    /**
     * Follows the same flow as lookupVisitStatuses, but reads segment_track and maps through
     * RomanSegmentStatus.
     */
    @Override
    public Map<String, RomanSegmentStatus> lookupSegmentStatuses(Integer iPropID) {
        logger.log(Level.INFO, "lookupSegmentStatuses(%d)".formatted(iPropID));
        Map<String, RomanSegmentStatus> lResult = new HashMap<>();
        try {
            if (getDBConnection() == null) {
                logger.log(Level.WARNING, "Couldn''t get a database connection while getting Segment Status for {0}", iPropID);
                throw new IOException("Couldn't get a database connection while getting Segment Status");
            }

            String lQuery = "select segment_id, segment_status from segment_track with (READUNCOMMITTED) where segment_id like ?";

            PreparedStatement lStatement = getDBConnection().prepareStatement(lQuery);
            // Segment IDs start with the zero-padded program number
            lStatement.setString(1, String.format("%05d%%", iPropID));
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lResultSet = lStatement.executeQuery();
            while (lResultSet.next()) {
                String segment_id = lResultSet.getString(1);
                RomanSegmentStatus segment_status = RomanSegmentStatus.lookup(lResultSet.getString(2));
                lResult.put(segment_id, segment_status);
            }
            lResultSet.close();
            lStatement.close();
        } catch (SQLException | IOException e) {
            logger.log(Level.SEVERE, "Exception in lookupSegmentStatuses(" + iPropID + ")", e);
            closeDBConnection();
        }
        return lResult;
    }

    /**
     * Synchronized, so concurrent track lookups on one instance run one at a time, while the
     * status lookups are not serialized.
     */
    @Override
    public synchronized RomanProgramTrack lookupProgramTrack(Integer iPropID) throws IOException {
        logger.log(Level.INFO, "lookupProgramTrack(%d)".formatted(iPropID));
        // Stays null when no program_track row matches or when a query fails.
        RomanProgramTrack lProgramTrack = null;

        try {
            if (getDBConnection() == null) {
                logger.log(Level.WARNING, "Couldn''t get a database connection while looking up program_track for {0}", String.valueOf(iPropID));
                throw new IOException("Couldn't get a database connection while looking up program_track for " + iPropID);
            }

            String lQuery = """
                            select observing_cycle, belsavel_edit_number, external_allocation, internal_allocation, parallel_allocation
                            from program_track
                            with (READUNCOMMITTED)
                            where program = ?
                            """;

            PreparedStatement lStatement = getDBConnection().prepareStatement(lQuery);

            // Set the single parameter
            lStatement.setInt(1, iPropID);

            // Query and create a program track for the result
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lResultSet = lStatement.executeQuery();
            // There should only be one valid program_track
            if (lResultSet.isBeforeFirst() && lResultSet.next()) {
                // The repeat sum runs as a second query while this result set is still open. Its
                // SQLException lands in the catch below with the track still null. A NULL
                // allocation column makes the constructor throw NullPointerException, which
                // propagates to the caller.
                lProgramTrack = new RomanProgramTrack(
                    lResultSet.getInt("observing_cycle"),
                    lResultSet.getInt("belsavel_edit_number"),
                    lResultSet.getBigDecimal("external_allocation"),
                    lResultSet.getBigDecimal("internal_allocation"),
                    lResultSet.getBigDecimal("parallel_allocation"),
                    lookupRepeatAllocation(iPropID));
            }
            lResultSet.close();
            lStatement.close();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException in lookupProgramTrack", e);
            closeDBConnection();
        }
        return lProgramTrack;
    }

    /**
     * Throws SQLException to the caller rather than handling it. SUM over no matching rows yields
     * one row holding NULL, which the Optional turns into zero; approved durations of 2.5 and 1.5
     * give 4.0.
     */
    private BigDecimal lookupRepeatAllocation(int iPropID) throws SQLException {
        logger.log(Level.INFO, "lookupRepeatAllocation(%d)".formatted(iPropID));
        BigDecimal lRepeatAllocation = null;
        String lQuery = """
                        select sum(repeat_duration) from failed_visits
                        with (READUNCOMMITTED)
                        where repeat_program = ? and ropr_decision = 'APPROVED'
                        """;
        // Closing the statement through try-with-resources also closes its current result set
        // under JDBC.
        try (PreparedStatement lRepeatQuery = getDBConnection().prepareStatement(lQuery)) {

            lRepeatQuery.setInt(1, iPropID);
            lRepeatQuery.setQueryTimeout(APTServers.queryTimeout());

            ResultSet lResultSet = lRepeatQuery.executeQuery();
            // The sum is null if there are no matches
            if (lResultSet.isBeforeFirst() && lResultSet.next()) {
                lRepeatAllocation = lResultSet.getBigDecimal(1);
            }
        }
        return Optional.ofNullable(lRepeatAllocation).orElse(BigDecimal.ZERO);
    }

    @Override
    public List<RegionAssignedOrient> lookupAllRegionAssignedOrients(int iProgramId) {
        logger.log(Level.INFO, "lookupAllRegionAssignedOrients(%d)".formatted(iProgramId));
        ArrayList<RegionAssignedOrient> lResults = new ArrayList<>();
        // Unlike the other lookups, the connection itself is a try resource here, so it is closed
        // after every call, whether or not the call succeeds.
        try (Connection lConnection = getDBConnection();
             PreparedStatement lStatement = lConnection.prepareStatement(ALL_ASSIGNED_ORIENT_QUERY)) {

            lStatement.setInt(1, iProgramId);
            ResultSet lResult = lStatement.executeQuery();
            while (lResult.next()) {
                // program comes from the argument because the query does not select it.
                lResults.add(new RegionAssignedOrient(
                    iProgramId,
                    lResult.getString(STABLE_PASS_ID),
                    lResult.getInt(INITIAL_EXECUTION_PLAN),
                    lResult.getInt(INITIAL_PASS),
                    lResult.getDouble(ANGLE)));
            }
            return lResults;
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "Error looking up %s rows for program %d".formatted(REGION_TARGET_ASSIGNED_ANGLE, iProgramId), ex);
            // Returns null on error but an empty list when there are no rows, so callers can tell
            // the two cases apart.
            return null;
        }
    }
}
