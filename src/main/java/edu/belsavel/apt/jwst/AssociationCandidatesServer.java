/*
 * Remote contract for listing a program's JWST association candidates as serializable pairs of an
 * APT ID and a candidate ID.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.Server;

import java.io.Serializable;
import java.util.Collection;

public interface AssociationCandidatesServer extends Server {
  record AssociationCandidate(String iAptId, String iCandidateId) implements Serializable {

    private static final long serialVersionUID = 1L;

  }

  Collection<AssociationCandidate> lookupAssociationCandidates(int iProgramId);

}
