/*
 * Loads the pure parallel slots of one parallel program from the PPS database and pairs each slot
 * with the prime visit it belongs to. The public findPureParallelSlots creates two fresh maps and
 * hands them to findPureParallelSlotsForProgram, which runs one merged SQL query and builds a
 * PureParallelSlot for each row it returns. Rows of the same prime visit share one PrimeVisit kept
 * in the visit map. The same-orientation groups of each prime program are fetched lazily through
 * lookupProgramSameOrientSetsIterative and kept in the second map for the rest of the call. All
 * queries run on the connection supplied by DBClient.getDBConnection.
 */
package edu.belsavel.apt.jwst;

import com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement;

import edu.belsavel.apt.DBClient;
import edu.belsavel.hst.database.DatabaseConnector;
import edu.belsavel.utilities.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
A "prime visit" is an entry in the visit table; a "slot" is a row in the exposures table.
One prime visit may have many parallel slots; slots are grouped by prime visit.
 */

public class PureParallelSlotServerImpl extends DBClient implements PureParallelSlotServer {

  private static final Logger logger = Logger.getLogger(PureParallelSlotServerImpl.class.getName());

  /**
   * Returns each ordered pair of distinct visits in one program that share a link of type
   * SAME_ORIENT. Because vl1 and vl2 read the same table, every pair appears both ways, and a link
   * joining visits A, B and C yields all six ordered pairs. DISTINCT drops repeats when two visits
   * share more than one such link. The single parameter is the program number.
   */
  private static final String DIRECT_SAME_ORIENT_LINKS = """
      SELECT DISTINCT vl1.visit_id as visit1, vl2.visit_id as visit2
      FROM visit_linkspec vl1
      JOIN visit_linkspec vl2 ON vl1.link_id = vl2.link_id AND vl1.program = vl2.program
      JOIN link l ON vl1.link_id = l.link_id
      WHERE vl1.program = ?
        AND l.link_type = 'SAME_ORIENT'
        AND vl1.visit_id != vl2.visit_id
      """;



  /**
   * Takes the parallel program number twice, once for each branch of the UNION ALL. A slot listed
   * in both the attachment and the assignment table gets two rows, with priority 1 and 2;
   * ROW_NUMBER ordered by priority gives rn 1 to the ATTACHED row, so the slot is reported once,
   * as ATTACHED. The WHERE clause keeps only slots whose visit allows parallels, whose slot
   * duration is positive and whose target type is FIXED, so readers of this query need no further
   * science-slot check.
   */
  private static final String MERGED_PARALLEL_SLOTS_FOR_PROGRAM_QUERY = """
    WITH relevant_slots AS (
        -- Get attached slots with status (higher priority)
        SELECT prime_visit_id, pointing_sequence_number, 'ATTACHED' as slot_status, 1 as priority
        FROM pure_parallel_visit_attachment
        WHERE parallel_program = ?

        UNION ALL

        -- Get assigned slots with status (lower priority)
        SELECT prime_visit_id, pointing_sequence_number, 'ASSIGNED' as slot_status, 2 as priority
        FROM pure_parallel_assignment
        WHERE parallel_program = ?
    ),
    prioritized_slots AS (
        -- Select the highest priority status for each slot (ATTACHED over ASSIGNED)
        SELECT prime_visit_id, pointing_sequence_number, slot_status,
               ROW_NUMBER() OVER (PARTITION BY prime_visit_id, pointing_sequence_number ORDER BY priority) as rn
        FROM relevant_slots
    ),
    final_slots AS (
        SELECT prime_visit_id, pointing_sequence_number, slot_status
        FROM prioritized_slots
        WHERE rn = 1
    )
    SELECT
        visit.visit_id, visit.program, visit.observation, visit.visit,
        visit.data_volume, visit.number_of_scas, visit.template,
        visit.scheduling_duration, visit.slew_duration,
        instruments.prime_si, instruments.serial_si, instruments.parallel_si,
        target.target_type,
        fixed_target.ra_computed as ra,
        fixed_target.dec_computed as dec,
        scheduling_reservation.visit_id as reserved,
        visit_track.visit_status,
        exposures.pointing_sequence_number,
        exposures.external_parallel_slot_duration,
        exposures.ideal_x_position,
        exposures.ideal_y_position,
        exposures.dither_point_index,
        exposures.v2, exposures.v3,
        exposures.exposure_spec_order_number,
        exposures.mosaic_tile_order_number,
        exposures.target_order_number,
        exposures.max_data_rate,
        fs.slot_status
    FROM final_slots fs
        INNER JOIN exposures ON fs.prime_visit_id = exposures.visit_id
                            AND fs.pointing_sequence_number = exposures.pointing_sequence_number
        INNER JOIN visit ON visit.visit_id = exposures.visit_id
        INNER JOIN instruments ON instruments.visit_id = exposures.visit_id
        INNER JOIN visit_track ON visit_track.visit_id = exposures.visit_id
        LEFT JOIN target ON target.program = exposures.program
                        AND target.target_id = exposures.target_id
        LEFT JOIN fixed_target ON fixed_target.program = exposures.program
                              AND fixed_target.target_id = exposures.target_id
        LEFT JOIN scheduling_reservation ON scheduling_reservation.visit_id = exposures.visit_id
    WHERE visit.parallels_allowed = 'Y'
        AND exposures.external_parallel_slot_duration > 0
        AND target.target_type = 'FIXED'
    """;

