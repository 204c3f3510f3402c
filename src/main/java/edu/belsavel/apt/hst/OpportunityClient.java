/*
 * Looks up HST parallel opportunities on the server object that getAPTServer() returns for this
 * client's properties. It finds the candidates for a cycle and parallel set, or the one
 * opportunity assigned to an observation.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.AptClient;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

/**
 * Client of the HST parallel opportunity server.
 */
public class OpportunityClient extends AptClient<OpportunityServerImpl> {

    private static final int DEFAULT_TIMEOUT = Integer.getInteger("apt.opportunity.timeout", 30000);
    private static final String NAME = "Opportunity";

    public OpportunityClient(Properties iProperties) {
        super(NAME, DEFAULT_TIMEOUT, false, iProperties);
    }

    @Override
    protected OpportunityServerImpl getServer() {
        return getAPTServer().getOpportunityServer(getPropertiesForServer());
    }

    public Collection<Map<String, String>> findOpportunities(Integer iCycle, String iParSetID) {
        APTRequest lRequest = new APTRequest("findOpportunities", new Object[]{iCycle, iParSetID}, new Class[]{Integer.class, String.class});
        // Both casts are unchecked, so a response holding maps of other types fails only when an
        // entry is used as a String. A null response comes back as null.
        return (Collection<Map<String, String>>) sendRequest(lRequest).getResponse();
    }

    public Map<String, String> getAssignedOpportunity(String iObsID, String iParSetID) {
        APTRequest lRequest = new APTRequest("getAssignedOpportunity", new Object[]{iObsID, iParSetID}, new Class[]{String.class, String.class});
        return (Map<String, String>) sendRequest(lRequest).getResponse();
    }
}
