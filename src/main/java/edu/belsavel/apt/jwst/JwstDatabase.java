/*
 * Looks up a program's publish flag and pc value in the PPS program_track table. getProgramTrack
 * maps the first matching row to a ProgramTrack. It returns null both when no row matches and
 * after a logged SQLException, so callers cannot tell these cases apart.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.DBClient;
import edu.belsavel.hst.database.DatabaseConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;

public class JwstDatabase extends DBClient {

  private static final String PUBLISH = "publish";
  private static final String PC = "pc";

  /**
   * The column-name constants are formatted into the query once, and the same constants read the
   * columns back.
   */
  private static final String PUBLISH_QUERY = """
                                              select %s, %s from program_track
                                              where program=?
                                              """.formatted(PUBLISH, PC);

  public JwstDatabase(Properties iProps) {
    super(DatabaseConnector.DbPropertySet.PPS, iProps);
  }


  public ProgramTrack getProgramTrack(int iID) {
    try {
      // Both the connection and the statement are closed after every lookup.
      try (Connection lConnection = getDBConnection(); PreparedStatement lStatement = lConnection.prepareStatement(PUBLISH_QUERY)) {
        lStatement.setInt(1, iID);

        ResultSet lResult = lStatement.executeQuery();
        if (lResult.next()) {
          // publish is true only for exactly "Y", so null or "N" give false. Any rows after the
          // first are ignored.
          return new ProgramTrack(Objects.equals(lResult.getString(PUBLISH), "Y"), lResult.getString(PC));
        }
      }
    } catch (SQLException ex) {
      logger.log(Level.SEVERE, "Error looking up program_track for %s".formatted(iID), ex);
    }
    return null;
  }

  public record ProgramTrack(boolean publish, String pc) {}
}
