/*
 * Keeps a single submission rejection window in row id 1 of the submission_rejection_window table.
 * setRejectionWindow turns null into DISABLED and writes it by trying an update and then an
 * insert. getRejectionWindow reads the row again on every call and keeps no in-memory copy. Every
 * method that touches the database is synchronized on the instance, so a save and a load in this
 * servlet never overlap. On an SQL error the connection is closed through the DB client. A failed
 * read returns DISABLED, and a failed write only logs a warning.
 */
package edu.belsavel.apt.server;

import edu.belsavel.apt.APTServers;
import edu.belsavel.apt.AptServlet;
import edu.belsavel.apt.DBClientInterface;
import edu.belsavel.apt.SubmissionRejectionWindow;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of {@link RejectionWindowServer}.
 */
public class RejectionWindowServerImpl extends AptServlet implements RejectionWindowServer {

    private final Logger logger = Logger.getLogger(RejectionWindowServerImpl.class.getName());

    /**
     * Gives out the connection for each call and is asked to close it after an SQL error.
     */
    private final DBClientInterface fDbClient;

    /**
     * Always targets id 1, so only one window row is ever read or written.
     */
    private static final String UPDATE_SQL =
            "UPDATE submission_rejection_window SET enabled = ?, start_time = ?, end_time = ?, rejection_message = ? WHERE id = 1";

    private static final String INSERT_SQL =
            "INSERT INTO submission_rejection_window (id, enabled, start_time, end_time, rejection_message) VALUES (1, ?, ?, ?, ?)";

    /**
     * Used when the window has no message, so this class never writes a null rejection_message.
     */
    private static final String DEFAULT_REJECTION_MESSAGE =
            "Submissions are not currently being accepted. Please try again later.";

    public RejectionWindowServerImpl(DBClientInterface iDbClient) {
        fDbClient = iDbClient;
        logger.info("Starting Rejection Window Server");
    }

    @Override
    public synchronized void setRejectionWindow(SubmissionRejectionWindow iSubmissionRejectionWindow) {
        // A null argument clears the window instead of causing a NullPointerException further
        // down.
        if (iSubmissionRejectionWindow == null) {
            iSubmissionRejectionWindow = SubmissionRejectionWindow.DISABLED;
        }
        // A failed save is only logged: the method returns normally, so the caller cannot tell
        // that it failed.
        if (saveRejectionWindowToDatabase(iSubmissionRejectionWindow)) {
            logger.log(Level.INFO, "Rejection window updated: {0}", iSubmissionRejectionWindow);
        } else {
            logger.log(Level.WARNING, "Failed to save rejection window to database, cache not updated");
        }
    }

    @Override
    @Nonnull
    public synchronized SubmissionRejectionWindow getRejectionWindow() {
        // Reads the database on every call, so changes made directly in the table show up at once.
        return loadRejectionWindowFromDatabase();
    }

