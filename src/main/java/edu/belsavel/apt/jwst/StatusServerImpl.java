/*
 * Reads JWST program and visit state from the PPS database through the connection inherited from
 * DBClient, and reads names and e-mail addresses of people from a ProPer client. Each lookup runs
 * one or more parameterised SQL queries with the shared APTServers query timeout. The rows are
 * folded into maps keyed by visit id, lists, or small value objects. Several lookups first reject
 * a missing connection with IOException. On failure most lookups log, close the shared connection,
 * and return what they gathered so far, a sentinel such as -1, or null. Many public methods are
 * synchronized on this object, so they take turns on the single connection, but the delegating
 * wrappers are not.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.APTServers;
import edu.belsavel.apt.DBClient;
import edu.belsavel.hst.database.DatabaseConnector;
import edu.belsavel.interfaces.proper.ProPerClient;
import edu.belsavel.utilities.XmlPath;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jwstdates.JwstDateUtil;

import org.jdom2.Document;
import org.jdom2.JDOMException;

/**
 * Implements StatusServer on top of DBClient using the PPS database property set. Every query
 * borrows the connection from getDBConnection() rather than holding its own.
 */
public class StatusServerImpl extends DBClient implements StatusServer {

    /**
     * The logger is registered under the StatusServer interface name, so records from this class
     * appear under that name.
     */
    private static final Logger logger = Logger.getLogger(StatusServer.class.getName());
    /**
     * Set once in the constructor. lookupNameForUniqueID and lookupPCAddress read it to turn ids
     * into names or e-mail addresses.
     */
    private ProPerClient fProPerClient = null;

    /**
     * Passes a null Properties object both to DBClient and to the ProPer client, so both fall back
     * on whatever their own defaults are.
     */
    public StatusServerImpl() {
        this(null);
    }

    /**
     * The same Properties object configures the PPS database connection in the superclass and the
     * ProPer client created next.
     */
    public StatusServerImpl(Properties iProps) {
        super(DatabaseConnector.DbPropertySet.PPS, iProps);
        // Get a pro-per client, as well.
        fProPerClient = new ProPerClient(iProps);
        logger.fine("Starting JWST Status Server: " + iProps);
    }

    /**
     * Loads the status of every visit in the program and then picks one. If the visit has no row,
     * or the query failed and left the map empty, the result is UNKNOWN. The method is
     * synchronized, but the loader it calls is not.
     */
    @Deprecated
    @Override
    public synchronized JwstVisitStatus lookupVisitStatus(Integer iPropID, String iVisitID) throws IOException {
        return lookupVisitStatuses(iPropID).getOrDefault(iVisitID, JwstVisitStatus.UNKNOWN);
    }

    /**
     * Returns one row per tracked visit of a program, with the status stored as text. The
     * READUNCOMMITTED table hint lets the read proceed without waiting on writers, at the cost of
     * possibly seeing uncommitted rows.
     */
    private static final String sVisitStatusQuery = "select visit_id, visit_status "
            + "from visit_track with (READUNCOMMITTED) "
            + "where program = ?";

    /**
     * Counts, per visit, the exposures with pointing type SCIENCE in visit file sequence 1. Visits
     * with no such exposure produce no row at all, which the caller treats as a count of 0.
     */
    private static final String sVisitStructureQuery = "select v.visit_id, "
            + "count(e.pointing_type) "
            + "from visit_track v with (READUNCOMMITTED) join exposures e on v.visit_id = e.visit_id "
            + "where v.program = ? "
            + "and e.pointing_type = 'SCIENCE' "
            + "and e.visit_file_sequence = 1 "
            + "group by v.visit_id, e.pointing_type";

    /**
     * Returns the OSS version and the APT PRD name per visit, taken from the visit table rather
     * than visit_track.
     */
    private static final String sVisitOssPrdVersionsQuery = "select visit_id, oss_version, apt_prd_name "
            + "from visit with (READUNCOMMITTED) "
            + "where program = ?";

    private static final String sLinkIdQuery = "select link_id from link where program = ?";

    /**
     * Lists the visits of a program that hold a scheduling reservation. The reservation-aware
     * status lookup uses it to relabel FLIGHT_READY visits.
     */
    private static final String sVisitReservationQuery = "select visit_id from scheduling_reservation where program = ?";

