/*
 * Describes a service that reports which proposals are in the public proposal library, per mission
 * or across all missions, as serializable AvailableProposal records.
 */
package edu.belsavel.apt;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public interface ProposalLibrary extends Server {

  List<AvailableProposal> getAvailableProposals(int iID) throws MalformedURLException, URISyntaxException;

  AvailableProposal getAvailableProposal(APTServers.Mission iMission, int iID) throws MalformedURLException, URISyntaxException;

  public record AvailableProposal(APTServers.Mission mission, int id, URL url, String pc, boolean publish) implements Serializable {
    private static final long serialVersionUID = 1L;
  }
}
