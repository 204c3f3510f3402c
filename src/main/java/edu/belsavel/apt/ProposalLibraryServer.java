/*
 * Answers proposal library queries by probing public phase 2 proposal files over HTTP. For a
 * mission and proposal id it builds a URL from a mission-specific root under a base URL set by the
 * proposal.library.url system property. It sends a HEAD request and builds an AvailableProposal
 * only when the server answers 200. Publication state comes from the JWST database for JWST
 * programs and defaults to published for the other missions.
 */
package edu.belsavel.apt;

import edu.belsavel.apt.jwst.JwstDatabase;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

// todo throw if http error?
public class ProposalLibraryServer extends AptServlet implements ProposalLibrary {

  /**
   * Read once, at class load. The mission paths are appended without a separator, so the base
   * needs its trailing slash.
   */
  private static final String BELSAVEL_BASE_URL = System.getProperty("proposal.library.url", "https://www.observatory.example/");
  private static final String ROMAN_PHASE2_PROPOSAL_URL = BELSAVEL_BASE_URL + "roman/phase2-public/";
  private static final String JWST_PHASE2_PROPOSAL_URL = BELSAVEL_BASE_URL + "jwst/phase2-public/";
  private static final String HST_PHASE2_PROPOSAL_URL = BELSAVEL_BASE_URL + "hst/phase2-public/";

  final JwstDatabase fJwstDatabase;

  public ProposalLibraryServer(Properties iProp) {
    fJwstDatabase = new JwstDatabase(iProp);
    logger.fine("Starting Proposal Library Server");
  }

  @Override
  public List<AvailableProposal> getAvailableProposals(final int iID) throws MalformedURLException, URISyntaxException {
    logger.info("getAvailableProposals(%d)".formatted(iID));

    final List<AvailableProposal> lProposals = new ArrayList<>();
    // Missions are probed one after another in the fixed order HST, JWST, ROMAN. The list keeps
    // that order and holds zero to three entries, and each probe costs one HEAD request.
    getAvailableProposalIfExists(APTServers.Mission.HST, iID).ifPresent(lProposals::add);
    getAvailableProposalIfExists(APTServers.Mission.JWST, iID).ifPresent(lProposals::add);
    getAvailableProposalIfExists(APTServers.Mission.ROMAN, iID).ifPresent(lProposals::add);
    return lProposals;
  }

  @Override
  public AvailableProposal getAvailableProposal(@Nonnull final APTServers.Mission iMission, final int iID) throws MalformedURLException, URISyntaxException {
    // Returns null when the URL does not answer 200.
    return getAvailableProposalIfExists(iMission, iID).orElse(null);
  }

  private Optional<AvailableProposal> getAvailableProposalIfExists(@Nonnull final APTServers.Mission iMission, final int iID) throws MalformedURLException, URISyntaxException {
    logger.info("getAvailableProposal(%s, %d)".formatted(iMission, iID));
    final URL lUrl = getProposalLibraryUrl(iMission, iID);
    if (urlExists(lUrl)) {
      logger.info("URL exists");
      // An unpublished program still gets a record, but with its url set to null.
      return Optional.of(getProgramTrack(iMission, iID))
          .map(programTrack -> new AvailableProposal(iMission, iID, programTrack.publish() ? lUrl : null, programTrack.pc(), programTrack.publish()));
    } else {
      logger.info("URL not found");
      return Optional.empty();
    }
  }

  @Nonnull
  private JwstDatabase.ProgramTrack getProgramTrack(@Nonnull final APTServers.Mission iMission, final int iID) {
    if (Objects.equals(iMission, APTServers.Mission.JWST)) {
      // A JWST program that is absent from the database is reported as unpublished, with pc
      // "Unknown".
      return Optional.ofNullable(fJwstDatabase.getProgramTrack(iID)).orElse(new JwstDatabase.ProgramTrack(false, "Unknown"));
    } else {
      // Non-JWST missions are always treated as published, with a null pc.
      return new JwstDatabase.ProgramTrack(true, null);
    }
  }

  @Nonnull
  private URL getProposalLibraryUrl(@Nonnull final APTServers.Mission iMission, final int iPropId) throws MalformedURLException, URISyntaxException {
    // For example, HST with id 12065 gives the HST root followed by "12065" and the mission's file
    // extension.
    return new URI(getProposalLibraryUrlRoot(iMission) + iPropId + iMission.fileExtension).toURL();
  }

  @Nonnull
  private String getProposalLibraryUrlRoot(@Nonnull final APTServers.Mission iMission) {
    return switch (iMission) {
      case HST -> HST_PHASE2_PROPOSAL_URL;
      case JWST -> JWST_PHASE2_PROPOSAL_URL;
      case ROMAN -> ROMAN_PHASE2_PROPOSAL_URL;
    };
  }

  private boolean urlExists(@Nonnull final URL iUrl) {
    try {
      final HttpURLConnection lConnection = (HttpURLConnection) iUrl.openConnection();
      lConnection.setRequestMethod("HEAD");
      // Only an exact 200 counts. Any other status, or an IOException such as a failed connection,
      // makes the proposal count as unavailable.
      return lConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public String asString() throws IOException {
    return "Proposal Library";
  }
}
