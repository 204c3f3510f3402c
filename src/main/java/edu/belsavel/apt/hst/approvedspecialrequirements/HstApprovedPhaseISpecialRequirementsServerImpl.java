package edu.belsavel.apt.hst.approvedspecialrequirements;

import edu.belsavel.apt.AptServlet;
import edu.belsavel.apt.DBClientInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Backend that connects to the database and queries
 * for any approved special requirements.
 */
public class HstApprovedPhaseISpecialRequirementsServerImpl extends AptServlet implements HstApprovedPhaseISpecialRequirementsServer {

  private static final String SR_QUERY = "SELECT special_requirement FROM approved_special_requirements WHERE prop_id = ?";

  public static final Logger LOGGER = Logger.getLogger(HstApprovedPhaseISpecialRequirementsServerImpl.class.getName());

  private final DBClientInterface fDbClient;

  public HstApprovedPhaseISpecialRequirementsServerImpl(DBClientInterface iClient) {
    fDbClient = iClient;
  }

  /**
   * Query the database for any approved special requirements. The statement is closed after each
   * query, and the client's connection after a failure.
   *
   * @param iProgramId The Program Id to query for.
   */
  @Override
  public Result getApprovedPhaseISpecialRequirements(Integer iProgramId) {
    try {
      Connection lConnection = fDbClient.getDBConnection();
      // A missing connection is returned as an error Result rather than thrown, so the client sees
      // a failure instead of an empty list.
      if (lConnection == null) {
        return new Result("Failed to connect to the database");
      }

      try (PreparedStatement lStatement = lConnection.prepareStatement(SR_QUERY)) {
        // iProgramId is unboxed here, so it must not be null.
        lStatement.setInt(1, iProgramId);

        ResultSet results = lStatement.executeQuery();

        // When no rows match, the result is an empty list. That is a success, distinct from an error
        // Result.
        ArrayList<String> lApprovedSrs = new ArrayList<>();
        while (results.next()) {
          lApprovedSrs.add(results.getString("special_requirement"));
        }

        return new Result(lApprovedSrs);
      }

    } catch (SQLException e) {
      LOGGER.log(Level.SEVERE, "Database failure while querying for approved special requirements", e);
      fDbClient.closeDBConnection();
      // SQL failures become an error Result that carries the driver message for the client.
      return new Result("Database failure while querying for approved special requirements.  Message:\n" + e.getMessage());
    }
  }

}
