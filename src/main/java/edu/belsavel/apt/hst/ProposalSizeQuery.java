/*
 * Totals orbits for a group of related programs: starting from one program, it follows prop_track
 * parent and child links transitively, then sums curr_external_orbits over group members whose
 * cycle equals the starting program's. The four statements are prepared once in the constructor on
 * the given connection and reused by every call, which rebinds their single parameter. Rows are
 * read through the Type mapper, which takes the first column as an int.
 */
package edu.belsavel.apt.hst;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProposalSizeQuery {

	private static final Logger logger			= Logger.getLogger(ProposalSizeQuery.class.getName());

	private final Connection			fAssistConnection;
	private final int fProgramNumber;
	private final PreparedStatement fParentQuery;
	private final PreparedStatement fChildrenQuery;
	private final PreparedStatement fCurrExtOrbitsQuery;
	private final PreparedStatement fCycleQuery;
  
	public ProposalSizeQuery(Connection iConnection, int iProgramNumber) throws SQLException {
		// Rejected here before any statement is prepared.
		if (iConnection==null)
	  throw new NullPointerException();

		fAssistConnection = iConnection;
		fProgramNumber = iProgramNumber;
		fParentQuery = fAssistConnection.prepareStatement("select prop_id from prop_track with (READUNCOMMITTED) where cont_id = ?");
		fChildrenQuery = fAssistConnection.prepareStatement("select cont_id from prop_track with (READUNCOMMITTED) where prop_id = ?");
		fCurrExtOrbitsQuery = fAssistConnection.prepareStatement("select curr_external_orbits from prop_track with (READUNCOMMITTED) where prop_id = ?");
		fCycleQuery = fAssistConnection.prepareStatement("select cycle from prop_track with (READUNCOMMITTED) where prop_id = ?");
	}

	/**
	 * Returns -1 when the starting program has no cycle row; the group includes the program
	 * itself, so for program 100 in cycle 25 with child 101 in cycle 25 and parent 99 in cycle 24,
	 * the total is the orbits of 100 and 101.
	 */
	int getOrbitsForProposalAndThisCycleRelatives() throws SQLException {
		int lProgramSize = 0;
		int lCycle = getCycle(fProgramNumber);
		if (lCycle == -1) return -1;
		for (Integer lRelatedProgram : getGroupOfPrograms()) { 
			// A related program with no cycle row gets -1, which cannot equal lCycle here, so it
			// is skipped.
			if (lCycle == getCycle(lRelatedProgram)) {
				lProgramSize += getCurrExternalOrbits(lRelatedProgram);
			}
		}
		return lProgramSize;
	}
	
	private int getCycle(int iProgNumber) throws SQLException {
		Collection<Integer> lCycleList = runQuery(fCycleQuery, iProgNumber,INTEGER);
		// No row means -1; more than one row makes extractSingleEntry throw.
		if (lCycleList.isEmpty()) return -1;
		return extractSingleEntry(lCycleList, "Retrieving Cycle Number for " + iProgNumber);
	}
	
	int getCurrExternalOrbits(int iProgramNumber) throws SQLException {
		try {
			// Exactly one row is required; otherwise the SQLException is logged and rethrown.
			Collection<Integer> lCurrProgSizeList = runQuery(fCurrExtOrbitsQuery, iProgramNumber,INTEGER);
			return extractSingleEntry(lCurrProgSizeList, "Retrieving Current_Orbits for " + iProgramNumber);
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "SQLException in getVisitsInProgram({0}) @getList: {1}.{2}", 
					new Object[] {iProgramNumber, e.getClass().getSimpleName(), e.getMessage()} );
			throw e;
		}
	}
	
	/**
	 * Returns the sole element; an empty or larger collection throws SQLException carrying msg.
	 */
	public int extractSingleEntry(Collection<Integer> iExtractFrom,String msg) throws SQLException {
		if (iExtractFrom.isEmpty()) {
			throw new SQLException("No Entries. Expected one. " + msg);
		} else if (iExtractFrom.size() > 1) {
			throw new SQLException("Too Many Entries: " + iExtractFrom + ". " + msg);
		}
		return iExtractFrom.iterator().next();
	}
	
  Iterable<Integer> getGroupOfPrograms() throws SQLException {
  	Set<Integer> lProgramGroup = new HashSet<Integer>();
  	Set<Integer> lUnExpandedGroups = new HashSet<Integer>();
  	lUnExpandedGroups.add(fProgramNumber);
  	// Worklist traversal: each pass removes one program, collects its parents and children, queues
  	// those not yet expanded, and marks it expanded, so each program is queried once and cycles in
  	// the links terminate.
  	while (!lUnExpandedGroups.isEmpty()) {
  		Iterator<Integer> lRemovalHelper = lUnExpandedGroups.iterator();
  		Integer lToExpand = lRemovalHelper.next();
  		lRemovalHelper.remove();
  		List<Integer> lRelatedPrograms = new ArrayList<Integer>();
  		
  		try {
  			lRelatedPrograms.addAll(getParentProgram(lToExpand));
  		} catch (SQLException e) {
  			logger.log(Level.SEVERE, "SQLException in getParentProgram({0}) @getList: {1}.{2}", 
  					new Object[] {lToExpand, e.getClass().getSimpleName(), e.getMessage()} );
  			throw e;
  		} 
  		try {
  			lRelatedPrograms.addAll(getChildrenPrograms(lToExpand));
  		} catch (SQLException e) {
  			logger.log(Level.SEVERE, "SQLException in getChildrenPrograms({0}) @getList: {1}.{2}", 
  					new Object[] {lToExpand, e.getClass().getSimpleName(), e.getMessage()} );
  			throw e;
  		}
  		
  		for (Integer lToDistribute: lRelatedPrograms) {
  			if (!lProgramGroup.contains(lToDistribute) && 
  					lToDistribute != 0 &&
  					lToDistribute != -1) {
  				lUnExpandedGroups.add(lToDistribute);
  			}
  		}
  		lProgramGroup.add(lToExpand);
  	}
  	// Returned sorted ascending, so callers see a stable order regardless of set iteration.
  	return toSortedCollection(lProgramGroup);
  }

	<T extends Comparable<? super T>> Collection<T> toSortedCollection (Collection<T> iToSort) {
		// Copies before sorting, so the given collection is left unchanged.
		List<T> lSortedList = new ArrayList<T> ();
		lSortedList.addAll(iToSort);
		Collections.sort(lSortedList);
		return lSortedList;
	}
	
	Collection<Integer> getChildrenPrograms(int iToExpand) throws SQLException {
		return runQuery(fChildrenQuery, iToExpand, INTEGER);
	}
	
	Collection<Integer> getParentProgram(int iToExpand) throws SQLException {
		return runQuery(fParentQuery, iToExpand, INTEGER);
	}
	
	private <T> Collection<T> runQuery(PreparedStatement iStatement, int iFirstArgument, Type<T> iType) throws SQLException {
    List<T> lResult = new ArrayList<T>();
    // Overwrites parameter 1 of the shared statement, so calls must not interleave on the same
    // statement.
    iStatement.setInt(1, iFirstArgument);

    ResultSet lStartResultSet = null;

    try {
      lStartResultSet = iStatement.executeQuery();
      if (lStartResultSet.isBeforeFirst()) {
        while (lStartResultSet.next()) {
        	lResult.add(iType.get(lStartResultSet));
        }
      }
    } finally {
      // Closes the result set even when reading it fails.
      if (lStartResultSet != null) lStartResultSet.close();
    }
    return lResult;
  }
	
	private interface Type<T> {
		T get(ResultSet iResultSet) throws SQLException;
	}
	
	/**
	 * Reads column 1 with getInt, which returns 0 for SQL NULL.
	 */
	private static final Type<Integer> INTEGER = new Type<Integer>() { @Override public Integer get(ResultSet iSet) throws SQLException { return iSet.getInt(1); } };	
}
