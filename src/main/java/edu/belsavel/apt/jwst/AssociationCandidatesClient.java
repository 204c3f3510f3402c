/*
 * Sends a lookupAssociationCandidates request for one program and casts the untyped reply to a
 * collection of candidate records. Both constructors use the timeout that is read once when the
 * class loads, and differ only in whether properties are passed.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.AptClient;

import java.util.Collection;
import java.util.Properties;

public class AssociationCandidatesClient extends AptClient<AssociationCandidatesServerImpl> {

  /**
   * From the apt.associations.timeout system property, 30 seconds when it is unset.
   */
  private static final int DEFAULT_TIMEOUT = Integer.getInteger("apt.associations.timeout", 30000);
  private static final String NAME = "Association Candidates";

  public AssociationCandidatesClient() {
    super(NAME, DEFAULT_TIMEOUT, false);
  }

  public AssociationCandidatesClient(Properties iProperties) {
    super(NAME, DEFAULT_TIMEOUT, false, iProperties);
  }

  @Override
  protected AssociationCandidatesServerImpl getServer() {
    return getAPTServer().getAssociationCandidatesServer(getPropertiesForServer());
  }

  /**
   * Lookup association candidates for a program
   */
  public Collection<AssociationCandidatesServer.AssociationCandidate> lookupAssociationCandidates(int iProgramId) {
    // int.class, not Integer.class, because the server method takes a primitive int parameter.
    APTRequest lRequest = new APTRequest("lookupAssociationCandidates", new Object[]{iProgramId}, new Class[]{int.class});
    APTResponse lResponse = sendRequest(lRequest);
    // The cast is unchecked because the response is untyped. The server side builds a HashSet, so
    // the collection has no meaningful order.
    @SuppressWarnings("unchecked")
    Collection<AssociationCandidatesServer.AssociationCandidate> lCandidates = (Collection<AssociationCandidatesServer.AssociationCandidate>) lResponse.getResponse();
    return lCandidates;
  }

}
