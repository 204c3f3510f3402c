/*
 * Declares the one remote call for a program's approved special requirements. Its serializable
 * Result holds either an error message or a requirements list, with the other left null, so
 * callers test getRequirements for null.
 */
package edu.belsavel.apt.hst.approvedspecialrequirements;

import java.io.Serializable;
import java.util.List;

public interface HstApprovedPhaseISpecialRequirementsServer {

  Result getApprovedPhaseISpecialRequirements(Integer iProgramId);

  /**
   * Results holder class to deal with possible errors.
   */
  final class Result implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String fError;
    private final List<String> fRequirements;

    /**
     * An error Result has null requirements, which the client treats as nothing to cache.
     */
    public Result(String iError) {
      fError = iError;
      fRequirements = null;
    }

    public Result(List<String> iRequirements) {
      fError = null;
      fRequirements = iRequirements;
    }

    public List<String> getRequirements() {
      return fRequirements;
    }

    public String getError() {
      return fError;
    }

  }
}