    /**
     * Loads the rejection window from the database.
     *
     * @return the rejection window from the database, or {@link SubmissionRejectionWindow#DISABLED} if no row exists
     * or the database cannot be read.
     */
    private synchronized SubmissionRejectionWindow loadRejectionWindowFromDatabase() {
        try {
            final String selectSql = "SELECT enabled, start_time, end_time, rejection_message FROM submission_rejection_window WHERE id = 1";
            // try-with-resources closes the statement and the result set but not the connection,
            // which belongs to fDbClient.
            try (PreparedStatement stmt = fDbClient.getDBConnection().prepareStatement(selectSql);
                 ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    final boolean enabled = rs.getBoolean("enabled");
                    final Timestamp startTs = rs.getTimestamp("start_time");
                    final Timestamp endTs = rs.getTimestamp("end_time");
                    final String message = rs.getString("rejection_message");

                    // NULL columns stay null instead of failing in toInstant.
                    final Instant startTime = startTs != null ? startTs.toInstant() : null;
                    final Instant endTime = endTs != null ? endTs.toInstant() : null;

                    final SubmissionRejectionWindow lDbWindow = new SubmissionRejectionWindow(enabled, startTime, endTime, message);

                    logger.log(Level.INFO, "Loaded rejection window from database: {0}", lDbWindow);
                    return lDbWindow;
                } else {
                    logger.info("No rejection window found in database, using defaults");
                    return SubmissionRejectionWindow.DISABLED;
                }
            }
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "Error loading rejection window from database", ex);
            // The connection is dropped after a read error, and the next call asks fDbClient for
            // one again.
            fDbClient.closeDBConnection();
            return SubmissionRejectionWindow.DISABLED;
        }
    }

    /**
     * Saves the rejection window to the database.
     *
     * @param iSubmissionRejectionWindow the rejection window to persist to database
     *
     * @return the state of the database transaction (true if successful, false otherwise)
     */
    private synchronized boolean saveRejectionWindowToDatabase(SubmissionRejectionWindow iSubmissionRejectionWindow) {
        // Null instants stay null, so setTimestamp stores SQL NULL.
        final Timestamp startTs = iSubmissionRejectionWindow.startTime() != null ?
                Timestamp.from(iSubmissionRejectionWindow.startTime()) : null;
        final Timestamp endTs = iSubmissionRejectionWindow.endTime() != null ?
                Timestamp.from(iSubmissionRejectionWindow.endTime()) : null;
        final String message = iSubmissionRejectionWindow.rejectionMessage() != null ?
                iSubmissionRejectionWindow.rejectionMessage() : DEFAULT_REJECTION_MESSAGE;

        Connection connection = null;
        try {
            connection = fDbClient.getDBConnection();

            // The auto-commit mode is read before any statement runs, so the commit step below
            // matches the connection's mode.
            final boolean autoCommit = connection.getAutoCommit();

            // Try to update the single row. If no row exists, insert it.
            try (PreparedStatement stmt = connection.prepareStatement(UPDATE_SQL)) {
                stmt.setBoolean(1, iSubmissionRejectionWindow.enabled());
                stmt.setTimestamp(2, startTs);
                stmt.setTimestamp(3, endTs);
                stmt.setString(4, message);

                // On the first save the table is empty, so the update returns 0 and the insert
                // creates row 1. Later saves just update that row.
                int updated = stmt.executeUpdate();
                if (updated == 0) {
                    // No row exists, insert one
                    try (PreparedStatement insertStmt = connection.prepareStatement(INSERT_SQL)) {
                        insertStmt.setBoolean(1, iSubmissionRejectionWindow.enabled());
                        insertStmt.setTimestamp(2, startTs);
                        insertStmt.setTimestamp(3, endTs);
                        insertStmt.setString(4, message);
                        insertStmt.executeUpdate();
                    }
                }
            }

            // Commit explicitly when the connection is not in autocommit mode.
            if (!autoCommit) {
                // In auto-commit mode each statement has already committed, so an explicit commit
                // is only needed here.
                connection.commit();
            }

            logger.log(Level.INFO, "Saved rejection window to database: {0}", iSubmissionRejectionWindow);
            return true;
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "Error saving rejection window to database", ex);
            if (connection != null) {
                try {
                    // Undoes uncommitted work when auto-commit is off. In auto-commit mode JDBC
                    // rollback throws SQLException, which is caught and logged below.
                    connection.rollback();
                } catch (SQLException rollbackEx) {
                    logger.log(Level.SEVERE, "Error rolling back transaction", rollbackEx);
                }
            }
            // The connection is closed even when the rollback fails, so the next save gets a
            // connection again.
            fDbClient.closeDBConnection();
        }
        return false;
    }

    @Override
    public String asString() throws IOException {
        // Wraps the inherited toString in the server's label.
        return "RejectionWindowServer [" + super.toString() + "]";
    }

    @Override
    public String getServletName() {
        // The name comes from the shared APTServers constant, which keeps it the same as the name
        // used in the rest of the system.
        return APTServers.rejectionWindowServerName;
    }
}
