/*
 * Hands out HST proposal IDs through the NextHstProposal stored procedure in the APTDB database,
 * with the lower-cased mode name as the first argument. getNextID passes null as the second
 * argument and returns the integer OUT third argument, while setNextID passes the wanted ID as the
 * second argument instead. peekNextIDQuery supplies a plain select of the next-ID column for the
 * mode. Both procedure calls are synchronized on this instance and close only their statement,
 * leaving the connection from getDBConnection open. main sets system properties, reads and
 * advances the ID twice with the connection closed in between, and then sets the next ID to 9000.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.APTIDServerImpl;
import edu.belsavel.apt.APTServers;
import edu.belsavel.hst.database.DatabaseConnector;

import jakarta.servlet.ServletException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;

public class HstIDServerImpl extends APTIDServerImpl
{
  private static final String NEXT_ID_QUERY = "{call NextHstProposal (?, ?, ?)}";

  public HstIDServerImpl(APTServers.Mode iMode)
  {
    // No properties are given, so the base class receives null for them.
    this(iMode, null);
  }

  public HstIDServerImpl(APTServers.Mode iMode, Properties iProps)
  {
    super(DatabaseConnector.DbPropertySet.APTDB, iProps, APTServers.Mission.HST, iMode);
    logger.log(Level.INFO, "Starting HST {0} ID server at {1}", new Object[]{getMode(), Calendar.getInstance().getTime()});
  }

  @Override
  protected String peekNextIDQuery()
  {
    // For mode TEST this builds select next_test_id from hst_proposal_id.
    return "select next_" + getMode().name().toLowerCase() + "_id from hst_proposal_id";
  }

  @Override
  synchronized protected int getNextID() throws SQLException
  {
    Connection lConnection = getDBConnection();

    try (CallableStatement lStatement = lConnection.prepareCall(NEXT_ID_QUERY)) {
      lStatement.setString(1, getMode().name().toLowerCase());
      lStatement.setString(2, null);
      lStatement.registerOutParameter(3, Types.INTEGER);
      lStatement.execute();
      return lStatement.getInt(3);
    }
  }

  @Override
  synchronized protected void setNextID(int iID) throws SQLException
  {
    Connection lConnection = getDBConnection();

    try (CallableStatement lStatement = lConnection.prepareCall(NEXT_ID_QUERY)) {
      lStatement.setString(1, getMode().name().toLowerCase());
      lStatement.setInt(2, iID);
      lStatement.registerOutParameter(3, Types.INTEGER);
      lStatement.execute();
    }
  }

  public static void main(String[] args) throws ServletException, SQLException
  {
    System.setProperty("apt.db.aptdb", "apt_dev");
    System.setProperty("apt.db.aptdb.server", "devdb.example");
    System.setProperty("apt.db.aptdb.user", "apt");
    System.setProperty("apt.db.pps", "pps_apt_head");

    HstIDServerImpl server = new HstIDServerImpl(APTServers.Mode.TEST);
    System.out.println("ID: " + server.getCurrentProposalID());
    System.out.println("ID: " + server.getNextProposalID("tester@mail.example", "127.0.0.1"));
    System.out.println("ID: " + server.getCurrentProposalID());
    server.getDBConnection().close();
    System.out.println("ID: " + server.getNextProposalID("tester@mail.example", "127.0.0.1"));
    System.out.println("ID: " + server.getCurrentProposalID());
    server.setNextID(9000);
  }
}
