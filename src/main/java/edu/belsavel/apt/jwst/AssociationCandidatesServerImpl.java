/*
 * Answers association candidate lookups from the PPS database. The synchronized
 * lookupAssociationCandidates delegates to getCandidatesForProgram. That method runs the statement
 * from candidatesQuery, keeps rows that have a non-empty APT ID, and gathers them into a set. On
 * an SQLException it logs, closes the inherited database connection and returns whatever was
 * gathered before the failure, possibly nothing. main runs a single lookup with sample settings.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.DBClient;
import edu.belsavel.hst.database.DatabaseConnector;
import edu.belsavel.utilities.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssociationCandidatesServerImpl extends DBClient implements AssociationCandidatesServer {

  private static final Logger logger = Logger.getLogger(AssociationCandidatesServerImpl.class.getName());

  public AssociationCandidatesServerImpl(Properties iProps) {
    super(DatabaseConnector.DbPropertySet.PPS, iProps);
    logger.fine("Starting " + toString());

  }

  /**
   * The caller must close the returned statement. The connection is not closed here.
   */
  public PreparedStatement candidatesQuery(int iProgramID) throws SQLException {
    Connection lCon = getDBConnection();
    // LIKE 'c%' keeps only candidate IDs that start with the letter c.
    String lQuery = """
                    SELECT apt_id, association_candidate_id FROM association_candidates
                    WHERE program = ?
                    AND association_candidate_id LIKE 'c%'""";

    PreparedStatement lStatement = lCon.prepareStatement(lQuery);
    lStatement.setInt(1, iProgramID);

    return lStatement;
  }

  private Set<AssociationCandidate> getCandidatesForProgram(int iProgramID) {
    // Candidate queries
    Set<AssociationCandidate> lResult = new HashSet<>();

    // Try-with-resources closes the result set and then the statement, including when reading
    // fails.
    try (PreparedStatement lStatement = candidatesQuery(iProgramID); ResultSet lResultSet = lStatement.executeQuery()) {
      if (lResultSet != null) {
        while (lResultSet.next()) {
          String apt_id = lResultSet.getString(1);
          String candidate_id = lResultSet.getString(2);
          // Rows with a null or empty APT ID are skipped, but the candidate ID may still be null.
          // For example, rows ("a1","c1") and ("","c2") give one record.
          if (!StringUtils.isNullOrEmpty(apt_id)) {
            // Records compare by value, so duplicate rows collapse into one set entry.
            lResult.add(new AssociationCandidate(apt_id, candidate_id));
          }
        }
      }
    } catch (SQLException ex) {
      logger.log(Level.SEVERE, "Error looking up association candidates", ex);
      closeDBConnection();
    }

    return lResult;
  }

  @Override
  public String toString() {
    return "JWST Association Candidates Server: PPSDB [" + super.toString() + ']';
  }

  @Override
  public synchronized Collection<AssociationCandidate> lookupAssociationCandidates(int iProgramID) {

    logger.log(Level.INFO, String.format("Looking up association candidates for program %d...", iProgramID));
    Set<AssociationCandidate> lAssociationCandidates = new HashSet<>();

    // The returned set holds the same elements as the helper's result, empty after a failure.
    lAssociationCandidates.addAll(getCandidatesForProgram(iProgramID));
    logger.log(Level.INFO, String.format("Found %d association candidates for program %d.", lAssociationCandidates.size(), iProgramID));

    return lAssociationCandidates;
  }

  /**
   * Manual run against sample PPS settings for program 1227. The result is only visible through
   * the log lines.
   */
  public static void main(String[] args) {
    Properties props = new Properties();
    props.setProperty("apt.db.pps", "pps_rep");
    props.setProperty("apt.db.pps.server", "dbhost.example");

    AssociationCandidatesServerImpl server = new AssociationCandidatesServerImpl(props);

    server.lookupAssociationCandidates(1227);
  }
}
