package edu.belsavel.apt;

import edu.belsavel.hst.database.DatabaseConnector;

import jakarta.servlet.ServletException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class APTIDServerImpl extends DBClient implements APTIDServer {

  /**
   * Named after the interface and shared by every subclass.
   */
  protected static final Logger logger = Logger.getLogger(APTIDServer.class.getName());

  private APTServers.Mission fMission;
  private APTServers.Mode fMode;

  protected APTIDServerImpl(DatabaseConnector.DbPropertySet iDB, Properties iProp, APTServers.Mission iMission, APTServers.Mode iMode) {
    super(iDB, iProp);
    fMission = iMission;
    fMode = iMode;
  }

  /**
   * Return the Test/Ops mode, so that subclasses can check it.
   *
   * @return the mode of this server
   */
  protected APTServers.Mode getMode() {
    return fMode;
  }

  /**
   * The query must return the next ID in the first column of its first row. Any further rows are
   * ignored.
   */
  protected abstract String peekNextIDQuery();

  /**
   * Issues an ID, so each call consumes one.
   */
  protected abstract int getNextID() throws SQLException;

  protected abstract void setNextID(int iNextID) throws SQLException;

  /**
   * Our ID server method. Synchronized so only one user can ask for an ID at
   * time. This also, hopefully, keeps from two IDs being issued due to race
   * conditions.
   *
   * @return An proposal ID.
   * @throws ServletException if the next ID cannot be obtained from the database
   */
  @Override
  synchronized public String getNextProposalID(String iEmailAddress, String iIP) throws ServletException {
    logger.log(Level.INFO, "New {0} {1} ID requested by: {2} at IP address {3}", new Object[]{fMission, fMode, iEmailAddress, iIP});
    try {
      int lID = getNextID();
      logger.log(Level.INFO, "Returning ID: {0}", lID);
      return String.valueOf(lID);
    } catch (SQLException ex) {
      logger.log(Level.SEVERE, "Error getting next ID", ex);
      // Drops the connection after a failure, then rethrows with the SQLException kept as the
      // cause.
      closeDBConnection();
      throw new ServletException("SQL Exception getting next ID", ex);
    }
  }

  /**
   * Method for getting the next proposal ID from the database without issuing it.
   *
   * @return the next ID
   */
  @Override
  synchronized public int getCurrentProposalID() throws ServletException {
    logger.log(Level.INFO, "Peeking next {0} ID", fMission);
    try {
      Connection lConnection = getDBConnection();
      // Try-with-resources closes the statement, and with it the result set, but not the
      // connection, which is left open.
      try (Statement lStatement = lConnection.createStatement();) {
        String query = peekNextIDQuery();
        ResultSet lResult = lStatement.executeQuery(query);
        // An empty result is treated as a failure and goes through the same close-and-rethrow
        // path.
        if (!lResult.next()) {
          throw new SQLException("Query " + query + " returned no results");
        }
        int lID = lResult.getInt(1);
        logger.log(Level.INFO, "Next ID will be: {0}", lID);
        return lID;
      }
    } catch (SQLException ex) {
      logger.log(Level.SEVERE, "Error peeking next ID", ex);
      closeDBConnection();
      throw new ServletException("SQL Exception peeking next ID", ex);
    }
  }

  /**
   * Set the next proposal ID to be issued.
   *
   * @param iNewNextID the ID to issue next
   */
  @Override
  synchronized public void setCurrentProposalID(Integer iNewNextID) throws ServletException {
    logger.log(Level.INFO, "Resetting next {0} {1} ID to: {2}", new Object[]{fMission, fMode, iNewNextID});
    try {
      // Unboxes the argument, so a null throws NullPointerException, which is not caught or
      // wrapped.
      setNextID(iNewNextID);
    } catch (SQLException ex) {
      logger.log(Level.SEVERE, "Error resetting next ID", ex);
      closeDBConnection();
      throw new ServletException("SQL Exception setting next ID", ex);
    }
  }

  // Implements Server Base Class
  /**
   * Describe this server.
   *
   * @return the same text as toString()
   */
  @Override
  public String asString() {
    return toString();
  }

  /**
   * Server info.
   *
   * @return "Mission Mode ID Server"
   */
  @Override
  public String toString() {
    return String.format("%s %s ID Server", fMission, fMode);
  }

}
