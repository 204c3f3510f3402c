package edu.belsavel.apt.server;

import edu.belsavel.apt.SubmissionRejectionWindow;

/**
 * Interface for clients to set and get the {@link SubmissionRejectionWindow}.
 */
public interface RejectionWindowClient {

    /**
     * Mirrors RejectionWindowServer's methods so calls can be forwarded one to one.
     */
    void setRejectionWindow(SubmissionRejectionWindow iSubmissionRejectionWindow);

    SubmissionRejectionWindow getRejectionWindow();

}