  /**
   * Hands the PPS property set and the given properties to DBClient; main calls this with null
   * properties.
   */
  public PureParallelSlotServerImpl(Properties iProps) {
    super(DatabaseConnector.DbPropertySet.PPS, iProps);
    // The message embeds toString, which in turn includes DBClient's own toString.
    logger.fine("Starting " + this);
  }

  /**
   * Generate a map of same orientation visit sets for a given program.
   */
  public Map<String, Set<String>> lookupProgramSameOrientSetsIterative(int iPrimeProgramId) {
    logger.info("Looking up program same_orient_sets (iterative) for " + iPrimeProgramId);

    // Only the statement is closed by the try-with-resources below; the connection obtained from
    // DBClient stays open.
    Connection lConnection = getDBConnection();

    try {

      try (PreparedStatement lStatement = lConnection.prepareStatement(DIRECT_SAME_ORIENT_LINKS)) {
        lStatement.setInt(1, iPrimeProgramId);

        // queryTime covers only executeQuery, while totalTime, taken after grouping, also covers
        // reading the rows and building the components.
        long startTime = System.currentTimeMillis();
        ResultSet lResults = lStatement.executeQuery();
        long queryTime = System.currentTimeMillis() - startTime;

        if (lResults == null) {
          logger.info("No results for program " + iPrimeProgramId);
          return new HashMap<>();
        }

        int linkCount = 0;
        // Each link row unions its two visits, so groups form transitively: links A-B and B-C put
        // A, B and C into one component even with no direct A-C link.
        UnionFind<String> unionFind = new UnionFind<>();

        while (lResults.next()) {
          // These column labels are the aliases defined in DIRECT_SAME_ORIENT_LINKS.
          String visit1 = lResults.getString("visit1");
          String visit2 = lResults.getString("visit2");
          unionFind.union(visit1, visit2);
          linkCount++;
        }

        // Build result map from connected components
        Map<String, Set<String>> result = unionFind.getConnectedComponents();

        long totalTime = System.currentTimeMillis() - startTime;
        logger.info(String.format("Program %d: processed %d direct links in %dms, total %dms, found %d visit groups",
            iPrimeProgramId, linkCount, queryTime, totalTime, result.size()));

        // Callers read this map by visit id with getOrDefault, so a visit that has no SAME_ORIENT
        // link gets an empty set.
        return result;
      }
    } catch (SQLException e) {
      // The SQLException becomes unchecked. When this method runs inside computeIfAbsent in the
      // slot lookup, the exception passes through that method's SQLException handler and out of
      // the public findPureParallelSlots, and HashMap stores no entry for the program.
      throw new RuntimeException(e);
    }
  }

  /**
   * Runs a query that takes one int parameter and returns a prime visit id in column 1 and a
   * pointing sequence number in column 2, turning each row into a slot name. On SQLException it
   * logs, closes the DB connection and returns the names gathered so far, which may be none.
   */
  private Set<String> associatedParallelSlots(String iQuery, int iParallelProgramID) {

    Set<String> lResult = new HashSet<>();
    Connection lConnection = getDBConnection();

    try (PreparedStatement lStatement = lConnection.prepareStatement(iQuery)) {
      // The query gets 15 seconds before the driver cancels it.
      lStatement.setQueryTimeout(15);
      lStatement.setInt(1, iParallelProgramID);
      try (ResultSet lResultSet = lStatement.executeQuery()) {
        if (lResultSet != null) {
          while (lResultSet.next()) {
            String primeVisitID = lResultSet.getString(1);

            // Slot names zero-pad the pointing sequence number to 4 digits.
            int pointingSequenceNumber = lResultSet.getInt(2);
            // For visit id V and pointing sequence number 7 the name is V_0007; numbers above 9999
            // keep all their digits, so 12345 gives V_12345.
            lResult.add(String.format("%s_%04d", primeVisitID, pointingSequenceNumber));
          }
        }
      }
    } catch (SQLException ex) {
      logger.log(Level.SEVERE, "Error looking up parallel slots", ex);
      closeDBConnection();
    }

    return lResult;
  }

