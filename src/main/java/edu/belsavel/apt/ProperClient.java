/*
 * Sends investigator and PI look-ups for a mission and proposal number to the ProPer server object
 * that getAPTServer() returns for this client's properties. Each method builds an APTRequest that
 * carries the method name, its arguments and their declared classes, then casts the response to
 * its own return type.
 */
package edu.belsavel.apt;

import java.util.Set;

/**
 * Client of the ProPer investigator look-ups.
 */
public class ProperClient extends AptClient<ProperServerImpl> {

    private static final int DEFAULT_TIMEOUT = Integer.getInteger("apt.proper.timeout", 30000);

    public ProperClient() {
        super("Proper", DEFAULT_TIMEOUT, false);
    }

    @Override
    protected ProperServerImpl getServer() {
        return getAPTServer().getProperServer(getPropertiesForServer());
    }

    public Set<String> getInvestigators(APTServers.Mission iMission, Integer iProposalID) {
        APTRequest lRequest = new APTRequest("getInvestigators", new Object[]{iMission, iProposalID},
                new Class[]{APTServers.Mission.class, Integer.class});
        // The cast is unchecked, so a set holding something other than strings fails only when an
        // element is read as a String.
        return (Set<String>) sendRequest(lRequest).getResponse();
    }

    @Deprecated
    public Set<String> getInvestigators(APTServers.Mission iMission, Integer iProposalID, String iProposalType) {
        APTRequest lRequest = new APTRequest("getInvestigators", new Object[]{iMission, iProposalID, iProposalType},
                new Class[]{APTServers.Mission.class, Integer.class, String.class});
        return (Set<String>) sendRequest(lRequest).getResponse();
    }

    public String getPiLastName(APTServers.Mission iMission, Integer iProposalNumber) {
        APTRequest lRequest = new APTRequest("getPiLastName", new Object[]{iMission, iProposalNumber},
                new Class[]{APTServers.Mission.class, Integer.class});
        return (String) sendRequest(lRequest).getResponse();
    }
}
