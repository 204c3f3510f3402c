/*
 * Hands out and resets JWST proposal IDs through the NextJwstProposal stored procedure, on the
 * APTDB database set given to the superclass. The lower-cased mode name picks both the procedure's
 * ID sequence and the column that peekNextIDQuery reads.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.APTIDServerImpl;
import edu.belsavel.apt.APTServers;
import edu.belsavel.hst.database.DatabaseConnector;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;

/**
 * JWST proposal ID server, on the APTDB database set.
 */
public class JwstIDServerImpl extends APTIDServerImpl {

  private static final String NEXT_ID_QUERY = "{call NextJwstProposal (?, ?, ?)}";

  public JwstIDServerImpl(APTServers.Mode iMode, Properties iProps) {
    super(DatabaseConnector.DbPropertySet.APTDB, iProps, APTServers.Mission.JWST, iMode);
    logger.log(Level.INFO, "Starting JWST {0} ID server at {1}", new Object[]{getMode(), Calendar.getInstance().getTime()});
  }

  @Override
  protected String peekNextIDQuery() {
    return "select next_" + getMode().name().toLowerCase() + "_id from jwst_proposal_id";
  }

  @Override
  synchronized protected int getNextID() throws SQLException {
    return callNextID(null);
  }

  @Override
  synchronized protected void setNextID(int iID) throws SQLException {
    callNextID(iID);
  }

  /**
   * With a null ID the procedure hands out the mode's next ID; with an ID it makes it the next one.
   */
  private int callNextID(Integer iID) throws SQLException {
    Connection lConnection = getDBConnection();
    // Try-with-resources closes only the statement; the connection from getDBConnection stays
    // open.
    try (CallableStatement lStatement = lConnection.prepareCall(NEXT_ID_QUERY)) {
      lStatement.setString(1, getMode().name().toLowerCase());
      // setObject with a null ID and Types.INTEGER sends SQL NULL, which is the case that asks for
      // the next ID rather than setting one.
      lStatement.setObject(2, iID, Types.INTEGER);
      lStatement.registerOutParameter(3, Types.INTEGER);
      lStatement.execute();
      // getInt returns 0 if the procedure leaves the output NULL. setNextID ignores this value.
      return lStatement.getInt(3);
    }
  }
}
