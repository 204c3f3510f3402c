package edu.belsavel.apt;

import edu.belsavel.apt.horizons.HorizonsServerImpl;
import edu.belsavel.apt.hst.AddressServerImpl;
import edu.belsavel.apt.hst.OpportunityServerImpl;
import edu.belsavel.apt.hst.StatusServerImpl;
import edu.belsavel.apt.hst.approvedspecialrequirements.HstApprovedPhaseISpecialRequirementsServer;
import edu.belsavel.apt.jwst.AssociationCandidatesServerImpl;
import edu.belsavel.apt.jwst.PureParallelSlotServerImpl;
import edu.belsavel.apt.server.RejectionWindowServer;

import java.util.Properties;

/**
 * APT Server interface.
 */
public interface APTServer extends Server {

  /**
   * The name that the server is bound to.
   */
  public static final String SERVER_NAME = "APT Server";

  /**
   * Ping for server alive.
   *
   * @return True if the server responds.
   */
  boolean ping();

  /**
   * Get daemon version
   *
   * @return daemon version
   */
  Integer version();

  /**
   * Get descriptive information about version.
   *
   * @return is version internal / alpha / development / or released
   */
  String[] versionInfo();

  /**
   * Shutdown server. This completely takes the server connection down.
   */
  void stop();

  /**
   * This designates whether server is running in test mode. Test mode does not
   * write to database (either production nor test), nor does email user,
   * however submission does create and send a test receipt.
   */
  public boolean isTest();

  /**
   * Test mode does not write to the database (either production nor test), nor
   * does email the user
   *
   * @param iTest Boolean true/false on if server is test mode
   */
  public void setTest(boolean iTest);

  /**
   * Deployment Note
   */
  public String getDeploymentNote();

  /**
   * Used by Submission Server Manager to validate PI submitted Special
   * "Requirement's" reference to Approved PSRs, and returns their targuid, sra
   * & sdec.
   *
   * @return HstApprovedPhaseISpecialRequirementsServer
   */
  public HstApprovedPhaseISpecialRequirementsServer getApprovedSpecialRequirementsServer(Properties iProperties);

  /**
   * Gets the server that gives out new proposal IDs for phase II.
   *
   * @return the APTIDServer object
   */
  @Deprecated
  public APTIDServerImpl getIDServer();

  /**
   * Preferred over the deprecated no-argument form. The clients pass their
   * getPropertiesForServer() result as these properties.
   */
  public APTIDServerImpl getIDServer(Properties iProperties);

  /**
   * Gets the server that gives out new proposal IDs for phase II for testing.
   *
   * @return phase II APTIDServer object in test mode
   */
  @Deprecated
  public APTIDServerImpl getTestIDServer();

  /**
   * Test-mode counterpart of getIDServer, taking the caller's properties.
   */
  public APTIDServerImpl getTestIDServer(Properties iProperties);

  /**
   * Get the IDServer for JWST
   *
   * @return JwstIDServerImpl
   */
  @Deprecated
  public APTIDServerImpl getJwstIDServer();

  /**
   * Replacement for the deprecated no-argument JWST getter. It takes the caller's properties.
   */
  public APTIDServerImpl getJwstIDServer(Properties iProperties);

  /**
   * Get the Test IDServer for JWST
   *
   * @return JwstIDServerImpl
   */
  @Deprecated
  public APTIDServerImpl getJwstTestIDServer();

  /**
   * Test-mode JWST ID server, configured by the caller's properties.
   */
  public APTIDServerImpl getJwstTestIDServer(Properties iProperties);

  /**
   * Phase I
   *
   * Returns the Submission Server class that was requested by the client.
   *
   * @return APTSubmissionServerImpl object
   */
  @Deprecated
  public APTSubmissionServerImpl getPhaseISubmissionServer();

  public APTSubmissionServerImpl getPhaseISubmissionServer(Properties iProperties);

  /**
   * Returns the Phase II Submission Server class that was requested by the client.
   *
   * @return APTSubmissionServerImpl object
   */
  @Deprecated
  public APTSubmissionServerImpl getPhaseIISubmissionServer();

  /**
   * APTSubmissionClient calls this for non-JWST submissions whose phase is not PHASEI and that are
   * not in test mode.
   */
  public APTSubmissionServerImpl getPhaseIISubmissionServer(Properties iProperties);

