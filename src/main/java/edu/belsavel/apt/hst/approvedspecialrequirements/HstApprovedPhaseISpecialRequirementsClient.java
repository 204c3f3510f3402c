package edu.belsavel.apt.hst.approvedspecialrequirements;

import com.google.common.collect.ImmutableList;

import edu.belsavel.apt.AptClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Logger;

public class HstApprovedPhaseISpecialRequirementsClient extends AptClient<HstApprovedPhaseISpecialRequirementsServerImpl> {

  public HstApprovedPhaseISpecialRequirementsClient(Properties iProp) {
    super("HST Approved PhaseI Special Requirements", 30000, false, iProp);
  }

  @Override
  protected HstApprovedPhaseISpecialRequirementsServerImpl getServer() {
    return getAPTServer().getApprovedSpecialRequirementsServer(getPropertiesForServer());
  }

  /**
   * Get any approved special requirements from the server.
   *
   * @param iProgramId program ID
   */
  public HstApprovedPhaseISpecialRequirementsServer.Result queryApprovedSpecialRequirements(Integer iProgramId) {
    // The method name and the Integer parameter type match
    // getApprovedPhaseISpecialRequirements(Integer) on the server interface.
    APTRequest lRequest = new APTRequest("getApprovedPhaseISpecialRequirements",
        new Object[]{iProgramId},
        new Class[]{Integer.class});
    APTResponse lResponse = sendRequest(lRequest);
    return (HstApprovedPhaseISpecialRequirementsServer.Result) lResponse.getResponse();
  }

  /**
   * Cache of Special Requirement lookup results
   */
  private final Map<Integer, List<String>> fCachedRequirements = new LinkedHashMap<>();

  /**
   * Gets the approved special requirements of a program.
   *
   * <p> Also populates fCachedRequirements
   *
   * @param iProgramId ProgramID
   */
  public Optional<List<String>> getApprovedSpecialRequirements(Integer iProgramId) {
    // Only non-null lists are ever stored, so null here means not cached yet. For example, if the
    // first call for program 12345 gets an error Result, nothing is stored, Optional.empty is
    // returned, and the next call queries again. An empty list is cached and returned as a present
    // Optional.
    if (fCachedRequirements.get(iProgramId) == null) {
      HstApprovedPhaseISpecialRequirementsServer.Result result = queryApprovedSpecialRequirements(iProgramId);
      if (result != null && result.getRequirements() != null) {
        // Caches a read-only copy, so later changes to the Result's list cannot alter the cached
        // entry.
        fCachedRequirements.put(iProgramId, ImmutableList.copyOf(result.getRequirements()));
        Logger.getLogger(HstApprovedPhaseISpecialRequirementsClient.class.getName())
            .info(String.format("Cached requirements %s for %s", result.getRequirements(), iProgramId));
      }
    }
    return Optional.ofNullable(fCachedRequirements.get(iProgramId));
  }
}