    @Deprecated
    @Override
    public Map<String, JwstVisitStatus> lookupVisitStatuses(Integer iPropID) throws IOException {
        Map<String, JwstVisitStatus> lResult = new HashMap<>();
        try {
            PreparedStatement lStatement;
            if (getDBConnection() == null) {
                logger.log(Level.WARNING, "Couldn't get a database connection while getting Visit Status for {0}", String.valueOf(iPropID));
                throw new IOException("Couldn't get a database connection while getting Visit Status");
            }
            lStatement = getDBConnection().prepareStatement(sVisitStatusQuery);
            // setInt unboxes the Integer, so a null proposal id throws NullPointerException before
            // any query runs.
            lStatement.setInt(1, iPropID);
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            // Putting the existing statement in the resource list closes it together with its
            // result set, whether the loop ends normally or throws.
            try (lStatement; ResultSet lResultSet = lStatement.executeQuery()) {
                while (lResultSet.next()) {
                    final String visit_id = lResultSet.getString(1);
                    // valueOf throws IllegalArgumentException for a status string with no matching
                    // constant, and NullPointerException for a null one. Neither is caught here,
                    // but the statement and its rows are closed.
                    final JwstVisitStatus visit_status = JwstVisitStatus.valueOf(lResultSet.getString(2));
                    lResult.put(visit_id, visit_status);
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException in lookupVisitStatus({0})", String.valueOf(iPropID));
            this.closeDBConnection();
        }
        return lResult;
    }

    /**
     * Returns status and structure for every visit without applying the reservation relabelling.
     */
    @Override
    public Map<String, JwstVisitStatusAndStructure> lookupVisitStatusAndStructures(Integer iPropID) throws IOException {
        return lookupVisitStatusAndStructures(iPropID, false);
    }

    /**
     * Same as the plain variant, except that reserved FLIGHT_READY visits come back with status
     * RESERVED.
     */
    @Override
    public Map<String, JwstVisitStatusAndStructure> lookupVisitStatusReservationAndStructures(Integer iPropID) throws IOException {
        return lookupVisitStatusAndStructures(iPropID, true);
    }

    /**
     * Runs up to four queries in a fixed order and keeps one map per column, keyed by visit id.
     * Statuses stay raw strings, so no enum conversion can fail here. The reservation pass must
     * come after the status pass because it reads and rewrites the statuses map. Only visits
     * present in visit_track reach the result.
     */
    private Map<String, JwstVisitStatusAndStructure> lookupVisitStatusAndStructures(Integer iPropID, boolean iCheckReservation) throws IOException {
        Map<String, String> statuses = new HashMap<>();
        Map<String, Integer> numPointings = new HashMap<>();
        Map<String, String> ossVersions = new HashMap<>();
        Map<String, String> prdVersions = new HashMap<>();

        try {
            PreparedStatement lStatement;
            if (getDBConnection() == null) {
                logger.log(Level.WARNING, "Couldn't get a database connection while getting Visit Status for {0}", String.valueOf(iPropID));
                throw new IOException("Couldn't get a database connection while getting Visit Status");
            }
            lStatement = getDBConnection().prepareStatement(sVisitStatusQuery);
            lStatement.setInt(1, iPropID);
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            try (final ResultSet lResultSet = lStatement.executeQuery()) {
                while (lResultSet.next()) {
                    final String visit_id = lResultSet.getString(1);
                    statuses.put(visit_id, lResultSet.getString(2));
                }
            }
            // The statement is closed explicitly because the same variable is reassigned to the
            // next query's statement.
            lStatement.close();

            lStatement = getDBConnection().prepareStatement(sVisitStructureQuery);
            lStatement.setInt(1, iPropID);
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            try (final ResultSet lResultSet = lStatement.executeQuery()) {
                while (lResultSet.next()) {
                    final String visit_id = lResultSet.getString(1);
                    // getInt returns 0 for a SQL NULL count. A visit missing from this map is also
                    // given 0 later.
                    numPointings.put(visit_id, lResultSet.getInt(2));
                }
            }
            lStatement.close();

            lStatement = getDBConnection().prepareStatement(sVisitOssPrdVersionsQuery);
            lStatement.setInt(1, iPropID);
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            try (final ResultSet lResultSet = lStatement.executeQuery()) {
                while (lResultSet.next()) {
                    final String visit_id = lResultSet.getString(1);
                    ossVersions.put(visit_id, lResultSet.getString(2));
                    prdVersions.put(visit_id, lResultSet.getString(3));
                }
            }
            lStatement.close();

            // Example: visit V is FLIGHT_READY and has a reservation row, so it becomes RESERVED.
            // A reserved visit with any other status keeps it. A reserved visit absent from
            // visit_track gets null from statuses.get, fails the equals test, and is not added.
            if (iCheckReservation) {
                lStatement = getDBConnection().prepareStatement(sVisitReservationQuery);
                lStatement.setInt(1, iPropID);
                lStatement.setQueryTimeout(APTServers.queryTimeout());
                try (final ResultSet lResultSet = lStatement.executeQuery()) {
                    while (lResultSet.next()) {
                        final String visit_id = lResultSet.getString(1);
                        final String visit_status = statuses.get(visit_id);
                        if (JwstVisitStatus.FLIGHT_READY.name().equals(visit_status)) {
                            statuses.put(visit_id, JwstVisitStatus.RESERVED.name());
                        }
                    }
                }
                lStatement.close();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException in lookupVisitStatus({0})", String.valueOf(iPropID));
            this.closeDBConnection();
        }

        final Map<String, JwstVisitStatusAndStructure> lResult = new HashMap<>();
        // Builds one value object per status entry. The pointing count defaults to 0, and versions
        // are null when the version query had no row. Example: visit A has 3 qualifying SCIENCE
        // exposures, giving 3; visit B has none, giving 0.
        statuses.forEach((v, s) -> lResult.put(v, new JwstVisitStatusAndStructure(s, numPointings.getOrDefault(v, 0), ossVersions.get(v), prdVersions.get(v))));

        return lResult;
    }

    @Deprecated
    @Override
    public Map<String, JwstVisitStatus> lookupVisitStatuses(Integer iPropID, ArrayList<String> iVisits) throws IOException {
        Map<String, JwstVisitStatus> lResult = new HashMap<>();
        final Map<String, JwstVisitStatus> lAllVisitStatus = this.lookupVisitStatuses(iPropID);
        for (String lVisitID : iVisits) {
            lResult.put(lVisitID, lAllVisitStatus.getOrDefault(lVisitID, JwstVisitStatus.UNKNOWN));
        }
        return lResult;
    }

    /**
     * Looks up the Link IDs for a Proposal
     */
    @Override
    public synchronized List<String> lookupLinkIds(Integer propID) {
        logger.log(Level.INFO, "lookupLinkIds({0})", propID);
        List<String> lResult = new ArrayList<>();
        try {
            PreparedStatement lStatement;
            if (getDBConnection() == null) {
                logger.log(Level.WARNING, "Couldn't get a database connection while getting Link IDs for {0}", String.valueOf(propID));
                throw new IOException("Couldn't get a database connection while getting Link IDs");
            }
            lStatement = getDBConnection().prepareStatement(sLinkIdQuery);
            lStatement.setInt(1, propID);
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            // The result set and statement are closed only on the normal path.
            ResultSet lResultSet = lStatement.executeQuery();
            while (lResultSet.next()) {
                final String link_id = lResultSet.getString(1);
                lResult.add(link_id);
            }
            lResultSet.close();
            lStatement.close();
        } catch (SQLException | IOException e) {
            logger.log(Level.SEVERE, "SQLException in lookupLinkIds({0})", String.valueOf(propID));
            this.closeDBConnection();
        }
        logger.log(Level.INFO, "lookupLinkIds found: {0}", lResult);
        return lResult;
    }

    /**
     * CONVERT style 126 renders the scheduled start as ISO 8601 text, which JwstDateUtil.parse
     * reads later. Only the FLIGHT baseline row is considered, and the V3 position angle comes
     * with it.
     */
    private final static String sVisitScheduledTimeQuery
            = "select CONVERT(char(30), scheduled_start_time, 126), "
            + "v3_position_angle_at_target\n"
            + "from baseline_visits_view\n"
            + "with (READUNCOMMITTED)\n"
            + "where program = ? and visit_id = ?\n"
            + "and baseline = 'FLIGHT'\n";

    /**
     * Same key and baseline as the scheduled query, but it reads the actual executed start from
     * visit_execution.
     */
    private final static String sVisitExecutedTimeQuery
            = "select CONVERT(char(30), executed_start_time, 126)\n"
            + "from visit_execution\n"
            + "with (READUNCOMMITTED)\n"
            + "where program = ? and visit_id = ?\n"
            + "and baseline = 'FLIGHT'\n";

    @Override
    public synchronized VisitExecution lookupVisitExecution(Integer iPropID, String iVisitID) throws IOException {
        PreparedStatement lStatement;
        VisitExecution lResult = new VisitExecution(null, 0.0);
        try {
            if (getDBConnection() == null) {
                logger.log(Level.WARNING, "Couldn't get a database connection while getting Visit Status for {0} {1}", new Object[]{String.valueOf(iPropID), iVisitID});
                throw new IOException("Couldn't get a database connection while getting Visit Status");
            }
            lStatement = getDBConnection().prepareStatement(sVisitScheduledTimeQuery);
            lStatement.setInt(1, iPropID);
            lStatement.setString(2, iVisitID);
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            try (final ResultSet lSchedResultSet = lStatement.executeQuery()) {
                // isBeforeFirst is false for an empty result, which leaves the default value
                // untouched.
                if (lSchedResultSet.isBeforeFirst()) {
                    if (lSchedResultSet.next()) {
                        // Both columns are read before the statement is closed, since closing a
                        // JDBC statement also closes the result set it produced.
                        String lSchedDate = lSchedResultSet.getString(1);
                        double lV3PA = lSchedResultSet.getDouble(2);
                        lStatement.close();
                        lStatement = getDBConnection().prepareStatement(sVisitExecutedTimeQuery);
                        lStatement.setInt(1, iPropID);
                        lStatement.setString(2, iVisitID);
                        lStatement.setQueryTimeout(APTServers.queryTimeout());
                        try (final ResultSet lExecResultSet = lStatement.executeQuery()) {
                            if (lExecResultSet.isBeforeFirst()) {
                                if (lExecResultSet.next()) {
                                    String lExecDate = lExecResultSet.getString(1);
                                    // A row whose executed start is NULL does not erase the
                                    // scheduled start. Example: scheduled text S and executed null
                                    // gives S; executed text E gives E.
                                    lSchedDate = lExecDate != null ? lExecDate : lSchedDate;
                                }
                            }
                        }
                        // Only the date can be replaced here. The angle always comes from the
                        // scheduled query, and getDouble yields 0.0 if it is NULL.
                        if (lSchedDate != null) {
                            lResult = new VisitExecution(JwstDateUtil.parse(lSchedDate, false).toDate(), lV3PA);
                        }
                    }
                }
            }
            // Closes whichever statement the variable now holds: the second one if the executed
            // query ran, otherwise the first. Closing an already closed JDBC statement has no
            // effect.
            lStatement.close();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException in lookupVisitExecution({0}, {1})", new Object[]{String.valueOf(iPropID), iVisitID});
            this.closeDBConnection();
            lResult = null;
        }
        return lResult;
    }

    @Override
    public Map<String, VisitExecution> lookupVisitExecutions(Integer iPropID, ArrayList<String> iVisits) throws IOException {
        Map<String, VisitExecution> lResult = new HashMap<>();
        for (String lVisitID : iVisits) {
            lResult.put(lVisitID, this.lookupVisitExecution(iPropID, lVisitID));
        }
        return lResult;
    }

    @Deprecated
    @Override
    public synchronized int lookupCycleNumber(Integer iPropID) throws IOException {
        int result = -1;
        try {
            PreparedStatement lStatement;
            if (getDBConnection() == null) {
                logger.log(Level.WARNING, "Couldn't get a database connection while getting Cycle Number for {0}", String.valueOf(iPropID));
                throw new IOException("Couldn't get a database connection while getting Cycle Number for " + iPropID);
            }
            String lQuery = "select observing_cycle from program_track with (READUNCOMMITTED) where program = ?";
            lStatement = getDBConnection().prepareStatement(lQuery);
            lStatement.setInt(1, iPropID);
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lResultSet = lStatement.executeQuery();
            if (lResultSet.isBeforeFirst()) {
                if (lResultSet.next()) {
                    result = lResultSet.getInt(1);
                }
            }
            lResultSet.close();
            lStatement.close();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException in lookupCycleNumber({0})", String.valueOf(iPropID));
            this.closeDBConnection();
        }
        return result;
    }

    @Override
    public synchronized int lookupBelsaVelEditNumber(Integer iPropID) throws IOException {
        int result = -1;
        try {
            PreparedStatement lStatement;
            if (getDBConnection() == null) {
                logger.log(Level.WARNING, "Couldn't get a database connection while getting BelsaVel Edit Number for {0}", String.valueOf(iPropID));
                throw new IOException("Couldn't get a database connection while getting BelsaVel Edit Number for " + iPropID);
            }
            String lQuery = "select belsavel_edit_number from program_track with (READUNCOMMITTED) where program = ?";
            lStatement = getDBConnection().prepareStatement(lQuery);
            lStatement.setInt(1, iPropID);
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lResultSet = lStatement.executeQuery();
            if (lResultSet.isBeforeFirst()) {
                if (lResultSet.next()) {
                    result = lResultSet.getInt(1);
                }
            }
            lResultSet.close();
            lStatement.close();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException in lookupBelsaVelEditNumber({0})", String.valueOf(iPropID));
            this.closeDBConnection();
        }
        return result;
    }

    @Override
    public synchronized ArrayList<ArrayList<String>> lookupLimitedAccessPermissions(Integer iPropID) {
        try {
            ArrayList<ArrayList<String>> result = new ArrayList<>();
            PreparedStatement lStatement;
            String lQuery = "select entity, parameter, value from limited_access_permission with (READUNCOMMITTED) where program = ?";
            lStatement = getDBConnection().prepareStatement(lQuery);
            lStatement.setInt(1, iPropID);
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lResultSet = lStatement.executeQuery();
            if (lResultSet.isBeforeFirst()) {
                while (lResultSet.next()) {
                    ArrayList<String> thisResult = new ArrayList<>();
                    thisResult.add(lResultSet.getString(1));
                    thisResult.add(lResultSet.getString(2));
                    thisResult.add(lResultSet.getString(3));
                    result.add(thisResult);
                }
            }
            lResultSet.close();
            lStatement.close();
            return result;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException in lookupLimitedAccessPermission({0})", String.valueOf(iPropID));
            this.closeDBConnection();
        }
        return null;
    }

    /**
     * The six columns map by position onto the first six JwstProgramTrack arguments: cycle, edit
     * number and target allocation as ints, and the three allocations as BigDecimal.
     */
    private static final String sProgramTrackQuery
            = "select observing_cycle, belsavel_edit_number, target_allocation,\n"
            + "       external_allocation, internal_allocation, parallel_allocation\n"
            + "from program_track\n"
            + "with (READUNCOMMITTED)\n"
            + "where program = ?\n";

    /**
     * SUM over no matching rows yields SQL NULL, and lookupRepeatAllocation turns that into zero.
     */
    private static final String sRepeatAllocationQuery = "select sum(repeat_duration) from failed_visit with (READUNCOMMITTED) where repeat_program = ? and wopr_decision = 'APPROVED'";

    @Override
    public synchronized JwstProgramTrack lookupProgramTrack(Integer iPropID) throws IOException {
        logger.log(Level.INFO, "lookupProgramTrack({0})", iPropID);
        JwstProgramTrack programTrack = null;
        try {
            PreparedStatement lStatement;

            if (getDBConnection() == null) {
                logger.log(Level.WARNING, "Couldn't get a database connection while looking up program_track for {0}", String.valueOf(iPropID));
                throw new IOException("Couldn't get a database connection while looking up program_track for " + iPropID);
            }

            lStatement = getDBConnection().prepareStatement(sProgramTrackQuery);
            lStatement.setInt(1, iPropID);
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lResultSet = lStatement.executeQuery();
            if (lResultSet.isBeforeFirst()) {
                if (lResultSet.next()) {
                    programTrack = new JwstProgramTrack(lResultSet.getInt(1),
                            lResultSet.getInt(2),
                            lResultSet.getInt(3),
                            lResultSet.getBigDecimal(4),
                            lResultSet.getBigDecimal(5),
                            lResultSet.getBigDecimal(6),
                            lookupRepeatAllocation(iPropID));
                }
            }
            lResultSet.close();
            lStatement.close();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException in lookupProgramTrack", e);
            this.closeDBConnection();
        }
        return programTrack;
    }

    /**
     * Query Failed Visit Exchange for repeat visits of this proposal that have been approved and compute the sum of
     * their durations.
     */
    private BigDecimal lookupRepeatAllocation(int iPropID) throws SQLException {
        BigDecimal lRepeatAllocation = null;
        try (final PreparedStatement lRepeatQuery = getDBConnection().prepareStatement(sRepeatAllocationQuery)) {
            lRepeatQuery.setInt(1, iPropID);
            lRepeatQuery.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lResultSet = lRepeatQuery.executeQuery();
            if (lResultSet.isBeforeFirst()) {
                if (lResultSet.next()) {
                    lRepeatAllocation = lResultSet.getBigDecimal(1);
                }
            }
        }

        return Optional.ofNullable(lRepeatAllocation).orElse(BigDecimal.ZERO);
    }

    /**
     * Reads the eight duration columns of one visit's overheads as ints, with NULL read as 0. Only
     * the first row is used. Any exception, not only SQL errors, yields null and closes the
     * connection. In this comma join the READUNCOMMITTED hint follows visit_overheads and applies
     * only to that table.
     */
    private JwstVisitOverheads lookupVisitOverheads(String iVisitID) {
        JwstVisitOverheads result = null;
        try {
            String lQuery = "select science_duration, overhead_duration, slew_duration, scheduling_duration,"
                    + " charged_duration, initial_overhead_duration, realtime_handoff_duration, direct_scheduling_overhead_duration"
                    + " from visit, visit_overheads with (READUNCOMMITTED) "
                    + "where visit.visit_id = ?"
                    + " and visit.visit_id = visit_overheads.visit_id";
            PreparedStatement lStatement = getDBConnection().prepareStatement(lQuery);
            lStatement.setString(1, iVisitID);
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lResultSet = lStatement.executeQuery();
            logger.log(Level.INFO, "ResultSet: {0}", lResultSet.toString());
            if (lResultSet.isBeforeFirst()) {
                if (lResultSet.next()) {
                    result = new JwstVisitOverheads(lResultSet.getInt(1),
                            lResultSet.getInt(2),
                            lResultSet.getInt(3),
                            lResultSet.getInt(4),
                            lResultSet.getInt(5),
                            lResultSet.getInt(6),
                            lResultSet.getInt(7),
                            lResultSet.getInt(8));
                }
            }
            lResultSet.close();
            lStatement.close();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "SQLException in lookupVisitOverheads({0})", iVisitID);
            this.closeDBConnection();
        }
        return result;
    }

    @Override
    public synchronized Map<String, JwstVisitOverheads> lookupOverheadsForVisits(ArrayList<String> iVisits) {
        logger.log(Level.INFO, "lookupOverheadsForVisits: {0}", iVisits);
        Map<String, JwstVisitOverheads> lOverheads = new HashMap<>();
        JwstVisitOverheads lOverhead;
        for (String lVisitID : iVisits) {
            lOverhead = this.lookupVisitOverheads(lVisitID);
            lOverheads.put(lVisitID, lOverhead);
        }
        logger.log(Level.INFO, "Overheads: {0}", lOverheads);
        return lOverheads;
    }

    /**
     * Looks up GTO time sources: select investigator, benefactor from gto_allocation where investigator = ?
     */
    @Override
    public synchronized Collection<GtoTimeSource> lookupGtoTimeSources(Integer iUniqueID) {
        logger.log(Level.INFO, "lookupGtoTimeSources: {0}", iUniqueID);
        final Collection<GtoTimeSource> lGtoTimeSources = new HashSet<>();
        try {
            String lQuery = "select investigator, benefactor from gto_allocation with (READUNCOMMITTED) where investigator = ?";
            final PreparedStatement lStatement = getDBConnection().prepareStatement(lQuery);
            lStatement.setInt(1, iUniqueID);
            lStatement.setQueryTimeout(APTServers.queryTimeout());

            final ResultSet lResultSet = lStatement.executeQuery();
            if (lResultSet.isBeforeFirst()) {
                while (lResultSet.next()) {

                    int lBenefactorID = lResultSet.getInt(2);
                    // A benefactor of 0, which getInt also returns for NULL, stands for the
                    // investigator's own time. Example: investigator 42 with rows for benefactors
                    // 0 and 57 yields sources for 42 and 57.
                    if (lBenefactorID == 0) {
                        lBenefactorID = iUniqueID;
                    }
                    final String lName = lookupNameForUniqueID(lBenefactorID);
                    lGtoTimeSources.add(new GtoTimeSource(lName, lBenefactorID));

                }
            }
            lResultSet.close();
            lStatement.close();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "SQLException in lookupGtoTimeSources", ex);
            this.closeDBConnection();
        }
        logger.log(Level.INFO, "lookupGtoTimeSources found: {0}", lGtoTimeSources);

        return lGtoTimeSources;
    }

    /**
     * Fetches the person document for the id and joins honorific, first name and last name with
     * single spaces. If any part comes back null, String.format writes the word null in its place.
     * JDOMException and IOException reach the caller's catch-all handler.
     */
    private String lookupNameForUniqueID(int iUniqueID) throws IOException, JDOMException {
        final Document lDoc = fProPerClient.getPeople(String.valueOf(iUniqueID));
        final String lHonorific = XmlPath.get(lDoc.getRootElement(), new String[]{"person", "@honorific"});
        final String lFirstName = XmlPath.get(lDoc.getRootElement(), new String[]{"person", "@firstName"});
        final String lLastName = XmlPath.get(lDoc.getRootElement(), new String[]{"person", "@lastName"});
        return String.format("%s %s %s", lHonorific, lFirstName, lLastName);
    }

    /**
     * Look up MSA Selected Angles: select visit_id, angle from nirspec_msa_selected_angle where program = ?
     */
    @Override
    public synchronized Map<String, Float> lookupMsaSelectedAngles(Integer iPropID) {
        logger.log(Level.INFO, "lookupMsaSelectedAngles: {0}", iPropID);
        final Map<String, Float> lAngles = new HashMap<>();
        try {
            final String lQuery = "select visit_id, angle from nirspec_msa_selected_angle with (READUNCOMMITTED) where program = ?";
            final PreparedStatement lStatement = getDBConnection().prepareStatement(lQuery);
            lStatement.setInt(1, iPropID);
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            final ResultSet lResultSet = lStatement.executeQuery();
            if (lResultSet.isBeforeFirst()) {
                while (lResultSet.next()) {
                    lAngles.put(lResultSet.getString(1), lResultSet.getFloat(2));
                }
            }
            lResultSet.close();
            lStatement.close();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "SQLException in lookupMsaSelectedAngles", ex);
            this.closeDBConnection();
        }
        logger.log(Level.INFO, "lookupMsaSelectedAngles found: {0}", lAngles);

        return lAngles;
    }

