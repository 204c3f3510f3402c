/*
 * Servlet that owns one database connection built from a property set plus optional Properties.
 * The constructor may rewrite two PPS properties in place before the connector is created.
 * getDBConnection reuses the open connection or rebuilds it through the connector, and
 * closeDBConnection tears it down; both are synchronized on the instance, so they never overlap.
 */
package edu.belsavel.apt;

import edu.belsavel.hst.database.DatabaseConnector;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

public class DBClient extends AptServlet implements DBClientInterface {

    public static final String APT_PPS_DB = "apt.db.pps";
    public static final String APT_PPS_SERVER = "apt.db.pps.server";

    /**
     * The same object the caller passed in, not a copy, so overrideProperties changes the caller's
     * Properties too; may be null.
     */
    public final Properties fProps;
    public final DatabaseConnector.DbPropertySet fDB;
    public final DatabaseConnector fConnector;
    public Connection fConnection = null;

    /**
     * Overrides are applied before the connector is created, so the first connection already sees
     * the rewritten server and database.
     */
    public DBClient(DatabaseConnector.DbPropertySet iDB, Properties iProps) {

        fProps = iProps;
        fDB = iDB;

        // Redirect test PPS databases to their replicas when overrides are enabled.
        overrideProperties();

        fConnector = new DatabaseConnector();
    }

    /**
     * Runs only when the apt.server.prop.overrides system property is true and the server is gort,
     * ignoring case. Example: server gort with db pps_simulation becomes server marx with
     * pps_simulation_rep; gort with pps_ops_test becomes r2d2 with pps_ops_test_rep; any other
     * database is left unchanged.
     */
    private void overrideProperties() {
        if (Boolean.getBoolean("apt.server.prop.overrides")) {
            if (fProps != null && fProps.getProperty(APT_PPS_SERVER, "").equalsIgnoreCase("gort")) {

                if (fProps.getProperty(APT_PPS_DB, "").equalsIgnoreCase("pps_simulation")) {
                    fProps.setProperty(APT_PPS_SERVER, "marx");
                    fProps.setProperty(APT_PPS_DB, "pps_simulation_rep");
                    Logger.getLogger(this.getClass().getName()).info("Overriding PPSDB from GORT.pps_simulation to MARX.pps_simulation_rep");
                } else if (fProps.getProperty(APT_PPS_DB, "").equalsIgnoreCase("pps_ops_test")) {
                    fProps.setProperty(APT_PPS_SERVER, "r2d2");
                    fProps.setProperty(APT_PPS_DB, "pps_ops_test_rep");
                    Logger.getLogger(this.getClass().getName()).info("Overriding PPSDB from GORT.pps_ops_test to R2D2.pps_ops_test_rep");
                }

            }
        }
    }

    /**
     * The connector is destroyed and reconfigured before every reconnect, so properties changed
     * since the last connection take effect then.
     */
    @Override
    public synchronized Connection getDBConnection() {
        // Reconnect if there is no open connection.
        if (isClosed()) {
            Logger.getLogger(this.getClass().getName()).info("Creating a new DB Connection...");
            fConnector.destroy();
            fConnector.configureDBConnection(fDB, fProps);
            fConnection = fConnector.getConnection(DatabaseConnector.DEFAULT_TIMEOUT);
            Logger.getLogger(this.getClass().getName()).info("...done");

        }
        return fConnection;
    }

    /**
     * A null connection, a closed one, or an SQLException from the check all count as closed and
     * trigger a reconnect.
     */
    private boolean isClosed() {
        try {
            return fConnection == null || fConnection.isClosed();
        } catch (SQLException ex) {
            return true;
        }
    }

    @Override
    public synchronized void closeDBConnection() {
        Logger.getLogger(this.getClass().getName()).info("Closing DB Connection");
        fConnector.destroy();
        // Nulling the field makes the next getDBConnection reconnect.
        fConnection = null;
    }

    @Override
    public Properties getProperties() {
        return fProps;
    }

    /**
     * Instance properties take priority; the system property is a fallback, and null is returned
     * when neither has the key.
     */
    protected String getDbProperty(String iProperty) {
        String lValue = null;

        if (fProps != null) {
            lValue = fProps.getProperty(iProperty);
        }

        if (lValue == null) {
            lValue = System.getProperty(iProperty);
        }

        return lValue;
    }

    public String asString() throws IOException {
        return toString();
    }

    @Override
    public String toString() {
        return fConnector.toString();
    }
}
