package edu.belsavel.hst.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens one JDBC connection to a SQL Server database named by a set of settings. A set reads its
 * settings from the given Properties, else from the system properties: {@code <key>.server},
 * {@code <key>} (the database), {@code <key>.user} and {@code <key>.password}, or a whole JDBC URL
 * in {@code <key>.url}. {@code db.kerberos.mode=yes} logs in with Kerberos.
 */
public class DatabaseConnector {

    private static final Logger logger = Logger.getLogger(DatabaseConnector.class.getName());

    /**
     * Seconds allowed for logging in.
     */
    public static final int DEFAULT_TIMEOUT = 30;

    /**
     * The database sets and the key their settings are read under.
     */
    public enum DbPropertySet {
        APTDB("apt.db.aptdb"),
        ASSIST("apt.db"),
        PPS("apt.db.pps"),
        RPS("apt.db.rps"),
        PMDB("apt.db.pmdb");

        private final String fKey;

        DbPropertySet(String iKey) {
            fKey = iKey;
        }
    }

    private String fServer;
    private String fDatabase;
    private String fUser;
    private String fPassword;
    private String fUrl;
    private Connection fConnection;

    public void configureDBConnection(DbPropertySet iSet, Properties iProps) {
        fServer = setting(iProps, iSet.fKey + ".server");
        fDatabase = setting(iProps, iSet.fKey);
        fUser = setting(iProps, iSet.fKey + ".user");
        fPassword = setting(iProps, iSet.fKey + ".password");
        fUrl = setting(iProps, iSet.fKey + ".url");
        if (fUrl == null) {
            fUrl = "jdbc:sqlserver://" + fServer + ";databaseName=" + fDatabase + ";encrypt=false"
                    + ("yes".equalsIgnoreCase(setting(iProps, "db.kerberos.mode")) ? ";integratedSecurity=true;authenticationScheme=JavaKerberos" : "");
        }
    }

    private static String setting(Properties iProps, String iKey) {
        String lValue = iProps == null ? null : iProps.getProperty(iKey);
        return lValue != null ? lValue : System.getProperty(iKey);
    }

    /**
     * @param iTimeout seconds allowed for logging in
     * @return the connection, or null when it could not be made
     */
    public Connection getConnection(int iTimeout) {
        try {
            DriverManager.setLoginTimeout(iTimeout);
            Properties lLogin = new Properties();
            if (fUser != null) {
                lLogin.setProperty("user", fUser);
            }
            if (fPassword != null) {
                lLogin.setProperty("password", fPassword);
            }
            fConnection = DriverManager.getConnection(fUrl, lLogin);
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "Could not connect to " + this, ex);
            fConnection = null;
        }
        return fConnection;
    }

    public void destroy() {
        if (fConnection != null) {
            try {
                fConnection.close();
            } catch (SQLException ex) {
                logger.log(Level.WARNING, "Error closing connection to " + this, ex);
            }
            fConnection = null;
        }
    }

    public PreparedStatement prepareStatement(String iQuery) throws SQLException {
        return fConnection.prepareStatement(iQuery);
    }

    /**
     * Runs the query within the apt.query.timeout setting.
     */
    public ResultSet getQryInfo(PreparedStatement iStatement) throws SQLException {
        iStatement.setQueryTimeout(Integer.getInteger("apt.query.timeout", 30));
        return iStatement.executeQuery();
    }

    @Override
    public String toString() {
        return fServer == null ? String.valueOf(fUrl) : fServer + "." + fDatabase;
    }
}