    private static final String sPC_QUERY = "SELECT pc_id FROM program_track with (READUNCOMMITTED) WHERE program = ?";

    @Override
    public synchronized String lookupPCAddress(Integer iProposalID) {
        logger.log(Level.INFO, ">>>>> PC Email requested for: " + iProposalID);
        String lPC = null;
        String lEmail = null;
        try {
            PreparedStatement lStatement;
            lStatement = getDBConnection().prepareStatement(sPC_QUERY);
            lStatement.setObject(1, iProposalID);
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lResultSet = lStatement.executeQuery();
            if (lResultSet.isBeforeFirst()) {
                if (lResultSet.next()) {
                    lPC = lResultSet.getString(1);
                    final Document lDoc = fProPerClient.getPeopleWithRoles(lPC, new ProPerClient.Role[]{ProPerClient.Role.JWST_PC, ProPerClient.Role.HST_PC});
                    lEmail = XmlPath.get(lDoc.getRootElement(), new String[]{"person", "@email"});
                }
            }
            // Closing the statement also closes the result set above.
            lStatement.close();
        } catch (JDOMException | SQLException | IOException ex) {
            logger.log(Level.SEVERE, null, ex);
            this.closeDBConnection();
        }
        logger.log(Level.INFO, "<<<<< Found: " + lEmail);
        return lEmail;
    }

