package edu.belsavel.apt.server;

import edu.belsavel.apt.Server;
import edu.belsavel.apt.SubmissionRejectionWindow;

/**
 * Server for setting and getting the {@link SubmissionRejectionWindow}.
 */
public interface RejectionWindowServer extends Server {

    /**
     * Replaces the one stored window; RejectionWindowServerImpl maps null to DISABLED.
     */
    void setRejectionWindow(SubmissionRejectionWindow iSubmissionRejectionWindow);

    SubmissionRejectionWindow getRejectionWindow();
}
