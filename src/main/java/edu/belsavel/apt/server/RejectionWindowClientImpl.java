/*
 * Client side of the rejection window service. Each interface call is packed into an APTRequest
 * holding the server method name, its arguments and their parameter types, and sent with the
 * inherited sendRequest. Any error in the response is rethrown as a RuntimeException. getServer
 * casts the rejection window server returned by the APT server to the concrete implementation.
 */
package edu.belsavel.apt.server;

import edu.belsavel.apt.AptClient;
import edu.belsavel.apt.SubmissionRejectionWindow;

import java.util.Properties;

/**
 * Client for communicating with the {@link RejectionWindowServerImpl}.
 */
public class RejectionWindowClientImpl extends AptClient<RejectionWindowServerImpl> implements RejectionWindowClient {

    /**
     * Timeout passed to the AptClient constructor by both constructors.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    public RejectionWindowClientImpl() {
        super("Rejection Window", DEFAULT_TIMEOUT, false);
    }

    public RejectionWindowClientImpl(Properties iProperties) {
        super("Rejection Window", DEFAULT_TIMEOUT, false, iProperties);
    }

    @Override
    protected RejectionWindowServerImpl getServer() {
        // Throws ClassCastException if the returned server is not a RejectionWindowServerImpl.
        return (RejectionWindowServerImpl) getAPTServer().getRejectionWindowServer(getPropertiesForServer());
    }

    @Override
    public void setRejectionWindow(SubmissionRejectionWindow iSubmissionRejectionWindow) {
        // A null window is still sent, and the server stores it as DISABLED.
        APTRequest lRequest = new APTRequest("setRejectionWindow",
                new Object[] {iSubmissionRejectionWindow},
                new Class[] {SubmissionRejectionWindow.class});
        APTResponse lResponse = sendRequest(lRequest);
        // Failures become unchecked exceptions, so callers need no checked handling.
        if (lResponse.getError() != null) {
            throw new RuntimeException("Failed to set rejection window: " + lResponse.getError());
        }
    }

    @Override
    public SubmissionRejectionWindow getRejectionWindow() {
        APTRequest lRequest = new APTRequest("getRejectionWindow");
        APTResponse lResponse = sendRequest(lRequest);
        if (lResponse.getError() != null) {
            throw new RuntimeException("Failed to get rejection window: " + lResponse.getError());
        }
        // The server always returns a non-null window, falling back to DISABLED.
        return (SubmissionRejectionWindow) lResponse.getResponse();
    }

}