    /**
     * Selects the BASELINE publication with the latest publish_time through a correlated maximum.
     * If two publications share that time, both rows return and the caller keeps whichever comes
     * first.
     */
    private static final String MIRI_GRATING_WHEEL_PLAN_QUERY = "select miri_grating_wheel_plan_name, lrp_name, publish_time\n"
            + "from lrp_publication\n"
            + "with (READUNCOMMITTED)\n"
            + "where lrp_publication.publication_type = 'BASELINE'\n"
            + "and lrp_publication.publish_time = (select max(publish_time) from lrp_publication\n"
            + "                                    where publication_type = 'BASELINE')\n";
    /**
     * Parameter 1 is the plan name and parameter 2 the program. Each row joins a visit's
     * assignment in that plan to its domain direction and to the visit's A positions.
     */
    private static final String MIRI_GRATING_WHEEL_DIRECTION_QUERY = "select visit.visit_id, miri_grating_wheel_domain.direction, visit.miri_grating_wheel_a_positions\n"
            + "from miri_grating_wheel_visit_assignment, miri_grating_wheel_domain, visit\n"
            + "with (READUNCOMMITTED)\n"
            + "where miri_grating_wheel_visit_assignment.visit_id = visit.visit_id\n"
            + "and miri_grating_wheel_visit_assignment.plan_name = miri_grating_wheel_domain.plan_name\n"
            + "and miri_grating_wheel_visit_assignment.domain_index = miri_grating_wheel_domain.domain_index\n"
            + "and miri_grating_wheel_visit_assignment.plan_name = ?\n"
            + "and miri_grating_wheel_visit_assignment.program = ?\n";

