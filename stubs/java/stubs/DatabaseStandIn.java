/*
 * Stand-in for the SQL Server databases (APTDB, ASSIST, PPS, RPS and PMDB): HSQLDB's own server on
 * localhost, one in-memory database per set, each made from its schema file (src/main/resources/db)
 * and filled with the sample rows in stubs/data. HSQLDB's SQL Server syntax mode reads the given
 * SQL; it has no EXECUTE, so orbits_charged is not there.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.hsqldb.server.Server;

public final class DatabaseStandIn {

    public static final int PORT = 9001;
    public static final String[] SETS = {"aptdb", "assist", "pps", "rps", "pmdb"};

    private static Server sServer;

    private DatabaseStandIn() {
    }

    public static void start() throws Exception {
        sServer = new Server();
        sServer.setPort(PORT);
        sServer.setSilent(true);
        sServer.setLogWriter(null);
        for (int i = 0; i < SETS.length; i++) {
            sServer.setDatabaseName(i, SETS[i]);
            sServer.setDatabasePath(i, "mem:" + SETS[i]);
        }
        sServer.start();
        for (String lSet : SETS) {
            try (Connection lConnection = connect(lSet)) {
                load(lConnection, schema(lSet));
                load(lConnection, Files.readString(Path.of("stubs", "data", lSet + ".sql")));
            }
        }
    }

    public static void stop() {
        if (sServer != null) {
            sServer.shutdown();
        }
    }

    public static Connection connect(String iSet) throws SQLException {
        return DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:" + PORT + "/" + iSet, "SA", "");
    }

    /**
     * The schema file of a database set.
     */
    public static String schema(String iSet) throws IOException {
        try (InputStream lStream = DatabaseStandIn.class.getResourceAsStream("/db/" + iSet + ".sql")) {
            return new String(lStream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs a script: each statement ends with ";" at the end of a line, a procedure at a line "END;".
     */
    public static void load(Connection iConnection, String iScript) throws SQLException {
        try (Statement lStatement = iConnection.createStatement()) {
            StringBuilder lSql = new StringBuilder();
            for (String lLine : iScript.split("\n")) {
                if (lLine.startsWith("--") || (lSql.length() == 0 && lLine.isBlank())) {
                    continue;
                }
                lSql.append(lLine).append('\n');
                boolean lProcedure = lSql.toString().startsWith("CREATE PROCEDURE");
                if (lProcedure ? lLine.equals("END;") : lLine.endsWith(";")) {
                    lStatement.execute(lSql.substring(0, lProcedure ? lSql.length() - 2 : lSql.lastIndexOf(";")));
                    lSql.setLength(0);
                }
            }
        }
    }
}
