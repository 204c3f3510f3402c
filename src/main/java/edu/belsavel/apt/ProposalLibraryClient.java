/*
 * Client-side proxy for the proposal library. Each method packs its method name, arguments and
 * parameter types into an APTRequest, sends it through AptClient and casts the response.
 */
package edu.belsavel.apt;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Properties;

public class ProposalLibraryClient extends AptClient<ProposalLibraryServer> {

  public ProposalLibraryClient(final Properties iProp) {
    super("Proposal Library", 30_000, false, iProp);
  }

  @Override
  protected ProposalLibraryServer getServer() {
    return getAPTServer().getProposalLibrary(getPropertiesForServer());
  }

  public List<ProposalLibrary.AvailableProposal> getAvailableProposals(final int iID) {
    // The name and parameter types mirror ProposalLibrary.getAvailableProposals(int); the int is
    // boxed in the argument array.
    final APTRequest lRequest = new APTRequest("getAvailableProposals", new Object[]{iID}, new Class[]{int.class});
    return (List<ProposalLibrary.AvailableProposal>) sendRequest(lRequest).getResponse();
  }

  public ProposalLibrary.AvailableProposal getAvailableProposal(@Nonnull final APTServers.Mission iMission, final int iID) {
    final APTRequest lRequest = new APTRequest("getAvailableProposal", new Object[]{iMission, iID}, new Class[]{APTServers.Mission.class, int.class});
    return (ProposalLibrary.AvailableProposal) sendRequest(lRequest).getResponse();
  }
}