    @Override
    public MiriGwPlan lookupMiriGratingWheelPlan() {
        logger.log(Level.INFO, ">>>>> MIRI Grating Wheel Plan Name requested");
        MiriGwPlan lPlan = null;
        try (PreparedStatement lStatement = getDBConnection().prepareStatement(MIRI_GRATING_WHEEL_PLAN_QUERY)) {
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lResultSet = lStatement.executeQuery();
            if (lResultSet.isBeforeFirst()) {
                if (lResultSet.next()) {
                    String lPlanName = lResultSet.getString(1);
                    String lLRPName = lResultSet.getString(2);
                    String lPublishTime = lResultSet.getString(3);
                    lPlan = new MiriGwPlan(lPlanName, lLRPName, lPublishTime);
                }
            }
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
            this.closeDBConnection();
        }
        logger.log(Level.INFO, "<<<<< MIRI Grating Wheel Plan Name Found: " + lPlan);
        return lPlan;
    }

    @Override
    @Deprecated
    public Map<String, String> lookupMiriGratingWheelDirections(Integer iPropID) {
        logger.log(Level.INFO, ">>>>> MIRI Grating Wheel Directions requested for: " + iPropID);
        Map<String, String> lDirections = lookupMiriGratingWheelVisitPlans(iPropID).stream().collect(Collectors.toMap(MiriGwVisitPlan::visitId, MiriGwVisitPlan::direction));
        logger.log(Level.INFO, "<<<<< MIRI Grating Wheel Directions Found: " + lDirections);
        return lDirections;
    }

