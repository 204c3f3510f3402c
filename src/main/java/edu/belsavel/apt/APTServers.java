/*
 * Hands out shared client objects for each server role used by the HST, JWST and Roman tools, and
 * tracks which APTServer instance those clients reach. Fixed clients are built as static fields
 * once the system property files have loaded. Clients keyed by a Properties object are built on
 * demand in synchronized maps and then added to a registry that pairs each client with a server
 * name. getClientRegistry builds that registry on first use. selectServer picks a remote server
 * name from the ConnectionManager registry, and connectionFailure clears the embedded and remote
 * server caches so the next getter rebuilds them. A daemon timer pings the server once at start
 * and then every 30 seconds, switching the online state.
 */
package edu.belsavel.apt;

import edu.belsavel.apt.horizons.HorizonsClient;
import edu.belsavel.apt.hst.AddressClient;
import edu.belsavel.apt.hst.OpportunityClient;
import edu.belsavel.apt.hst.StatusClient;
import edu.belsavel.apt.hst.approvedspecialrequirements.HstApprovedPhaseISpecialRequirementsClient;
import edu.belsavel.apt.jwst.AssociationCandidatesClient;
import edu.belsavel.apt.jwst.PureParallelSlotClient;
import edu.belsavel.apt.server.RejectionWindowClientImpl;
import edu.belsavel.utilities.SystemProperties;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APTServers {

  /**
   * Can be replaced through setInstance. Only the jwstStatus overloads go through it, so swapping
   * it changes how JWST status clients are obtained and nothing else.
   */
  public static DefaultAptServersImpl INSTANCE = new DefaultAptServersImpl();

  /**
   * The deprecated String overloads pass their text to Mission.valueOf, which needs the exact
   * constant name: "JWST" works, while "jwst" or an unknown name throws IllegalArgumentException
   * and null throws NullPointerException.
   */
  public enum Mission {
    HST(".apt"),
    JWST(".aptx"),
    ROMAN(".apt");

    /**
     * HST and ROMAN both map to ".apt", so an extension alone does not tell those two missions
     * apart.
     */
    public final String fileExtension;

    Mission(String iFileExtension) {
      fileExtension = iFileExtension;
    }
  }

  public static final String HST = "HST";
  public static final String JWST = "JWST";
  /**
   * These strings are plain labels. Mission.valueOf needs the enum constant names, and "Roman"
   * differs from the constant ROMAN in case.
   */
  public static final String ROMAN = "Roman";

  public enum Phase {PHASEI, PHASEII;

    /**
     * Only the exact text "Phase I" yields PHASEI. Every other value, including null, "phase i" or
     * "Phase III", yields PHASEII.
     */
    public static Phase get(String iPhase) {
      return "Phase I".equals(iPhase)? PHASEI : PHASEII;
    }}

  public enum Mode {OPERATIONAL, TEST};

  /**
   * This text is the one value that Phase.get maps to Phase.PHASEI.
   */
  public static final String PHASEI = "Phase I";
  public static final String PHASEII = "Phase II";

  public static final String MOSS_ERROR_TEXT = "<html><b>MOSS was unable to process the moving target</b>.<br><br>" +
                                               "The actual MOSS error can be retrieved from the most recent file<br>" +
                                               "in a subdirectory of your home directory called \".APTLogs\".<br>" +
                                               "Please mail this to your Program Coordinator for assistance.<br>";

  static {
    // When APT starts up, grab the system properties file.
    SystemProperties.loadSystemProperties("/System.properties");
    // But also load our version of the APTClient properties file overriding any instrument settings.
    SystemProperties.loadSystemProperties("/APTClient.properties");
  }

  /**
   * Static initializers run in source order, so this client and every client field below are
   * constructed after both property files above have been loaded.
   */
  public static final APTServerClient sAPTServerClient = new APTServerClient();

  /**
   * The ID clients are fixed singletons, one per mission and test flag. The id overloads hand them
   * out.
   */
  private static final APTIDClient sHstIDClient = new APTIDClient(Mission.HST, false);
  private static final APTIDClient sHstTestIDClient = new APTIDClient(Mission.HST, true);
  private static final APTIDClient sJwstIDClient = new APTIDClient(Mission.JWST, false);
  private static final APTIDClient sJwstTestIDClient = new APTIDClient(Mission.JWST, true);

  /**
   * Ten submission clients cover HST and JWST in both phases and Roman in Phase II only, each with
   * an operational and a test variant.
   */
  private static final APTSubmissionClient sPhaseISubmissionClient = new APTSubmissionClient(Mission.HST, Phase.PHASEI, false);
  private static final APTSubmissionClient sPhaseITestSubmissionClient = new APTSubmissionClient(Mission.HST, Phase.PHASEI, true);
  private static final APTSubmissionClient sPhaseIISubmissionClient = new APTSubmissionClient(Mission.HST, Phase.PHASEII, false);
  private static final APTSubmissionClient sPhaseIITestSubmissionClient = new APTSubmissionClient(Mission.HST, Phase.PHASEII, true);

  private static final APTSubmissionClient sJwstPhaseISubmissionClient = new APTSubmissionClient(Mission.JWST, Phase.PHASEI, false);
  private static final APTSubmissionClient sJwstPhaseITestSubmissionClient = new APTSubmissionClient(Mission.JWST, Phase.PHASEI, true);
  private static final APTSubmissionClient sJwstPhaseIISubmissionClient = new APTSubmissionClient(Mission.JWST, Phase.PHASEII, false);
  private static final APTSubmissionClient sJwstPhaseIITestSubmissionClient = new APTSubmissionClient(Mission.JWST, Phase.PHASEII, true);

  private static final APTSubmissionClient sRomanPhaseIISubmissionClient = new APTSubmissionClient(Mission.ROMAN, Phase.PHASEII, false);
  private static final APTSubmissionClient sRomanPhaseIITestSubmissionClient = new APTSubmissionClient(Mission.ROMAN, Phase.PHASEII, true);

  private static final MOSSClient sMOSSClient = new MOSSClient();
  private static final MailClient sMailClient = new MailClient();
  private static final ProperClient sProperClient = new ProperClient();
  private static final HorizonsClient sHorizonsClient = new HorizonsClient();

  /**
   * The management clients match the submission clients one to one, with the same mission, phase
   * and test flag.
   */
  private static final APTSubmissionServerManagerClient sPhaseISubmissionManagementClient = new APTSubmissionServerManagerClient(Mission.HST, Phase.PHASEI, false);
  private static final APTSubmissionServerManagerClient sPhaseITestSubmissionManagementClient = new APTSubmissionServerManagerClient(Mission.HST, Phase.PHASEI, true);
  private static final APTSubmissionServerManagerClient sPhaseIISubmissionManagementClient = new APTSubmissionServerManagerClient(Mission.HST, Phase.PHASEII, false);
  private static final APTSubmissionServerManagerClient sPhaseIITestSubmissionManagementClient = new APTSubmissionServerManagerClient(Mission.HST, Phase.PHASEII, true);

  private static final APTSubmissionServerManagerClient sJwstPhaseISubmissionManagementClient = new APTSubmissionServerManagerClient(Mission.JWST, Phase.PHASEI, false);
  private static final APTSubmissionServerManagerClient sJwstPhaseITestSubmissionManagementClient = new APTSubmissionServerManagerClient(Mission.JWST, Phase.PHASEI, true);
  private static final APTSubmissionServerManagerClient sJwstPhaseIISubmissionManagementClient = new APTSubmissionServerManagerClient(Mission.JWST, Phase.PHASEII, false);
  private static final APTSubmissionServerManagerClient sJwstPhaseIITestSubmissionManagementClient = new APTSubmissionServerManagerClient(Mission.JWST, Phase.PHASEII, true);

  private static final APTSubmissionServerManagerClient sRomanPhaseIISubmissionManagementClient = new APTSubmissionServerManagerClient(Mission.ROMAN, Phase.PHASEII, false);
  private static final APTSubmissionServerManagerClient sRomanPhaseIITestSubmissionManagementClient = new APTSubmissionServerManagerClient(Mission.ROMAN, Phase.PHASEII, true);

  /**
   * There is one cycle client per mission, and aptCycle chooses among them by equality on the
   * enum.
   */
  private static final APTCycleClient sHstCycleClient = new APTCycleClient(Mission.HST);
  private static final APTCycleClient sJwstCycleClient = new APTCycleClient(Mission.JWST);
  private static final APTCycleClient sRomanCycleClient = new APTCycleClient(Mission.ROMAN);

  /**
   * These are per-Properties caches. Properties compares by content, so two distinct objects with
   * the same entries share one client, and the null key stands for the default configuration used
   * by the overloads that take no Properties. computeIfAbsent on a synchronized map runs the
   * factory while holding the map's lock, so each key gets exactly one client even when calls
   * arrive at the same time.
   */
  private static final Map<Properties, RejectionWindowClientImpl> sRejectionWindowClientMap = Collections.synchronizedMap(new HashMap<>());
  private static final Map<Properties, AddressClient> addressClientMap = Collections.synchronizedMap(new HashMap<>());
  private static final Map<Properties, OpportunityClient> opportunityClientMap = Collections.synchronizedMap(new HashMap<>());
  private static final Map<Properties, PureParallelSlotClient> parallelClientMap = Collections.synchronizedMap(new HashMap<>());
  private static final Map<Properties, StatusClient> hstStatusClientMap = Collections.synchronizedMap(new HashMap<>());
  private static final Map<Properties, edu.belsavel.apt.jwst.StatusClient> jwstStatusClientMap = Collections.synchronizedMap(new HashMap<>());
  private static final Map<Properties, edu.belsavel.apt.roman.StatusClient> romanStatusClientMap = Collections.synchronizedMap(new HashMap<>());
  private static final Map<Properties, AssociationCandidatesClient> associationCandidatesClientMap = Collections.synchronizedMap(new HashMap<>());
  private static final Map<Properties, HstApprovedPhaseISpecialRequirementsClient> hstApprovedPhaseISpecialRequirementsClientMap = Collections.synchronizedMap(new HashMap<>());

  private static final Map<Properties, ProposalLibraryClient> proposalLibraryClientMap = Collections.synchronizedMap(new HashMap<>());
  // Cached embedded and remote server instances
  private static APTServerImpl sAPTServer = null;
  private static APTServer sAPTRemoteServer = null;

  // Use the remote server by default
  private static boolean sUseLocalServer = false;

  /**
   * These names are the values that getClientRegistry and the factories pair with each client.
   */
  public static final String aptServerName = "aptServer";

  public static final String hstIDServerName="hstIDServer";
  public static final String hstTestIDServerName="hstTestIDServer";
  public static final String jwstIDServerName="jwstIDServer";
  public static final String jwstTestIDServerName="jwstTestIDServer";

  public static final String hstPhaseISubmissionServerName="hstPhaseISubmissionServer";
  public static final String hstPhaseIISubmissionServerName="hstPhaseIISubmissionServer";
  public static final String hstPhaseITestSubmissionServerName="hstPhaseITestSubmissionServer";
  public static final String hstPhaseIITestSubmissionServerName="hstPhaseIITestSubmissionServer";
  public static final String jwstPhaseISubmissionServerName="jwstPhaseISubmissionServer";
  public static final String jwstPhaseIISubmissionServerName="jwstPhaseIISubmissionServer";
  public static final String jwstPhaseITestSubmissionServerName="jwstPhaseITestSubmissionServer";
  public static final String jwstPhaseIITestSubmissionServerName="jwstPhaseIITestSubmissionServer";
  public static final String romanPhaseIITestSubmissionServerName="romanPhaseIITestSubmissionServer";
  public static final String romanPhaseIISubmissionServerName="romanPhaseIISubmissionServer";

  public static final String mossServerName="mossServer";
  public static final String addressServerName="addressServer";
  public static final String properServerName="properServer";
  public static final String horizonsServerName="horizonsServer";
  public static final String opportunityServerName="opportunityServer";
  public static final String parallelSlotServerName="parallelSlotServer";
  public static final String hstStatusServerName = "hstStatusServer";
  public static final String jwstStatusServerName = "jwstStatusServer";
  public static final String romanStatusServerName = "romanStatusServer";
  public static final String associationCandidatesServerName = "associationCandidatesServer";
  public static final String hstApprovedSpecialRequirementsServerName = "hstApprovedSpecialRequirementsServer";

  public static final String proposalLibraryServerName = "proposalLibraryServer";

  public static final String mailServerName="mailServer";

  public static final String hstCycleServerName = "hstCycleServer";
  public static final String jwstCycleServerName = "jwstCycleServer";
  public static final String romanCycleServerName = "romanCycleServer";

  public static final String rejectionWindowServerName = "rejectionWindowServer";

  /**
   * Null until getClientRegistry first runs. After that it is a ConcurrentHashMap from each client
   * to the server name it talks to.
   */
  private static Map<AptClient, String> clientRegistry = null;

  /**
   * The true argument makes the timer thread a daemon, so the ping task does not keep the JVM
   * alive.
   */
  private static final Timer sServerPingTimer = new Timer("APT Server Ping", true);

  /**
   * The default implementation reads the static jwstStatusClientMap, so JWST status clients it
   * created earlier stay cached in that map after a swap.
   */
  public static void setInstance(DefaultAptServersImpl iImplementation) {
    INSTANCE = iImplementation;
  }

  /**
   * Synchronized on APTServers.class, the same lock as the server getters, so the first-call
   * population runs only once. The newXxx factories call this method from inside their maps'
   * computeIfAbsent.
   */
  public static synchronized Map<AptClient, String> getClientRegistry() {
    // The registry is built on the first call, and the log line below runs only then. In remote
    // mode that line calls sAPTServerClient.version() while building the message. Clients added
    // later, from any thread, go into the concurrent map.
    if (clientRegistry==null) {
      // A concurrent map lets lazily created clients be added after this method returns, without
      // callers holding the class lock while they use the map.
      clientRegistry = new ConcurrentHashMap<AptClient, String>();

      clientRegistry.put(sAPTServerClient, aptServerName);

      clientRegistry.put(sHstIDClient, hstIDServerName);
      clientRegistry.put(sHstTestIDClient, hstTestIDServerName);
      clientRegistry.put(sJwstIDClient, jwstIDServerName);
      clientRegistry.put(sJwstTestIDClient, jwstTestIDServerName);

      clientRegistry.put(sPhaseISubmissionClient, hstPhaseISubmissionServerName);
      clientRegistry.put(sPhaseIISubmissionClient, hstPhaseIISubmissionServerName);
      clientRegistry.put(sPhaseITestSubmissionClient, hstPhaseITestSubmissionServerName);
      clientRegistry.put(sPhaseIITestSubmissionClient, hstPhaseIITestSubmissionServerName);
      clientRegistry.put(sJwstPhaseISubmissionClient, jwstPhaseISubmissionServerName);
      clientRegistry.put(sJwstPhaseIISubmissionClient, jwstPhaseIISubmissionServerName);
      clientRegistry.put(sJwstPhaseITestSubmissionClient, jwstPhaseITestSubmissionServerName);
      clientRegistry.put(sJwstPhaseIITestSubmissionClient, jwstPhaseIITestSubmissionServerName);
      clientRegistry.put(sRomanPhaseIISubmissionClient, romanPhaseIISubmissionServerName);
      clientRegistry.put(sRomanPhaseIITestSubmissionClient, romanPhaseIITestSubmissionServerName);
      clientRegistry.put(sMOSSClient, mossServerName);
      clientRegistry.put(sProperClient, properServerName);
      clientRegistry.put(sHorizonsClient, horizonsServerName);

      clientRegistry.put(sMailClient, mailServerName);

      // The management clients reuse the submission server names, so several keys in the registry
      // share one value.
      clientRegistry.put(sPhaseISubmissionManagementClient, hstPhaseISubmissionServerName);
      clientRegistry.put(sPhaseIISubmissionManagementClient, hstPhaseIISubmissionServerName);
      clientRegistry.put(sPhaseITestSubmissionManagementClient, hstPhaseITestSubmissionServerName);
      clientRegistry.put(sPhaseIITestSubmissionManagementClient, hstPhaseIITestSubmissionServerName);

      clientRegistry.put(sJwstPhaseISubmissionManagementClient, jwstPhaseISubmissionServerName);
      clientRegistry.put(sJwstPhaseIISubmissionManagementClient, jwstPhaseIISubmissionServerName);
      clientRegistry.put(sJwstPhaseITestSubmissionManagementClient, jwstPhaseITestSubmissionServerName);
      clientRegistry.put(sJwstPhaseIITestSubmissionManagementClient, jwstPhaseIITestSubmissionServerName);

      clientRegistry.put(sRomanPhaseIISubmissionManagementClient, romanPhaseIISubmissionServerName);
      clientRegistry.put(sRomanPhaseIITestSubmissionManagementClient, romanPhaseIITestSubmissionServerName);

      clientRegistry.put(sHstCycleClient, hstCycleServerName);
      clientRegistry.put(sJwstCycleClient, jwstCycleServerName);
      clientRegistry.put(sRomanCycleClient, romanCycleServerName);

      // The local branch logs the aptserver.version property. The remote branch asks the server
      // itself for its version and also reports the ConnectionManager host and port.
      if (getLocalServer()) {
        Logger.getLogger(APTServers.class.getName()).log(Level.INFO, "Using local APTServer version %d".formatted(version()));
      } else {
        Logger.getLogger(APTServers.class.getName()).log(Level.INFO, "Using APTServer version %d (Host: %s, Port: %d)".formatted(sAPTServerClient.version(), ConnectionManager.getHost(), ConnectionManager.getPort()));
      }
    }

    return clientRegistry;
  }

  /**
   * Reads the aptserver.version system property. When the property is missing or not an integer,
   * Integer.getInteger returns 0, and in selectServer that lets any operational server qualify.
   */
  public static int version() {
    return Integer.getInteger("aptserver.version", 0);
  }

  /**
   * The temporary "deployment note", set from the aptserver.note property.
   * @return the note, or an empty string if none is set.
   */
  public static String getDeploymentNote() {
    return System.getProperty("aptserver.note", "");
  }

  public static String getProperty(String iProperty) {
    return System.getProperty(iProperty);
  }

  /**
   * Reads apt.query.timeout, falling back to 30 when the property is unset or not an integer.
   */
  public static int queryTimeout() {
    return Integer.getInteger("apt.query.timeout", 30);
  }

  /**
   * Returns the name of the server in the connection registry to be used for the server proxies.
   */
  private static String selectServer() {
    // One pass over the registry tracks three candidates: the newest operational server at or
    // above the required version, a test server at exactly that version, and the newest
    // operational server below the bar.
    String lOpServer = null;
    String lTestServer = null;
    String lOldServer = null;
    int lOpServerVer = APTServers.version(); // Operational: this version or later
    int lTestServerVer = APTServers.version();  //Test: this version only
    int lOldServerVer = 0;  //Old: newest older operational version

    //Search the connection registry for compatible servers
    for (String lServerName : ConnectionManager.getRegistry().keySet()) {
      if (lServerName.startsWith(APTServer.SERVER_NAME)) {    //Is this a server?
        // Names are read as SERVER_NAME:version or SERVER_NAME:version:Test. A name with no colon
        // is skipped, and a non-numeric version field makes parseInt throw NumberFormatException
        // out of this method.
        String[] lNameVerTest = lServerName.split(":");             //Break out the bits
        if (lNameVerTest.length > 1) {
          int lVersion = Integer.parseInt(lNameVerTest[1]);           //Get the version
          boolean lTest = lNameVerTest.length > 2 && "Test".equals(lNameVerTest[2]);   //Test servers carry a third "Test" field

          // lTestServerVer is reassigned only to an equal value, so any test server with exactly
          // the required version qualifies, and the last one seen wins if there are several. Test
          // servers of other versions fall through every branch and are ignored.
          if (lTest && (lVersion == lTestServerVer)) {                //Is it a test server of this version?
            lTestServer = lServerName;
            lTestServerVer = lVersion;
          }
          else if (!lTest && (lVersion >= lOpServerVer)){      //Is it an op server, has the right or a later version?
            lOpServer = lServerName;
            lOpServerVer = lVersion;
          }
          else if (!lTest && (lVersion > lOldServerVer)){              //Not a TEST, not a compatible OP version.  But maybe it's the 'newest' among older OP versions
            lOldServer = lServerName;
            lOldServerVer = lVersion;
          }
        }
      }
    }

    // Use an operational server if we can
    if (lOpServer != null)
      return lOpServer;

    // Otherwise use a test server of this version.
    if (lTestServer != null)
      return lTestServer;

    // Priority is operational, then test, then the older fallback. For example, with required
    // version 5 and only 3, 4 and 5:Test present, the test server is returned. With only 3 and 4,
    // the version-4 server is returned. With no matching names at all, the result is null.
    return lOldServer;
  }

  /**
   * Enables the client system
   */
  final static public void setEnabled(boolean iEnabled) {
    AptClient.setEnabled(iEnabled);
  }

  /**
   * Sets whether the embedded local server should be used.
   */
  final static public void setLocalServer(boolean iLocalServer) {
    // Only a real change clears the embedded server cache, so the next getAPTServer call builds a
    // fresh embedded server. The remote cache in sAPTRemoteServer is left as it is.
    if (sUseLocalServer!=iLocalServer){
      sUseLocalServer = iLocalServer;

      // Clear the static cache of the retrieved metaclient if we just changed servers
      sAPTServer = null;
    }
  }

  public static boolean getLocalServer() {
    return sUseLocalServer;
  }

  /**
   * Gets the remote APTServer, selecting it from the connection registry on first use.
   */
  public static synchronized APTServer getRemoteAPTServer() {
    // Selection runs only while nothing is cached. A null selection leaves the cache empty, so the
    // next call searches the registry again.
    if (sAPTRemoteServer==null) {
      String lSelectedServer = selectServer();

      Logger.getLogger(APTServers.class.getName()).log(Level.INFO, "Select server: {0}", lSelectedServer);
      if (lSelectedServer != null) {
        // Shouldn't have to lookup every time (except first)
        sAPTRemoteServer = (APTServer)ConnectionManager.getServer(lSelectedServer, true);
      }
    }
    return sAPTRemoteServer;
  }

  /**
   * Gets the embedded APTServer, creating it if necessary.
   */
  public static synchronized APTServerImpl getAPTServer() {
    if (sAPTServer==null) {
      // Built only when a caller first asks for it. It is then reused until setLocalServer
      // switches mode, setAPTServer replaces it, or connectionFailure clears it.
      sAPTServer = new APTServerImpl(true);
      Logger.getLogger(APTServers.class.getName()).log(Level.INFO, "Using embedded server");
    }
    return sAPTServer;
  }

  /**
   * Lets a caller inject a ready server. Passing null makes the next getAPTServer call build a new
   * one.
   */
  public static synchronized void setAPTServer(APTServerImpl iAPTServer) {
    sAPTServer = iAPTServer;
  }

  /**
   * Clearing both caches makes getAPTServer build a new embedded server and getRemoteAPTServer
   * rerun selectServer on their next calls. The caches are cleared before ConnectionManager is
   * told, and the ping task calls this method each time a ping fails or throws.
   */
  public static void connectionFailure(AptClient iClient) {
    // Reset the APTServer instance caches, under the lock of their getters
    synchronized (APTServers.class) {
      sAPTServer = null;
      sAPTRemoteServer = null;
    }
    ConnectionManager.connectionFailure(iClient);
  }

  @Deprecated
  public static APTIDClient id(String iObservatory, boolean iTest, boolean iWarnsOnFailure) {
    return id(Mission.valueOf(iObservatory), iTest, iWarnsOnFailure);
  }
  public static APTIDClient id(Mission iObservatory, boolean iTest, boolean iWarnsOnFailure) {
    // Only JWST is tested here, so HST, ROMAN and null all receive the HST ID clients.
    if (iObservatory == Mission.JWST)
      return iTest? jwstTestId(iWarnsOnFailure) : jwstId(iWarnsOnFailure);
    else
      return iTest? testId(iWarnsOnFailure) : id(iWarnsOnFailure);
  }

  private static APTIDClient id(boolean iWarnsOnFailure) {
    // The warning flag is stored on the shared singleton. It therefore applies for every holder of
    // this client until the next call resets it.
    sHstIDClient.setWarnsOnFailure(iWarnsOnFailure);
    return sHstIDClient;
  }

  private static APTIDClient testId(boolean iWarnsOnFailure) {
    sHstTestIDClient.setWarnsOnFailure(iWarnsOnFailure);
    return sHstTestIDClient;
  }

  private static APTIDClient jwstId(boolean iWarnsOnFailure) {
    sJwstIDClient.setWarnsOnFailure(iWarnsOnFailure);
    return sJwstIDClient;
  }

  private static APTIDClient jwstTestId(boolean iWarnsOnFailure) {
    sJwstTestIDClient.setWarnsOnFailure(iWarnsOnFailure);
    return sJwstTestIDClient;
  }

  @Deprecated
  public static APTSubmissionClient submission(String iObservatory, String iPhase, boolean iTest, boolean iWarnsOnFailure) {
    return submission(Mission.valueOf(iObservatory), Phase.get(iPhase), iTest, iWarnsOnFailure);
  }
  public static APTSubmissionClient submission(Mission iObservatory, Phase iPhase, boolean iTest, boolean iWarnsOnFailure) {
    // ROMAN ignores iPhase and always gets a Phase II client. Any mission other than JWST or
    // ROMAN, null included, gets an HST client, and a phase other than PHASEI, null included,
    // selects Phase II.
    if (iObservatory == Mission.JWST) {
      if (iPhase == Phase.PHASEI)
        return iTest? jwstPhaseITestSubmission(iWarnsOnFailure) : jwstPhaseISubmission(iWarnsOnFailure);
      else
        return iTest? jwstPhaseIITestSubmission(iWarnsOnFailure) : jwstPhaseIISubmission(iWarnsOnFailure);
    }
    else if (iObservatory == Mission.ROMAN) {
      return iTest ? romanPhaseIITestSubmission(iWarnsOnFailure) : romanPhaseIISubmission(iWarnsOnFailure);
    }
    else {
      if (iPhase == Phase.PHASEI)
        return iTest? phaseITestSubmission(iWarnsOnFailure) : phaseISubmission(iWarnsOnFailure);
      else
        return iTest? phaseIITestSubmission(iWarnsOnFailure) : phaseIISubmission(iWarnsOnFailure);
    }
  }

  private static APTSubmissionClient phaseISubmission(boolean iWarnsOnFailure) {
    sPhaseISubmissionClient.setWarnsOnFailure(iWarnsOnFailure);
    return sPhaseISubmissionClient;
  }

  private static APTSubmissionClient phaseIISubmission(boolean iWarnsOnFailure) {
    sPhaseIISubmissionClient.setWarnsOnFailure(iWarnsOnFailure);
    return sPhaseIISubmissionClient;
  }

  private static APTSubmissionClient phaseITestSubmission(boolean iWarnsOnFailure) {
    sPhaseITestSubmissionClient.setWarnsOnFailure(iWarnsOnFailure);
    return sPhaseITestSubmissionClient;
  }

  private static APTSubmissionClient phaseIITestSubmission(boolean iWarnsOnFailure) {
    sPhaseIITestSubmissionClient.setWarnsOnFailure(iWarnsOnFailure);
    return sPhaseIITestSubmissionClient;
  }

  private static APTSubmissionClient jwstPhaseISubmission(boolean iWarnsOnFailure) {
    sJwstPhaseISubmissionClient.setWarnsOnFailure(iWarnsOnFailure);
    return sJwstPhaseISubmissionClient;
  }

  private static APTSubmissionClient jwstPhaseITestSubmission(boolean iWarnsOnFailure) {
    sJwstPhaseITestSubmissionClient.setWarnsOnFailure(iWarnsOnFailure);
    return sJwstPhaseITestSubmissionClient;
  }

  private static APTSubmissionClient jwstPhaseIISubmission(boolean iWarnsOnFailure) {
    sJwstPhaseIISubmissionClient.setWarnsOnFailure(iWarnsOnFailure);
    return sJwstPhaseIISubmissionClient;
  }

  private static APTSubmissionClient jwstPhaseIITestSubmission(boolean iWarnsOnFailure) {
    sJwstPhaseIITestSubmissionClient.setWarnsOnFailure(iWarnsOnFailure);
    return sJwstPhaseIITestSubmissionClient;
  }

  private static APTSubmissionClient romanPhaseIISubmission(boolean iWarnsOnFailure) {
    sRomanPhaseIISubmissionClient.setWarnsOnFailure(iWarnsOnFailure);
    return sRomanPhaseIISubmissionClient;
  }

  private static APTSubmissionClient romanPhaseIITestSubmission(boolean iWarnsOnFailure) {
    sRomanPhaseIITestSubmissionClient.setWarnsOnFailure(iWarnsOnFailure);
    return sRomanPhaseIITestSubmissionClient;
  }

  /**
   * As with the ID and submission clients, the flag passed here is written to one shared instance
   * and stays in effect for all of its holders.
   */
  public static MOSSClient moss(boolean iWarnsOnFailure) {
    sMOSSClient.setWarnsOnFailure(iWarnsOnFailure);
    return sMOSSClient;
  }

  public static MailClient mail(boolean iWarnsOnFailure) {
    sMailClient.setWarnsOnFailure(iWarnsOnFailure);
    return sMailClient;
  }
  
  public static ProperClient proper(boolean iWarnsOnFailure) {
    sProperClient.setWarnsOnFailure(iWarnsOnFailure);
    return sProperClient;
  }
  
  public static HorizonsClient horizons(boolean iWarnsOnFailure) {
    sHorizonsClient.setWarnsOnFailure(iWarnsOnFailure);
    return sHorizonsClient;
  }
  
  /**
   * Gets the Address Server client.
   */
  public static AddressClient address(boolean iWarnsOnFailure) {
    // The overload without Properties uses the null key, so all such callers share one default
    // address client.
    return address(null, iWarnsOnFailure);
  }

  /**
   * Gets the Address Server client.
   */
  public static AddressClient address(Properties iProperties, boolean iWarnsOnFailure) {
    // The factory runs only on a cache miss, so a client is registered once for each distinct
    // Properties content. The warning flag is applied on every call, whether the lookup hits or
    // misses.
    AddressClient lAddressClient = addressClientMap.computeIfAbsent(iProperties, APTServers::newAddressClient);
    lAddressClient.setWarnsOnFailure(iWarnsOnFailure);
    return lAddressClient;
  }

  private static AddressClient newAddressClient(Properties iProperties) {
    AddressClient lAddressClient = new AddressClient(iProperties);
    // Because registration happens inside the factory, getClientRegistry can run while the map's
    // lock is held. On its first call that includes the whole registry build and its version log.
    getClientRegistry().put(lAddressClient, addressServerName);
    return lAddressClient;
  }
  
  /**
   * Gets the Opportunity server client.
   */
  public static OpportunityClient opportunity(boolean iWarnsOnFailure) {
    return opportunity(null, iWarnsOnFailure);
  }

  /**
   * Gets the Opportunity server client.
   */
  public static OpportunityClient opportunity(Properties iProperties, boolean iWarnsOnFailure) {
    // This follows the same pattern as address but keeps its own map, so an equal Properties
    // object still yields a separate client for each server type.
    OpportunityClient lOpportunityClient = opportunityClientMap.computeIfAbsent(iProperties, APTServers::newOpportunityClient);
    lOpportunityClient.setWarnsOnFailure(iWarnsOnFailure);
    return lOpportunityClient;
  }

  private static OpportunityClient newOpportunityClient(Properties iProperties) {
    OpportunityClient lOpportunityClient = new OpportunityClient(iProperties);
    getClientRegistry().put(lOpportunityClient, opportunityServerName);
    return lOpportunityClient;
  }

  /**
   * Gets the Parallel Slot server client.
   */
  public static PureParallelSlotClient jwstParallel(boolean iWarnsOnFailure) {
    return jwstParallel(null, iWarnsOnFailure);
  }

  /**
   * Gets the Parallel Slot server client.
   */
  public static PureParallelSlotClient jwstParallel(Properties iProperties, boolean iWarnsOnFailure) {
    PureParallelSlotClient lPureParallelSlotClient = parallelClientMap.computeIfAbsent(iProperties, APTServers::newPureParallelSlotClient);
    lPureParallelSlotClient.setWarnsOnFailure(iWarnsOnFailure);
    return lPureParallelSlotClient;
  }

  private static PureParallelSlotClient newPureParallelSlotClient(Properties iProperties) {
    PureParallelSlotClient lPureParallelSlotClient = new PureParallelSlotClient(iProperties);
    getClientRegistry().put(lPureParallelSlotClient, parallelSlotServerName);
    return lPureParallelSlotClient;
  }

  /**
   * Gets the HST Status server client.
   */
  public static StatusClient hstStatus(boolean iWarnsOnFailure) {
    return hstStatus(null, iWarnsOnFailure);
  }

  /**
   * Gets the HST Status server client.
   */
  public static StatusClient hstStatus(Properties iProperties, boolean iWarnsOnFailure) {
    StatusClient lHstStatusClient = hstStatusClientMap.computeIfAbsent(iProperties, APTServers::newHstStatusClient);
    lHstStatusClient.setWarnsOnFailure(iWarnsOnFailure);
    return lHstStatusClient;
  }

  private static StatusClient newHstStatusClient(Properties iProperties) {
    StatusClient lStatusClient = new StatusClient(iProperties);
    getClientRegistry().put(lStatusClient, hstStatusServerName);
    return lStatusClient;
  }

  /**
   *  Gets the JWST Status server client
   */
  public static edu.belsavel.apt.jwst.StatusClient jwstStatus(boolean iWarnsOnFailure) {
    // Delegates to INSTANCE, which setInstance can replace. None of the other status getters go
    // through it.
    return INSTANCE.jwstStatus(iWarnsOnFailure);
  }

  public static edu.belsavel.apt.jwst.StatusClient jwstStatus(Properties iProperties, boolean iWarnsOnFailure) {
    return INSTANCE.jwstStatus(iProperties, iWarnsOnFailure);
  }

  /**
   * Kept in APTServers so that DefaultAptServersImpl can use it as its factory through a method
   * reference.
   */
  private static edu.belsavel.apt.jwst.StatusClient newJwstStatusClient(Properties iProperties) {
    edu.belsavel.apt.jwst.StatusClient lStatusClient = new edu.belsavel.apt.jwst.StatusClient(iProperties);
    getClientRegistry().put(lStatusClient, jwstStatusServerName);
    return lStatusClient;
  }

  /**
   *  Gets the Roman Status server client
   */
  public static edu.belsavel.apt.roman.StatusClient romanStatus(boolean iWarnsOnFailure) {
    // As with the other default overloads, this uses the shared null-key entry of the Roman status
    // map.
    return romanStatus(null, iWarnsOnFailure);
  }

  /**
   *  Gets the Roman Status server client
   */
  public static edu.belsavel.apt.roman.StatusClient romanStatus(Properties iProperties, boolean iWarnsOnFailure) {
    edu.belsavel.apt.roman.StatusClient lStatusClient = romanStatusClientMap.computeIfAbsent(iProperties, APTServers::newRomanStatusClient);
    lStatusClient.setWarnsOnFailure(iWarnsOnFailure);
    return lStatusClient;
  }

  private static edu.belsavel.apt.roman.StatusClient newRomanStatusClient(Properties iProperties) {
    edu.belsavel.apt.roman.StatusClient lStatusClient = new edu.belsavel.apt.roman.StatusClient(iProperties);
    getClientRegistry().put(lStatusClient, romanStatusServerName);
    return lStatusClient;
  }

  public static AssociationCandidatesClient associationCandidates(boolean iWarnsOnFailure) {
    return associationCandidates(null, iWarnsOnFailure);
  }

  public static AssociationCandidatesClient associationCandidates(Properties iProperties, boolean iWarnsOnFailure) {
    AssociationCandidatesClient lAssociationCandidatesClient = associationCandidatesClientMap.computeIfAbsent(iProperties, APTServers::newAssociationCandidatesClient);
    lAssociationCandidatesClient.setWarnsOnFailure(iWarnsOnFailure);
    return lAssociationCandidatesClient;
  }

  private static AssociationCandidatesClient newAssociationCandidatesClient(Properties iProperties) {
    AssociationCandidatesClient lAssociationCandidatesClient = new AssociationCandidatesClient(iProperties);
    getClientRegistry().put(lAssociationCandidatesClient, associationCandidatesServerName);
    return lAssociationCandidatesClient;
  }

  /***
   * Convenience method to get the appropriate APTCycleClient based on the observatory.
   *
   * @param iObservatory String representing the observatory, a Mission constant name
   * @param iWarnsOnFailure Whether or not the APTCycleClient should display a warning in the UI if it fails (usually
   *                        should be true when triggered by the user and false when triggered automatically in the
   *                        background).
   * @return Appropriate APTCycleClient given the provided observatory.
   */
  public static APTCycleClient aptCycle(String iObservatory, boolean iWarnsOnFailure) {
    // A lowercase or unknown name throws IllegalArgumentException from Mission.valueOf before any
    // client is chosen.
    return aptCycle(Mission.valueOf(iObservatory), iWarnsOnFailure);
  }
  public static APTCycleClient aptCycle(Mission iObservatory, boolean iWarnsOnFailure) {
    // Each mission has one cached client, registered with the others. A null iObservatory falls
    // through every comparison and returns null.
    APTCycleClient lAPTCycleClient = null;
    // The flag is set inside each branch, so nothing is dereferenced when no branch matches.
    if (iObservatory == Mission.HST) {
      lAPTCycleClient = sHstCycleClient;
      lAPTCycleClient.setWarnsOnFailure(iWarnsOnFailure);
    } else if (iObservatory == Mission.JWST) {
      lAPTCycleClient = sJwstCycleClient;
      lAPTCycleClient.setWarnsOnFailure(iWarnsOnFailure);
    } else if (iObservatory == Mission.ROMAN) {
      lAPTCycleClient = sRomanCycleClient;
      lAPTCycleClient.setWarnsOnFailure(iWarnsOnFailure);
    }
    return lAPTCycleClient;
  }

  public static HstApprovedPhaseISpecialRequirementsClient hstApprovedSrsClient() {
    // The key is always null, so at most one client exists, and its constructor receives null as
    // its Properties.
    final HstApprovedPhaseISpecialRequirementsClient lClient = hstApprovedPhaseISpecialRequirementsClientMap.computeIfAbsent(null, HstApprovedPhaseISpecialRequirementsClient::new);
    // Registration runs on every call, which rewrites the same entry in the concurrent registry.
    // Unlike the factory-based getters, it happens outside the map's lock, and no warning flag is
    // set.
    getClientRegistry().put(lClient, hstApprovedSpecialRequirementsServerName);
    return lClient;
  }

  public static ProposalLibraryClient proposalLibrary() {
    // This follows the same single-client pattern as hstApprovedSrsClient, again with no warning
    // flag applied.
    final ProposalLibraryClient lClient = proposalLibraryClientMap.computeIfAbsent(null, ProposalLibraryClient::new);
    getClientRegistry().put(lClient, proposalLibraryServerName);
    return lClient;
  }


  /***
   * Return the RejectionWindowClientImpl based on these Properties
   *
   * @param iProperties Properties used to create the client
   * @param iWarnsOnFailure whether to show a dialog
   * @return the cached or newly created client
   */
  public static RejectionWindowClientImpl rejectionWindow(Properties iProperties, boolean iWarnsOnFailure) {
    // There is no overload without Properties. Passing null uses a shared null-key entry, as the
    // other getters do.
    RejectionWindowClientImpl lRejectionClient = sRejectionWindowClientMap.computeIfAbsent(iProperties, APTServers::newRejectionWindowClient);
    lRejectionClient.setWarnsOnFailure(iWarnsOnFailure);
    return lRejectionClient;
  }

  /***
   * Convenience method to get a new RejectionWindowClientImpl
   */
  private static RejectionWindowClientImpl newRejectionWindowClient(Properties iProperties) {
    RejectionWindowClientImpl lRejectionWindowClient = new RejectionWindowClientImpl(iProperties);
    getClientRegistry().put(lRejectionWindowClient, rejectionWindowServerName);
    return lRejectionWindowClient;
  }

  @Deprecated
  public static APTSubmissionServerManagerClient submissionManager(String iObservatory, String iPhase, boolean iTest, boolean iWarnsOnFailure) {
    // Phase.get maps any text other than "Phase I" to PHASEII, so an unexpected phase string
    // yields Phase II clients.
    return submissionManager(Mission.valueOf(iObservatory), Phase.get(iPhase), iTest, iWarnsOnFailure);
  }
  public static APTSubmissionServerManagerClient submissionManager(Mission iObservatory, Phase iPhase, boolean iTest, boolean iWarnsOnFailure) {
    // A null mission or phase makes this switch throw NullPointerException.
    switch (iObservatory) {
      case HST:
        switch (iPhase) {
          case PHASEI:
            return iTest ? phaseITestSubmissionManager(iWarnsOnFailure) : phaseISubmissionManager(iWarnsOnFailure);
          case PHASEII:
            return iTest ? phaseIITestSubmissionManager(iWarnsOnFailure) : phaseIISubmissionManager(iWarnsOnFailure);
        }
      case JWST:
        switch (iPhase) {
          case PHASEI:
            return iTest ? jwstPhaseITestSubmissionManager(iWarnsOnFailure) : jwstPhaseISubmissionManager(iWarnsOnFailure);
          case PHASEII:
            return iTest ? jwstPhaseIITestSubmissionManager(iWarnsOnFailure) : jwstPhaseIISubmissionManager(iWarnsOnFailure);
        }
      case ROMAN:
        switch (iPhase) {
          case PHASEI:
            return null;
          case PHASEII:
            return iTest ? romanPhaseIITestSubmissionManager(iWarnsOnFailure) : romanPhaseIISubmissionManager(iWarnsOnFailure);
        }
    }

    throw new IllegalStateException(String.format("No client found for %s, %s, %s.", iObservatory, iPhase, iTest));
  }
  private static APTSubmissionServerManagerClient phaseISubmissionManager(boolean iWarnsOnFailure) {
    sPhaseISubmissionManagementClient.setWarnsOnFailure(iWarnsOnFailure);
    return sPhaseISubmissionManagementClient;
  }

  private static APTSubmissionServerManagerClient phaseITestSubmissionManager(boolean iWarnsOnFailure) {
    sPhaseITestSubmissionManagementClient.setWarnsOnFailure(iWarnsOnFailure);
    return sPhaseITestSubmissionManagementClient;
  }

  private static APTSubmissionServerManagerClient phaseIISubmissionManager(boolean iWarnsOnFailure) {
    sPhaseIISubmissionManagementClient.setWarnsOnFailure(iWarnsOnFailure);
    return sPhaseIISubmissionManagementClient;
  }

  private static APTSubmissionServerManagerClient phaseIITestSubmissionManager(boolean iWarnsOnFailure) {
    sPhaseIITestSubmissionManagementClient.setWarnsOnFailure(iWarnsOnFailure);
    return sPhaseIITestSubmissionManagementClient;
  }

  private static APTSubmissionServerManagerClient jwstPhaseISubmissionManager(boolean iWarnsOnFailure) {
    sJwstPhaseISubmissionManagementClient.setWarnsOnFailure(iWarnsOnFailure);
    return sJwstPhaseISubmissionManagementClient;
  }

  private static APTSubmissionServerManagerClient jwstPhaseITestSubmissionManager(boolean iWarnsOnFailure) {
    sJwstPhaseITestSubmissionManagementClient.setWarnsOnFailure(iWarnsOnFailure);
    return sJwstPhaseITestSubmissionManagementClient;
  }

  private static APTSubmissionServerManagerClient jwstPhaseIISubmissionManager(boolean iWarnsOnFailure) {
    sJwstPhaseIISubmissionManagementClient.setWarnsOnFailure(iWarnsOnFailure);
    return sJwstPhaseIISubmissionManagementClient;
  }

  private static APTSubmissionServerManagerClient jwstPhaseIITestSubmissionManager(boolean iWarnsOnFailure) {
    sJwstPhaseIITestSubmissionManagementClient.setWarnsOnFailure(iWarnsOnFailure);
    return sJwstPhaseIITestSubmissionManagementClient;
  }

  private static APTSubmissionServerManagerClient romanPhaseIISubmissionManager(boolean iWarnsOnFailure) {
    sRomanPhaseIISubmissionManagementClient.setWarnsOnFailure(iWarnsOnFailure);
    return sRomanPhaseIISubmissionManagementClient;
  }

  private static APTSubmissionServerManagerClient romanPhaseIITestSubmissionManager(boolean iWarnsOnFailure) {
    sRomanPhaseIITestSubmissionManagementClient.setWarnsOnFailure(iWarnsOnFailure);
    return sRomanPhaseIITestSubmissionManagementClient;
  }

  public static void setOnLine(boolean iOnLine) {
    // The ping task calls this after a successful ping. The offline path goes through
    // connectionFailure instead.
    ConnectionManager.setOnLine(iOnLine);
  }

  /**
   * Pings the APT Server and updates the online state.
   */
  private static class APTServerPing extends TimerTask {

    /**
     * The timer fires every 2 seconds, so a rate of 15 ticks gives one ping per 30 seconds. The
     * online and offline states use the same spacing.
     */
    private static final int ONLINE_PING_RATE = 15; // 30 seconds
    private static final int OFFLINE_PING_RATE = 15; // 30 seconds

    /**
     * Counts timer ticks. A ping happens on each tick where counter is a multiple of rate.
     */
    private int counter = 0;
    /**
     * With rate 1, the first tick (counter 1) pings. After that, rate 15 puts the next pings on
     * ticks 15, 30, 45 and so on.
     */
    private int rate = 1; // first time ping immediately

    @Override
    public void run() {
      // A false reply and a thrown exception are both handled as offline.
      if (++counter % rate == 0) {
        try {
          if (sAPTServerClient.ping()) {
            doOnline();
          } else {
            doOffline();
          }
        } catch (Exception ex) {
          // Catching Exception keeps the task running. An exception escaping run would cancel the
          // Timer and stop every later ping.
          doOffline();
        }
      }
    }

    private void doOnline() {
      rate = ONLINE_PING_RATE;
      // Marks the connection online and leaves the cached servers in place.
      setOnLine(true);
    }

    private void doOffline() {
      rate = OFFLINE_PING_RATE;
      // Going offline calls connectionFailure, which also drops both cached servers, so the next
      // lookup selects a server again.
      APTServers.connectionFailure(sAPTServerClient);
    }

  }

  public static void monitorConnection() {
    // The first run is immediate, then the task repeats every 2000 ms. Each call schedules another
    // task on the same timer, so calling this twice doubles the pings.
    sServerPingTimer.schedule(new APTServerPing(), 0, 1000*2);
  }

  /**
   * The default behavior behind INSTANCE. It is public and not final, so a subclass can override
   * the JWST status lookup and be installed with setInstance.
   */
  public static class DefaultAptServersImpl {

    public edu.belsavel.apt.jwst.StatusClient jwstStatus(boolean iWarnsOnFailure) {
      return jwstStatus(null, iWarnsOnFailure);
    }

    public edu.belsavel.apt.jwst.StatusClient jwstStatus(Properties iProperties, boolean iWarnsOnFailure) {
      // Uses the outer static cache and factory, so every instance of this class shares one set of
      // JWST status clients.
      edu.belsavel.apt.jwst.StatusClient lJwstStatusClient = jwstStatusClientMap.computeIfAbsent(iProperties, APTServers::newJwstStatusClient);
      lJwstStatusClient.setWarnsOnFailure(iWarnsOnFailure);
      return lJwstStatusClient;
    }

  }

}
