package edu.belsavel.apt;

import java.util.List;

public class APTCycleClient extends AptClient<APTCycleServerImpl> {

  /**
   * Read once, when the class loads, from the apt.cycle.timeout system property (30 seconds when
   * unset); changing the property later has no effect on this client.
   */
  private static final int DEFAULT_TIMEOUT = Integer.getInteger("apt.cycle.timeout", 30000);

  /**
   * Name of this client.
   */
  private static final String NAME = "Cycle Service";

  /**
   * The observatory or flight project this server pertains to. This value should be passed in the
   * constructor and never be changed.
   */
  private final APTServers.Mission fObservatory;

  /**
   * Constructor.
   *
   * @param iObservatory The observatory or flight project associated with this client
   */
  public APTCycleClient(APTServers.Mission iObservatory) {
    super(NAME, DEFAULT_TIMEOUT, false);
    fObservatory = iObservatory;
  }

  @Override
  protected APTCycleServerImpl getServer() {
    // The mission chooses which cycle server to ask for. Any mission other than HST, JWST or ROMAN
    // returns null.
    if (fObservatory.equals(APTServers.Mission.HST)) {
      return getAPTServer().getHstCycleServer(getPropertiesForServer());
    }

    if (fObservatory.equals(APTServers.Mission.JWST)) {
      return getAPTServer().getJwstCycleServer(getPropertiesForServer());
    }

    if (fObservatory.equals(APTServers.Mission.ROMAN)) {
      return getAPTServer().getRomanCycleServer(getPropertiesForServer());
    }

    return null;
  }

  public List<APTCycleServer.APTCycle> lookupAPTCycles(APTServers.Mission iObservatory) {
    // The method name and parameter types mirror APTCycleServer.lookupAPTCycles; keep them in step
    // with that signature.
    APTRequest lRequest = new APTRequest("lookupAPTCycles", new Object[]{iObservatory}, new Class[]{APTServers.Mission.class});
    APTResponse lResponse = sendRequest(lRequest);
    return (List<APTCycleServer.APTCycle>) lResponse.getResponse();
  }
}
