/*
 * Forwards submission calls to one remote submission server, chosen by mission, phase and test
 * flag. getServer maps that combination to a factory method on the APT server.
 * getSubmissionCounters and submitAndVerifyFiles each pack a method name, its arguments and their
 * parameter types into an APTRequest and send it. Any error in the response is turned into a
 * SubmissionException.
 */
package edu.belsavel.apt;

import java.util.Properties;

public class APTSubmissionClient extends AptClient<APTSubmissionServerImpl> {

  private final APTServers.Mission fObservatory;
  private final APTServers.Phase fPhase;
  private final boolean fTest;

  public APTSubmissionClient(APTServers.Mission iObservatory, APTServers.Phase iPhase, boolean iTest) {
    // The name joins mission, phase and a "Test Submission" or "Submission" suffix, so each
    // combination gets its own name.
    super(iObservatory + " " + iPhase + (iTest ? " Test Submission" : " Submission"), 0, true);
    fObservatory = iObservatory;
    fPhase = iPhase;
    fTest = iTest;
  }

  @Override
  protected APTSubmissionServerImpl getServer() {
    APTServer lAPTServer = getAPTServer();
    Properties lProps = getPropertiesForServer();
    // JWST has its own factories; any other mission goes to the phase-specific factories below, so
    // HST with PHASEI and test true gets getPhaseITestSubmissionServer.
    if (fObservatory == APTServers.Mission.JWST) {
      if (fPhase == APTServers.Phase.PHASEI) {
        return fTest ? lAPTServer.getJwstPhaseITestSubmissionServer(lProps) : lAPTServer.getJwstPhaseISubmissionServer(lProps);
      }
      return fTest ? lAPTServer.getJwstPhaseIITestSubmissionServer(lProps) : lAPTServer.getJwstPhaseIISubmissionServer(lProps);
    }

    if (fPhase == APTServers.Phase.PHASEI) {
      return fTest ? lAPTServer.getPhaseITestSubmissionServer(lProps) : lAPTServer.getPhaseISubmissionServer(lProps);
    }

    return fTest ? lAPTServer.getPhaseIITestSubmissionServer(lProps) : lAPTServer.getPhaseIISubmissionServer(lProps);
  }

  public int[] getSubmissionCounters(String iProposalID, int[] iDefaults) throws SubmissionException {
    APTRequest lRequest = new APTRequest("getSubmissionCounters", new Object[]{iProposalID, iDefaults}, new Class[]{String.class, int[].class});
    APTResponse lResponse = sendRequest(lRequest);
    // The error is checked before the cast, so a failed call surfaces as a SubmissionException
    // carrying the server's error instead of a null or wrong-typed result.
    if (lResponse.getError() != null) {
      throw new SubmissionException(lResponse.getError());
    }
    return (int[]) lResponse.getResponse();
  }

  public APTSubmissionServer.SubmissionReceipt submitAndVerifyFiles(String iProposalID, String[] iFilenames, byte[][] iFileContents)
          throws SubmissionException {
    APTRequest lRequest = new APTRequest("submitAndVerifyFiles", new Object[]{iProposalID, iFilenames, iFileContents},
            new Class[]{String.class, String[].class, byte[][].class});
    APTResponse lResponse = sendRequest(lRequest);
    if (lResponse.getError() != null) {
      throw new SubmissionException(lResponse.getError());
    }
    return (APTSubmissionServer.SubmissionReceipt) lResponse.getResponse();
  }
}