    @Override
    public List<MiriGwVisitPlan> lookupMiriGratingWheelVisitPlans(Integer iPropID) {
        logger.log(Level.INFO, ">>>>> MIRI Grating Wheel Plan Visits requested for: " + iPropID);
        final List<MiriGwVisitPlan> lVisitPlans = new ArrayList<>();

        final MiriGwPlan lMiriGwPlan = lookupMiriGratingWheelPlan();
        // No published baseline plan, so there are no visit plans to find
        if (lMiriGwPlan == null) {
            logger.log(Level.INFO, "<<<<< MIRI Grating Wheel Plan Visits Found: " + lVisitPlans);
            return lVisitPlans;
        }
        final String lPlanName = lMiriGwPlan.miriGWPlanName();

        try (PreparedStatement lStatement = getDBConnection().prepareStatement(MIRI_GRATING_WHEEL_DIRECTION_QUERY)) {
            lStatement.setString(1, lPlanName);
            lStatement.setInt(2, iPropID);
            lStatement.setQueryTimeout(APTServers.queryTimeout());
            ResultSet lResultSet = lStatement.executeQuery();
            if (lResultSet.isBeforeFirst()) {
                while (lResultSet.next()) {
                    lVisitPlans.add(new MiriGwVisitPlan(lResultSet.getString(1), lResultSet.getString(2), lResultSet.getString(3)));
                }
            }
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
            this.closeDBConnection();
        }
        logger.log(Level.INFO, "<<<<< MIRI Grating Wheel Plan Visits Found: " + lVisitPlans);
        return lVisitPlans;
    }

    @Override
    public String getDbDescription() {

        String lDescription = null;

        try {
            lDescription = getDBConnection().getMetaData().getURL();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        return lDescription;
    }

    @Override
    public String asString() throws IOException {
        return "Status Server (Connection: PPS[" + (getDBConnection() == null ? "Failed" : "Successful") + ", " + super.asString() + "]";

    }

    /**
     * Manual check: builds a server from two PPS properties and prints the latest MIRI grating
     * wheel plan.
     */
    public static void main(String[] args) {

        Properties props = new Properties();
        props.setProperty("apt.db.pps", "pps_apt_reg");
        props.setProperty("apt.db.pps.server", "dbserver.example");

        StatusServerImpl server = new StatusServerImpl(props);

        StatusServer.MiriGwPlan lName = server.lookupMiriGratingWheelPlan();
        System.out.println(lName);

    }
}