  /**
   * Returns the HST Phase I Submission Server for testing.
   *
   * @return APTSubmissionServerImpl object
   */
  @Deprecated
  public APTSubmissionServerImpl getPhaseITestSubmissionServer();

  public APTSubmissionServerImpl getPhaseITestSubmissionServer(Properties iProperties);

  /**
   * Returns the HST Phase II Submission Server for testing.
   *
   * @return APTSubmissionServerImpl object
   */
  @Deprecated
  public APTSubmissionServerImpl getPhaseIITestSubmissionServer();

  /**
   * APTSubmissionClient calls this for non-JWST, non-PHASEI submissions in test mode.
   */
  public APTSubmissionServerImpl getPhaseIITestSubmissionServer(Properties iProperties);

  /**
   *
   * Returns the Submission Server class for JWST that was requested by the
   * client
   *
   * @return APTSubmissionServerImpl object
   */
  @Deprecated
  public APTSubmissionServerImpl getJwstPhaseISubmissionServer();

  public APTSubmissionServerImpl getJwstPhaseISubmissionServer(Properties iProperties);

  /**
   * Returns the Phase II Submission Server class for JWST that was requested
   * by the client
   *
   * @return APTSubmissionServerImpl object
   */
  @Deprecated
  public APTSubmissionServerImpl getJwstPhaseIISubmissionServer();

  /**
   * APTSubmissionClient calls this for JWST submissions whose phase is not PHASEI and that are not
   * in test mode.
   */
  public APTSubmissionServerImpl getJwstPhaseIISubmissionServer(Properties iProperties);

  /**
   * Returns the Phase I Submission Server class for JWST that's for testing
   * only.
   *
   * @return APTSubmissionServerImpl object
   */
  @Deprecated
  public APTSubmissionServerImpl getJwstPhaseITestSubmissionServer();

  public APTSubmissionServerImpl getJwstPhaseITestSubmissionServer(Properties iProperties);

  /**
   * Returns the Phase II Submission Server class for JWST that's for testing
   * only.
   *
   * @return APTSubmissionServerImpl object
   */
  @Deprecated
  public APTSubmissionServerImpl getJwstPhaseIITestSubmissionServer();

  /**
   * APTSubmissionClient calls this for JWST, non-PHASEI submissions in test mode.
   */
  public APTSubmissionServerImpl getJwstPhaseIITestSubmissionServer(Properties iProperties);

  /**
   * Returns the Phase II Submission Server class for Roman.
   *
   * @param iProperties
   * @return APTSubmissionServerImpl object
   */
  public APTSubmissionServerImpl getRomanPhaseIISubmissionServer(Properties iProperties);

  /**
   * Returns a Phase II Test Submission Server object for Roman.
   *
   * @param iProperties
   * @return APTSubmissionServerImpl object
   */
  public APTSubmissionServerImpl getRomanPhaseIITestSubmissionServer(Properties iProperties);

  /**
   * Get the HST cycle server.
   */
  public APTCycleServerImpl getHstCycleServer(Properties iProperties);

  /**
   * Get the JWST cycle server.
   */
  public APTCycleServerImpl getJwstCycleServer(Properties iProperties);

  /**
   * Get the Roman cycle server.
   */
  public APTCycleServerImpl getRomanCycleServer(Properties iProperties);

  //
  // APT leased runtime objects below
  //
  /**
   * MOSS server leased instance.
   *
   * @return MOSSServerImpl object
   */
  public MOSSServerImpl getMossServer();

  /**
   * Gets Mail server
   *
   * @return APT Mail Server
   */
  public MailServerImpl getMailServer();

  /**
   * Address book server.
   *
   * @return AddressServerImpl object
   */
  public AddressServerImpl getAddressServer(Properties iProperties);

  /**
   * Observation opportunity server.
   */
  public OpportunityServerImpl getOpportunityServer(Properties iProperties);

  /**
   * Get HST status server
   *
   * @return StatusServerImpl object
   */
  public StatusServerImpl getHstStatusServer(Properties iProperties);

  /**
   * JWST's Status server subclass.
   *
   * @return StatusServerImpl object
   */
  public edu.belsavel.apt.jwst.StatusServerImpl getJwstStatusServer(Properties iProperties);

