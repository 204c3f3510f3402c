/*
 * Gives callers the administrative submission-server calls. Each public method packs a method
 * name, its arguments and their parameter types into an APTRequest and sends it through
 * AptClient.sendRequest. The constructor passes a timeout of 0, which URLConnection treats as no
 * timeout, and marks the client remote-only, so requests always go over HTTP rather than to a
 * local server. getServer chooses the submission server manager for the mission, phase and test
 * flag.
 */
package edu.belsavel.apt;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APTSubmissionServerManagerClient extends AptClient<APTSubmissionServerImpl> {
    private final APTServers.Mission fObservatory;
    private final APTServers.Phase fPhase;
    private final boolean fTest;

    /*package*/ APTSubmissionServerManagerClient(APTServers.Mission iObservatory, APTServers.Phase iPhase, boolean iTest) {
        super(iObservatory + " " + iPhase + (iTest ? " Test Submission" : " Submission"), 0, true);
        fObservatory = iObservatory;
        fPhase = iPhase;
        fTest = iTest;
    }

    @Override
    protected APTSubmissionServerImpl getServer() {
        // The mission selects a set of getters, the phase picks one, and fTest chooses its test or
        // production variant; all receive the properties from getPropertiesForServer.
        final APTServer lAPTServer = getAPTServer();
        final Properties lProps = getPropertiesForServer();
        switch (fObservatory) {
            case HST:
                switch (fPhase) {
                    case PHASEI: {
                        return fTest ? lAPTServer.getPhaseITestSubmissionServerManager(lProps) : lAPTServer.getPhaseISubmissionServerManager(lProps);
                    }
                    case PHASEII: {
                        return fTest ? lAPTServer.getPhaseIITestSubmissionServerManager(lProps) : lAPTServer.getPhaseIISubmissionServerManager(lProps);
                    }
                }
            case JWST:
                switch (fPhase) {
                    case PHASEI: {
                        return fTest ? lAPTServer.getJwstPhaseITestSubmissionServerManager(lProps) : lAPTServer.getJwstPhaseISubmissionServerManager(lProps);
                    }
                    case PHASEII: {
                        return fTest ? lAPTServer.getJwstPhaseIITestSubmissionServerManager(lProps) : lAPTServer.getJwstPhaseIISubmissionServerManager(lProps);
                    }
                }
            case ROMAN:
                switch (fPhase) {
                    case PHASEI: {
                        // TODO implement RomanPhaseI submissions
                        return null;
                    }
                    case PHASEII: {
                        return fTest ? lAPTServer.getRomanPhaseIITestSubmissionServerManager(lProps) : lAPTServer.getRomanPhaseIISubmissionServerManager(lProps);
                    }
                }
        }
        throw new IllegalStateException(String.format("No server found for %s, %s, %s.", fObservatory, fPhase, fTest));
    }

    public void resetCounters() {
        // The response is discarded, so a failure shows only in what sendRequest logs.
        final APTRequest lRequest = new APTRequest("resetCounters");
        sendRequest(lRequest);
    }

    public String getUploadDirectory() {
        final APTRequest lRequest = new APTRequest("getUploadDirectory");
        final APTResponse lResponse = sendRequest(lRequest);
        // Null when the request failed or the server was offline, since an APTResponse with no
        // response set holds null.
        return (String) lResponse.getResponse();
    }

    public List<String> findNewSubmissions(String iFTPUser) {
        final APTRequest lRequest = new APTRequest("findNewSubmissions", new Object[]{iFTPUser}, new Class<?>[]{String.class});
        final APTResponse lResponse = sendRequest(lRequest);
        return (List<String>) lResponse.getResponse();
    }

    public List<String> findNewSubmissions(String iFTPUser, Integer minProp, Integer maxProp) {
        // The Class array matches the parameter types String, Integer, Integer of the
        // three-argument server overload.
        final APTRequest lRequest = new APTRequest("findNewSubmissions", new Object[] { iFTPUser, minProp, maxProp }, new Class<?>[] { String.class, Integer.class, Integer.class });
        final APTResponse lResponse = sendRequest(lRequest);
        return (List<String>) lResponse.getResponse();
    }

    public boolean markSubmissionComplete(String iSubmission, String iFTPUser) {
        final APTRequest lRequest = new APTRequest("markSubmissionComplete", new Object[]{iSubmission, iFTPUser}, new Class<?>[]{String.class, String.class});
        final APTResponse lResponse = sendRequest(lRequest);
        // A null response is logged with the server's error text, or with "no response from
        // server" when there is none, and is turned into false instead of an exception.
        if (lResponse.getResponse() == null) {
            Logger.getLogger(APTSubmissionServerManagerClient.class.getName()).log(Level.SEVERE, "Failed marking submission {0} complete: {1}", new Object[] { iSubmission, (lResponse.getError() == null) ? "no response from server" : lResponse.getError() });
            return false;
        } else {
            return (Boolean) lResponse.getResponse();
        }
     }
}
