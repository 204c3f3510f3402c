package edu.belsavel.apt;

import java.util.Set;

/**
 * Looks up proposal investigators in the ProPer people directory.
 */
public interface ProperServer extends Server {

    Set<String> getInvestigators(APTServers.Mission iMission, Integer iProposalID);

    @Deprecated
    Set<String> getInvestigators(APTServers.Mission iMission, Integer iProposalID, String iProposalType);

    String getPiLastName(APTServers.Mission iMission, Integer iProposalNumber);
}