  /**
   * Builds slots from a query run with no parameters bound and gives every slot the caller's
   * iStatus. Rows are kept only when the slot duration is positive and the target type is FIXED;
   * other rows are read and dropped. On SQLException it logs, closes the connection and returns
   * the slots built before the failure.
   */
  private Set<PureParallelSlot> findPureParallelSlots(String iQuery,
                                                      PureParallelSlot.PureParallelSlotStatus iStatus,
                                                      Map<String, PureParallelSlotServer.PrimeVisit> iVisits,
                                                      Map<Integer, Map<String, Set<String>>> iSameOrientSets) {

    Set<PureParallelSlot> lResult = new HashSet<>();
    Connection lConnection = getDBConnection();

    // Cast to SQLServerPreparedStatement to access setResponseBuffering().

    try (SQLServerPreparedStatement lStatement = (SQLServerPreparedStatement) lConnection.prepareStatement(iQuery)) {
      lStatement.setQueryTimeout(90);
      // With the Microsoft SQL Server driver, full buffering reads the whole result into client
      // memory during execution. The cast above throws ClassCastException if the connection comes
      // from another driver.
      lStatement.setResponseBuffering("full");

      try (ResultSet lResultSet = lStatement.executeQuery()) {
        if (lResultSet != null) {
          while (lResultSet.next()) {
            String visit_id = lResultSet.getString("visit_id");
            int program = lResultSet.getInt("program");
            int observation = lResultSet.getInt("observation");
            int visit = lResultSet.getInt("visit");
            float data_volume = lResultSet.getFloat("data_volume");
            int number_of_scas = lResultSet.getInt("number_of_scas");
            String template = lResultSet.getString("template");
            int scheduling_duration = lResultSet.getInt("scheduling_duration");
            int slew_duration = lResultSet.getInt("slew_duration");
            String prime_si = lResultSet.getString("prime_si");
            String serial_si = lResultSet.getString("serial_si");
            String parallel_si = lResultSet.getString("parallel_si");
            String target_type = lResultSet.getString("target_type");
            String target_ra = lResultSet.getString("ra");
            String target_dec = lResultSet.getString("dec");
            // True when the LEFT JOIN found a scheduling_reservation row for this visit.
            boolean reserved = !StringUtils.isNullOrEmpty(lResultSet.getString("reserved"));
            // valueOf throws IllegalArgumentException for a name that is not a JwstVisitStatus
            // constant and NullPointerException for null; neither is caught here.
            StatusServer.JwstVisitStatus status = StatusServer.JwstVisitStatus.valueOf(lResultSet.getString("visit_status"));
            int pointing_sequence_number = lResultSet.getInt("pointing_sequence_number");
            int external_parallel_slot_duration = lResultSet.getInt("external_parallel_slot_duration");
            float idealX = lResultSet.getFloat("ideal_x_position");
            float idealY = lResultSet.getFloat("ideal_y_position");
            float v2 = lResultSet.getFloat("v2");
            float v3 = lResultSet.getFloat("v3");
            int dither_point_index = lResultSet.getInt("dither_point_index");
            int exposure_spec_order_number = lResultSet.getInt("exposure_spec_order_number");
            int mosaic_tile_order_number = lResultSet.getInt("mosaic_tile_order_number");
            int target_order_number = lResultSet.getInt("target_order_number");
            float max_data_rate = lResultSet.getFloat("max_data_rate");

            boolean scienceSlot = external_parallel_slot_duration > 0 && "FIXED".equals(target_type);
            // A reservation changes only FLIGHT_READY to RESERVED; a reserved visit in any other
            // status keeps that status.
            if (reserved && status.equals(StatusServer.JwstVisitStatus.FLIGHT_READY))
              status = StatusServer.JwstVisitStatus.RESERVED;

            if (scienceSlot) {

              // Prime visits are accumulated in iVisits, keyed by visit_id, so that
              // slots of the same prime visit share one PrimeVisit.

              if (!iVisits.containsKey(visit_id)) {  // we don't have it yet; add the prime visit in.
                // A missing or empty coordinate becomes 0, while text that is not a number throws
                // NumberFormatException.
                float ra = StringUtils.isNullOrEmpty(target_ra) ? 0 : Float.parseFloat(target_ra);
                float dec = StringUtils.isNullOrEmpty(target_dec) ? 0 : Float.parseFloat(target_dec);
                // A prime program's same-orient map is queried once per call, the first time one
                // of its visits appears, and later visits of that program reuse it. A visit absent
                // from the map gets an empty immutable set.
                Set<String> lSameOrientedWith = iSameOrientSets.computeIfAbsent(program, (iPrimeProgramId) -> lookupProgramSameOrientSetsIterative(iPrimeProgramId)).getOrDefault(visit_id, Set.of());

                // The PrimeVisit is built from the first row seen for this visit id, so later rows
                // of the same visit do not change its status, coordinates or other fields.
                iVisits.put(visit_id, new PrimeVisit(
                    program, observation, visit, status, data_volume, number_of_scas,
                    scheduling_duration, slew_duration, prime_si, serial_si, parallel_si,
                    ra, dec, lSameOrientedWith));
              }

              // A prime visit may have many slots; each one is added to lResult.

              lResult.add(new PureParallelSlot(iVisits.get(visit_id),
                  pointing_sequence_number, external_parallel_slot_duration, v2, v3, idealX, idealY,
                  iStatus,
                  dither_point_index, exposure_spec_order_number, mosaic_tile_order_number,
                  target_order_number, max_data_rate));
            }
          }
        }
      }
    } catch (SQLException ex) {
      logger.log(Level.SEVERE, "Error looking up parallel slots", ex);
      closeDBConnection();
    }

    return lResult;
  }

