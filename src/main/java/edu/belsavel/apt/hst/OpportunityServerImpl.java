/*
 * Answers opportunity requests from a database: the public lookups both go through one private
 * lookup that opens the connection on first use, resolves the baseline par_set_id when none is
 * given, and runs either the available-opportunities query or the query for opportunities assigned
 * to one observation. Each result row becomes a string map whose visibilities and readouts come
 * from further queries, one per opportunity for orbits and one per orbit for readouts. The
 * connector and connection fields are shared by all calls, and an SQLException clears the
 * connection so that the next call reconnects.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.APTServers;
import edu.belsavel.apt.AptServlet;
import edu.belsavel.hst.database.DatabaseConnector;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpportunityServerImpl extends AptServlet implements OpportunityServer {

	private static final Logger logger = Logger.getLogger(OpportunityServer.class.getName());

	private final Properties fProps;
	private DatabaseConnector fConnector = null;
	private Connection fConnection = null;
	/**
	 * Read once from the system property apt.opportunity.visibility.pad, default 0; it is
	 * subtracted from every avail_vis_dur read and also reported in each map, so with a pad of 5 a
	 * stored duration of 40 is returned as 35.
	 */
	private final int fVisibilityPad = Integer.getInteger("apt.opportunity.visibility.pad", 0);

	public OpportunityServerImpl(Properties iProps) {
		logger.log(Level.INFO, "Starting Opportunity Server: {0}", iProps);
		fProps = iProps;
	}

	@Override
	public Collection<Map<String,String>> findOpportunities(Integer iCycle, String iParSetID) throws IOException {
		return findOpportunities(null, iCycle, iParSetID);
	}

    @Override
	public Map<String,String> getAssignedOpportunity(String iObsID, String iParSetID) throws IOException {
		List<Map<String,String>> lOpps = findOpportunities(iObsID, null, iParSetID);
		// Only the first of several matching opportunities is returned (the lowest opp_id, given
		// the query's ordering); no match yields an empty map rather than null.
		return lOpps.isEmpty() ? Collections.emptyMap() : lOpps.get(0);
    }

	/**
	 * A null observation selects the available-list mode, which filters by cycle; a non-null
	 * observation selects the assigned mode, which ignores the cycle.
	 */
	private List<Map<String,String>> findOpportunities(String iObsID, Integer iCycle, String iParSetID) throws IOException {

		if (iObsID == null) {
			logger.log(Level.INFO, "Available opportunities requested for cycle {0}", iCycle);
		} else {
			logger.log(Level.INFO, "Matched opportunity requested for observation {0}", iObsID);
		}

		List<Map<String,String>> lOpportunities = lookupOpportunities(iObsID, iCycle, iParSetID);

		logger.log(Level.INFO, "{0} opportunities found and returned", lOpportunities.size());

		return lOpportunities;
	}

	private List<Map<String,String>> lookupOpportunities(String iObsID, Integer iCycle, String iParSetID) throws IOException {

		List<Map<String,String>> lOpportunities = null;
		try {

			// The connection is opened lazily and kept in the field; getDBConnection also replaces
			// fConnector, which the error path below relies on.
			if (fConnection == null) {
				logger.log(Level.INFO, "Connecting to database...");
				fConnection = getDBConnection();
				logger.log(Level.INFO, "...done");
				if (fConnection == null) {
					logger.log(Level.SEVERE, "Database connection failed");
					throw new IOException("Database connection failed");
				}
			}

			if (iParSetID == null) {
				// look up baseline par_set_id
				iParSetID = lookupBaselineParSetID();
			}

			System.out.println("Opportunity Set ID: " + iParSetID);
			// A null cycle omits the cycle filter; otherwise the cycle is appended to the SQL
			// text, so cycle 30 adds "and cycle = 30 " before the ordering.
			if (iObsID == null) {
				// get available opportunities list
				lOpportunities = lookupOpportunities(prepare("select opp_id, target_descrip, target_ra, target_dec from par_opportunity with (READUNCOMMITTED) where status = 'available' and par_set_id = ? and show_in_apt = 'Y' " + (iCycle == null ? "" : "and cycle = " + iCycle + " ") + "order by opp_id", iParSetID), iParSetID, null);
			} else {
				// get opportunity assigned to observation
				lOpportunities = lookupOpportunities(prepare("select distinct par_opportunity.opp_id, target_descrip, target_ra, target_dec from par_opportunity, parallel_visit with (READUNCOMMITTED) where parallel_visit.opp_id = par_opportunity.opp_id and parallel_visit.obs_id = ? and par_opportunity.par_set_id = ? order by par_opportunity.opp_id", iObsID, iParSetID), iParSetID, iObsID);
			}

		} catch (SQLException e) {
			logger.log(Level.SEVERE, "SQLException @getList: {0}", e.getMessage() );
			// Closing and clearing the connection makes the next call open a new one. This call
			// then fails.
			fConnector.destroy();
			fConnection = null;
			throw new IOException("Database lookup of opportunities failed", e);
		}
		return lOpportunities;
	}

	private String lookupBaselineParSetID() throws SQLException {
		// Selects the par_set_id whose base_date equals the latest base_date among baselined sets;
		// no such row leaves the result null.
		PreparedStatement lQuery = fConnection.prepareStatement("select par_set_id from par_set with (READUNCOMMITTED) where base_date = (select max(base_date) from par_set where baselined = 'Y')");
		ResultSet lResultSet = executeQuery(lQuery);
		String lParSetID = null;
		if (lResultSet != null) {
			if (lResultSet.next()) {
				lParSetID = lResultSet.getString(1);
			}
			lResultSet.close();
		}
		logger.log(Level.INFO, "Baseline par_set_id: {0}", lParSetID);
		return lParSetID;
	}

	/**
	 * Runs the given query and, for each row, issues the orbit and readout queries before building
	 * its map; an empty result yields an empty list.
	 */
	private List<Map<String,String>> lookupOpportunities(PreparedStatement iQuery, String iParSetID, String iObsID) throws SQLException {

		ResultSet lResultSet = executeQuery(iQuery);

		List<Map<String,String>> lOpportunities = new ArrayList<>();
		if (lResultSet.isBeforeFirst()) {
			while (lResultSet.next()) {
				String lOppID = lResultSet.getString(1);
				// get visibilities and readouts from opportunity_orbit.avail_vis_dur and opportunity_readout
				Map<Integer,Integer> lOrbitData = lookupOrbits(iObsID, lOppID, iParSetID);
				HashMap<String, String> lOpp = new HashMap<>();
				lOpp.put("ID", lOppID);
				lOpp.put("Description", lResultSet.getString(2));
				lOpp.put("RA", lResultSet.getString(3));
				lOpp.put("Dec", lResultSet.getString(4));
				lOpp.put("Visibilities", getVisibilitiesAsString(lOrbitData));
				lOpp.put("Readouts", getReadoutsAsString(lOrbitData, lOppID, iParSetID));
				lOpp.put("Visibility Pad", String.valueOf(fVisibilityPad));
				lOpportunities.add(lOpp);
			}
		}
		lResultSet.close();

		return lOpportunities;
	}

	/**
	 * Lists visibilities from orbit 1 up to the highest orbit number, joined by ":", with 0 for
	 * missing orbits; {1=30, 3=25} gives "30:0:25" and an empty map gives "".
	 */
	private String getVisibilitiesAsString (Map<Integer,Integer> iOrbitData) {
		int lMaxOrbitNum = 0;
		for (Integer lOrbitNum : iOrbitData.keySet()) {
			lMaxOrbitNum = Math.max(lMaxOrbitNum, lOrbitNum);
		}
		StringBuilder lResult = new StringBuilder();
		String lSeparator = "";
		// orbits are counted from 1
		for (int i = 1; i <= lMaxOrbitNum; i++) {
			lResult.append(lSeparator);
			Integer lVisibility = iOrbitData.get(i);
			lResult.append(lVisibility != null ? lVisibility : "0");
			lSeparator = ":";
		}
		return lResult.toString();
	}

	/**
	 * Covers the same orbit range as the visibilities, so both strings have one ":"-separated slot
	 * per orbit; readouts within an orbit are "start-end" pairs joined by ";", so orbit 1 with
	 * (0,10),(20,30) and orbit 2 with none gives "0-10;20-30:".
	 */
	private String getReadoutsAsString (Map<Integer,Integer> iOrbitData, String iOppID, String iParSetID) throws SQLException {
		int lMaxOrbitNum = 0;
		for (Integer lOrbitNum : iOrbitData.keySet()) {
			lMaxOrbitNum = Math.max(lMaxOrbitNum, lOrbitNum);
		}
		StringBuilder lResult = new StringBuilder();
		String lOrbitSeparator = "";
		// orbits are counted from 1
		for (int i = 1; i <= lMaxOrbitNum; i++) {
			lResult.append(lOrbitSeparator);
			String lReadoutSeparator = "";
			for (int[] lReadout : lookupOpportunityReadouts(iOppID, i, iParSetID)) {
				lResult.append(lReadoutSeparator).append(lReadout[0]).append("-").append(lReadout[1]);
				lReadoutSeparator = ";";
			}
			lOrbitSeparator = ":";
		}
		return lResult.toString();
	}

	// available orbits of the opportunity; when an observation is given, its matched orbits override them
	private Map<Integer,Integer> lookupOrbits(String iObsID, String iOppID, String iParSetID) throws SQLException {

		// Available orbits are loaded first; putAll then lets matched orbits overwrite entries
		// with the same orbit number and adds matched orbits that are not available.
		Map<Integer,Integer> lOrbits = lookupOrbits(prepare("select orbit_num, avail_vis_dur  from opportunity_orbit with (READUNCOMMITTED) where status = 'available' and opp_id = ? and par_set_id = ? ", iOppID, iParSetID));
		if (iObsID != null) {
			lOrbits.putAll(matchedOrbits(iObsID, iOppID, iParSetID));
		}
		return lOrbits;
	}

	private Map<Integer,Integer> matchedOrbits(String iObsID, String iOppID, String iParSetID) throws SQLException {
		return lookupOrbits(prepare("select opportunity_orbit.orbit_num, avail_vis_dur from opportunity_orbit, par_orb_match with (READUNCOMMITTED) where par_orb_match.orbit_num = opportunity_orbit.orbit_num and par_orb_match.opp_id = opportunity_orbit.opp_id and par_orb_match.par_set_id = opportunity_orbit.par_set_id and par_orb_match.obs_id = ? and par_orb_match.opp_id = ? and par_orb_match.par_set_id = ? ", iObsID, iOppID, iParSetID));
	}

	private Map<Integer,Integer> lookupOrbits(PreparedStatement iQuery) throws SQLException {
		ResultSet lResultSet = executeQuery(iQuery);
		Map<Integer,Integer> lOrbitData = new HashMap<>();
		if (lResultSet.isBeforeFirst()) {
			while (lResultSet.next()) {
				// A repeated orbit_num keeps the last row read; the pad is subtracted without a
				// floor, so a duration below the pad becomes negative.
				lOrbitData.put(lResultSet.getInt(1), lResultSet.getInt(2) - fVisibilityPad);
			}
		}
		lResultSet.close();
		return lOrbitData;
	}

	/**
	 * Binds each argument as a string in order, mapping array index i to JDBC parameter i + 1.
	 */
	private PreparedStatement prepare(String iQuery, String...args) throws SQLException {
		logger.log(Level.INFO, "Preparing query: {0}", iQuery);
		PreparedStatement lStatement = fConnection.prepareStatement(iQuery);
		for (int i = 0; i < args.length; i++) {
			lStatement.setString(i + 1, args[i]);
		}
		return lStatement;
	}

	/**
	 * Variant for the readout query, whose second parameter is the integer orbit number.
	 */
	private PreparedStatement prepare(String iQuery, String arg1, int arg2, String arg3) throws SQLException {
		logger.log(Level.INFO, "Preparing query: {0}", iQuery);
		PreparedStatement lStatement = fConnection.prepareStatement(iQuery);
		lStatement.setString(1, arg1);
		lStatement.setInt(2, arg2);
		lStatement.setString(3, arg3);
		return lStatement;
	}

	private Collection<int[]> lookupOpportunityReadouts(String iOppID, int iOrbitNum, String iParSetID) throws SQLException {
		Collection<int[]> lResult = new ArrayList<>();
		// Called once per orbit, so an opportunity with N orbits costs N readout queries.
		ResultSet lResultSet = executeQuery(prepare("select readout_start, readout_end from opportunity_readout with (READUNCOMMITTED) where opp_id = ? and orbit_num = ? and par_set_id = ? ", iOppID, iOrbitNum, iParSetID));
		if (lResultSet.isBeforeFirst()) {
			// at least one record is found
			while (lResultSet.next()) {
				lResult.add(new int[] { lResultSet.getInt(1), lResultSet.getInt(2) });
			}
		}
		lResultSet.close();
		return lResult;
	}

	private Connection getDBConnection() {
		fConnector = new DatabaseConnector();
		// Uses the ASSIST property set with the properties given to the constructor.
		fConnector.configureDBConnection(DatabaseConnector.DbPropertySet.ASSIST,fProps);
		return fConnector.getConnection(DatabaseConnector.DEFAULT_TIMEOUT);
	}

	/**
	 * Every query gets the server-wide timeout before it runs, and closes when its result set
	 * closes.
	 */
	private ResultSet executeQuery(PreparedStatement iQuery) throws SQLException {
		iQuery.setQueryTimeout(APTServers.queryTimeout());
		iQuery.closeOnCompletion();
		return iQuery.executeQuery();
	}
	/**
	 * Reports the connector configuration, not query results.
	 */
	@Override
	public String asString() {
		return toString();
	}

	@Override
	public String toString() {
		// Creates and configures a connector without requesting a connection, so this does not
		// open one; the first lookup replaces this connector in getDBConnection.
		if (fConnector == null) {
			fConnector = new DatabaseConnector();
			fConnector.configureDBConnection(DatabaseConnector.DbPropertySet.ASSIST,fProps);
		}
		StringBuilder lBuilder = new StringBuilder("Opportunity Server: ");
		lBuilder.append("Assist").append("[");
		lBuilder.append(fConnector);
		lBuilder.append("]");
		return lBuilder.toString();
	}
}
