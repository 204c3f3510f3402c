/*
 * Forwards HST status look-ups to the server object that getAPTServer() returns for this client's
 * properties. lookupMultipleStatus builds its own two-argument request. Every other method passes
 * a name and one Integer through send, then casts the response to its return type.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.AptClient;

import java.util.Properties;

/**
 * Client of the HST status server.
 */
public class StatusClient extends AptClient<StatusServerImpl> {

    private static final int DEFAULT_TIMEOUT = Integer.getInteger("apt.status.timeout", 30000);
    private static final String NAME = "HST Status";

    public StatusClient(Properties iProperties) {
        super(NAME, DEFAULT_TIMEOUT, false, iProperties);
    }

    @Override
    protected StatusServerImpl getServer() {
        return getAPTServer().getHstStatusServer(getPropertiesForServer());
    }

    public String[][] lookupMultipleStatus(Integer iPropID, String[] iVisitIDs) {
        APTRequest lRequest = new APTRequest("lookupMultipleStatus", new Object[]{iPropID, iVisitIDs}, new Class[]{Integer.class, String[].class});
        return (String[][]) sendRequest(lRequest).getResponse();
    }

    public String[] lookupAllSuStatusForProp(Integer iPropID) {
        return (String[]) send("lookupAllSuStatusForProp", iPropID);
    }

    /**
     * StatusServer declares int here, but the response is cast to Integer, so the client hands
     * back the boxed value.
     */
    public Integer getOrbitsForProposalAndThisCycleRelatives(Integer iProgramNumber) {
        return (Integer) send("getOrbitsForProposalAndThisCycleRelatives", iProgramNumber);
    }

    public Integer lookupCycleNumberFromDB(Integer iPropID) {
        return (Integer) send("lookupCycleNumberFromDB", iPropID);
    }

    public Integer lookupBelsaVelEditNumberFromDB(Integer iPropID) {
        return (Integer) send("lookupBelsaVelEditNumberFromDB", iPropID);
    }

    public int[] lookupTACAllocation(Integer iPropID) {
        return (int[]) send("lookupTACAllocation", iPropID);
    }

    public String lookupPCAddress(Integer iProposalID) {
        return (String) send("lookupPCAddress", iProposalID);
    }

    /**
     * Builds a one-argument request whose declared type is Integer, so it fits only server methods
     * that take a single Integer. The response is returned uncast.
     */
    private Object send(String iMethod, Integer iPropID) {
        return sendRequest(new APTRequest(iMethod, new Object[]{iPropID}, new Class[]{Integer.class})).getResponse();
    }
}