  /**
   * Uses the same row mapping as the general overload, but binds the program to both query
   * parameters and takes each slot's status from the query rather than from the caller. It does
   * not recheck the science-slot condition, because the query's WHERE clause already applies it.
   */
  private Set<PureParallelSlot> findPureParallelSlotsForProgram(Integer iParallelProgramID,
                                                                Map<String, PrimeVisit> iVisits,
                                                                Map<Integer, Map<String, Set<String>>> iSameOrientSets) {
    logger.log(Level.INFO, String.format("Pure Parallel Slots requested for program %d using merged query...", iParallelProgramID));

    Set<PureParallelSlot> lResult = new HashSet<>();
    Connection lConnection = getDBConnection();

    try (SQLServerPreparedStatement lStatement = (SQLServerPreparedStatement) lConnection.prepareStatement(MERGED_PARALLEL_SLOTS_FOR_PROGRAM_QUERY)) {
      lStatement.setQueryTimeout(90);
      lStatement.setResponseBuffering("full");
      lStatement.setInt(1, iParallelProgramID);
      lStatement.setInt(2, iParallelProgramID);

      try (ResultSet lResultSet = lStatement.executeQuery()) {
        if (lResultSet != null) {
          while (lResultSet.next()) {
            String visit_id = lResultSet.getString("visit_id");
            int program = lResultSet.getInt("program");
            int observation = lResultSet.getInt("observation");
            int visit = lResultSet.getInt("visit");
            float data_volume = lResultSet.getFloat("data_volume");
            int number_of_scas = lResultSet.getInt("number_of_scas");
            String template = lResultSet.getString("template");
            int scheduling_duration = lResultSet.getInt("scheduling_duration");
            int slew_duration = lResultSet.getInt("slew_duration");
            String prime_si = lResultSet.getString("prime_si");
            String serial_si = lResultSet.getString("serial_si");
            String parallel_si = lResultSet.getString("parallel_si");
            String target_type = lResultSet.getString("target_type");
            String target_ra = lResultSet.getString("ra");
            String target_dec = lResultSet.getString("dec");
            boolean reserved = !StringUtils.isNullOrEmpty(lResultSet.getString("reserved"));
            StatusServer.JwstVisitStatus status = StatusServer.JwstVisitStatus.valueOf(lResultSet.getString("visit_status"));
            int pointing_sequence_number = lResultSet.getInt("pointing_sequence_number");
            int external_parallel_slot_duration = lResultSet.getInt("external_parallel_slot_duration");
            float idealX = lResultSet.getFloat("ideal_x_position");
            float idealY = lResultSet.getFloat("ideal_y_position");
            float v2 = lResultSet.getFloat("v2");
            float v3 = lResultSet.getFloat("v3");
            int dither_point_index = lResultSet.getInt("dither_point_index");
            int exposure_spec_order_number = lResultSet.getInt("exposure_spec_order_number");
            int mosaic_tile_order_number = lResultSet.getInt("mosaic_tile_order_number");
            int target_order_number = lResultSet.getInt("target_order_number");
            float max_data_rate = lResultSet.getFloat("max_data_rate");
            String slot_status = lResultSet.getString("slot_status");

            // Any slot_status other than ASSIGNED, null included, becomes ATTACHED; the query
            // produces only these two values.
            PureParallelSlot.PureParallelSlotStatus slotStatusEnum = "ASSIGNED".equals(slot_status) ? 
                PureParallelSlot.PureParallelSlotStatus.ASSIGNED : PureParallelSlot.PureParallelSlotStatus.ATTACHED;
            
            if (reserved && status.equals(StatusServer.JwstVisitStatus.FLIGHT_READY))
              status = StatusServer.JwstVisitStatus.RESERVED;

            if (!iVisits.containsKey(visit_id)) {
              float ra = StringUtils.isNullOrEmpty(target_ra) ? 0 : Float.parseFloat(target_ra);
              float dec = StringUtils.isNullOrEmpty(target_dec) ? 0 : Float.parseFloat(target_dec);
              Set<String> lSameOrientedWith = iSameOrientSets.computeIfAbsent(program, (iPrimeProgramId) -> lookupProgramSameOrientSetsIterative(iPrimeProgramId)).getOrDefault(visit_id, Set.of());
              
              iVisits.put(visit_id, new PrimeVisit(
                  program, observation, visit, status, data_volume, number_of_scas,
                  scheduling_duration, slew_duration, prime_si, serial_si, parallel_si,
                  ra, dec, lSameOrientedWith));
            }

            // lResult is a HashSet, so slots that PureParallelSlot's equals and hashCode treat as
            // equal are counted once.
            lResult.add(new PureParallelSlot(iVisits.get(visit_id),
                pointing_sequence_number, external_parallel_slot_duration, v2, v3, idealX, idealY,
                slotStatusEnum,
                dither_point_index, exposure_spec_order_number, mosaic_tile_order_number,
                target_order_number, max_data_rate));
          }
        }
      }
    } catch (SQLException ex) {
      // On error the connection is closed and null is returned, not a partial set.
      logger.log(Level.SEVERE, "Error looking up parallel slots for program", ex);
      closeDBConnection();
      return null;
    }

    // Reached only when the query and the row loop finished without an SQLException.
    logger.log(Level.INFO, String.format("Found %d Pure Parallel Slots for program %d using merged query.", lResult.size(), iParallelProgramID));
    return lResult;
  }

