package edu.belsavel.apt;

/**
 * Client of the proposal ID servers. The embedded server has no ID servers, so this always asks
 * the remote one.
 */
public class APTIDClient extends AptClient<APTIDServerImpl> {

    private static final int DEFAULT_TIMEOUT = Integer.getInteger("apt.id.timeout", 30000);

    private final APTServers.Mission fMission;
    private final boolean fTest;

    public APTIDClient(APTServers.Mission iMission, boolean iTest) {
        super(iMission + (iTest ? " Test ID" : " ID"), DEFAULT_TIMEOUT, true);
        fMission = iMission;
        fTest = iTest;
    }

    @Override
    protected APTIDServerImpl getServer() {
        APTServerImpl lServer = getAPTServer();
        if (fMission == APTServers.Mission.JWST) {
            return fTest ? lServer.getJwstTestIDServer(getPropertiesForServer()) : lServer.getJwstIDServer(getPropertiesForServer());
        }
        return fTest ? lServer.getTestIDServer(getPropertiesForServer()) : lServer.getIDServer(getPropertiesForServer());
    }

    public String getNextProposalID(String iEmailAddress, String iIP) {
        APTRequest lRequest = new APTRequest("getNextProposalID", new Object[]{iEmailAddress, iIP}, new Class[]{String.class, String.class});
        return (String) sendRequest(lRequest).getResponse();
    }

    /**
     * @return the next ID, or null when the server could not tell
     */
    public Integer getCurrentProposalID() {
        return (Integer) sendRequest(new APTRequest("getCurrentProposalID")).getResponse();
    }

    public void setCurrentProposalID(Integer iNewNextID) {
        APTRequest lRequest = new APTRequest("setCurrentProposalID", new Object[]{iNewNextID}, new Class[]{Integer.class});
        sendRequest(lRequest);
    }
}
