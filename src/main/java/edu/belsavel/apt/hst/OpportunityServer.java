/*
 * Declares the two opportunity queries that OpportunityClient forwards by name; each can fail with
 * an IOException.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.Server;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * HST parallel opportunities.
 */
public interface OpportunityServer extends Server {

    Collection<Map<String, String>> findOpportunities(Integer iCycle, String iParSetID) throws IOException;

    Map<String, String> getAssignedOpportunity(String iObsID, String iParSetID) throws IOException;
}