  /**
   * Calls on one instance run one at a time. The maps are new on each call, so nothing is cached
   * between calls. Null when the lookup failed.
   */
  @Override
  public synchronized Collection<PureParallelSlot> findPureParallelSlots(Integer iParallelProgramID) {

    logger.log(Level.INFO, String.format("Look up parallel slots for program %d...", iParallelProgramID));

    // Both maps live only for this call. lVisits lets slots of one prime visit share a PrimeVisit,
    // and lSameOrientSets keeps each prime program's groups so that its link query runs once.
    Map<String, PrimeVisit> lVisits = new HashMap<>();
    Map<Integer, Map<String, Set<String>>> lSameOrientSets = new HashMap<>();
    Set<PureParallelSlot> lSlots = findPureParallelSlotsForProgram(iParallelProgramID, lVisits, lSameOrientSets);
    // Null from the helper means the slot query failed. A RuntimeException from the same-orient
    // lookup is not caught and leaves this method instead.
    if (lSlots == null) {
      return null;
    }

    logger.log(Level.INFO, String.format("Found %d parallel slots for program %d.", lSlots.size(), iParallelProgramID));
    return lSlots;
  }

  @Override
  public String toString() {
    return "JWST Pure Parallel Slot Server: PPSDB [" + super.toString() + "]";
  }

  /**
   * Test method.
   */
  public static void main(String[] args) {
    // The system properties are set before the server is built, and the constructor then receives
    // null Properties.
    System.setProperty("apt.db.pps", "pps_rep");
    System.setProperty("apt.db.pps.server", "marx");
    System.setProperty("db.kerberos.mode", "YES");
    PureParallelSlotServerImpl server = new PureParallelSlotServerImpl(null);
    // Prints null if the lookup failed.
    Collection<PureParallelSlot> lPureParallelSlots = server.findPureParallelSlots(3990);
    System.out.println(lPureParallelSlots);
  }

}