  /**
   * Roman's Status server subclass.
   *
   * @return StatusServerImpl object
   */
  public edu.belsavel.apt.roman.StatusServerImpl getRomanStatusServer(Properties iProperties);

  /**
   * Returns the association candidates server, configured by the caller's properties.
   */
  public AssociationCandidatesServerImpl getAssociationCandidatesServer(Properties iProperties);

  /**
   * Obtain the Phase I Submission Server Manager for HST
   */
  @Deprecated
  public APTSubmissionServerImpl getPhaseISubmissionServerManager();

  public APTSubmissionServerImpl getPhaseISubmissionServerManager(Properties iProperties);

  /**
   * Obtain the Phase I Test Submission Server Manager for HST
   */
  @Deprecated
  public APTSubmissionServerImpl getPhaseITestSubmissionServerManager();

  public APTSubmissionServerImpl getPhaseITestSubmissionServerManager(Properties iProperties);

  /**
   * Obtain the Phase II Submission Server Manager for HST
   */
  @Deprecated
  public APTSubmissionServerImpl getPhaseIISubmissionServerManager();

  /**
   * Replacement for the deprecated HST phase II manager getter. It takes the caller's properties.
   */
  public APTSubmissionServerImpl getPhaseIISubmissionServerManager(Properties iProperties);

  /**
   * Obtain the Phase II Test Submission Server Manager for HST
   */
  @Deprecated
  public APTSubmissionServerImpl getPhaseIITestSubmissionServerManager();

  /**
   * Replacement for the deprecated HST phase II test manager getter. It takes the caller's
   * properties.
   */
  public APTSubmissionServerImpl getPhaseIITestSubmissionServerManager(Properties iProperties);

  /**
   * Obtain the Phase I Submission Server Manager for JWST
   */
  @Deprecated
  public APTSubmissionServerImpl getJwstPhaseISubmissionServerManager();

  public APTSubmissionServerImpl getJwstPhaseISubmissionServerManager(Properties iProperties);

  /**
   * Obtain the Phase I Test Submission Server Manager for JWST
   */
  @Deprecated
  public APTSubmissionServerImpl getJwstPhaseITestSubmissionServerManager();

  public APTSubmissionServerImpl getJwstPhaseITestSubmissionServerManager(Properties iProperties);

  /**
   * Obtain the Phase II Submission Server Manager for JWST
   */
  @Deprecated
  public APTSubmissionServerImpl getJwstPhaseIISubmissionServerManager();

  /**
   * Replacement for the deprecated JWST phase II manager getter. It takes the caller's properties.
   */
  public APTSubmissionServerImpl getJwstPhaseIISubmissionServerManager(Properties iProperties);

  /**
   * Obtain the Phase II Test Submission Server Manager for JWST
   */
  @Deprecated
  public APTSubmissionServerImpl getJwstPhaseIITestSubmissionServerManager();

  /**
   * Replacement for the deprecated JWST phase II test manager getter. It takes the caller's
   * properties.
   */
  public APTSubmissionServerImpl getJwstPhaseIITestSubmissionServerManager(Properties iProperties);

  /**
   * Obtain the Phase II Submission Server Manager for Roman
   */
  public APTSubmissionServerImpl getRomanPhaseIISubmissionServerManager(Properties iProperties);

  /**
   * Obtain the Phase II Test Submission Server Manager for Roman
   */
  public APTSubmissionServerImpl getRomanPhaseIITestSubmissionServerManager(Properties iProperties);

  /**
   * Get a Proper Server
   *
   * @return the Proper Server
   */
  public ProperServerImpl getProperServer(Properties iProperties);

  /**
   * Returns the proposal library server for the caller's properties.
   */
  public ProposalLibraryServer getProposalLibrary(Properties iProperties);

  /**
   * Returns the Horizons server for the caller's properties.
   */
  public HorizonsServerImpl getHorizonsServer(Properties iProperties);

  /**
   * Returns the pure parallel slot server for the caller's properties.
   */
  public PureParallelSlotServerImpl getPureParallelSlotServer(Properties iProperties);

  /**
   * Returns the rejection window server for the caller's properties.
   */
  public RejectionWindowServer getRejectionWindowServer(Properties iProperties);

}
