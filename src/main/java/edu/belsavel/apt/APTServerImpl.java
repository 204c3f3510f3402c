package edu.belsavel.apt;

import edu.belsavel.apt.horizons.HorizonsServerImpl;
import edu.belsavel.apt.hst.AddressServerImpl;
import edu.belsavel.apt.hst.HstCycleServerImpl;
import edu.belsavel.apt.hst.HstIDServerImpl;
import edu.belsavel.apt.hst.HstSubmissionNotifier;
import edu.belsavel.apt.hst.HstSubmissionServerImpl;
import edu.belsavel.apt.hst.OpportunityServerImpl;
import edu.belsavel.apt.hst.StatusServerImpl;
import edu.belsavel.apt.hst.approvedspecialrequirements.HstApprovedPhaseISpecialRequirementsServerImpl;
import edu.belsavel.apt.jwst.AssociationCandidatesServerImpl;
import edu.belsavel.apt.jwst.JwstCycleServerImpl;
import edu.belsavel.apt.jwst.JwstIDServerImpl;
import edu.belsavel.apt.jwst.JwstSubmissionNotifier;
import edu.belsavel.apt.jwst.JwstSubmissionServerImpl;
import edu.belsavel.apt.jwst.PureParallelSlotServerImpl;
import edu.belsavel.apt.roman.RomanCycleServerImpl;
import edu.belsavel.apt.roman.RomanSubmissionServerImpl;
import edu.belsavel.apt.server.RejectionWindowServer;
import edu.belsavel.apt.server.RejectionWindowServerImpl;
import edu.belsavel.hst.database.DatabaseConnector;
import edu.belsavel.utilities.SystemProperties;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * APT servlet that owns one set of per-observatory servers for a connection context. When run from
 * main, it publishes each server under its registry name in an embedded Tomcat.
 */
public class APTServerImpl extends AptServlet implements APTServer {

    // Tomcat instance used by this server
    private static final Tomcat sTomcat = new Tomcat();

    // Server logger
    private static final Logger logger = Logger.getLogger(APTServer.class.getName());

    // For storing server in pref file
    private static final Preferences preferences = Preferences.userRoot().node("edu/belsavel/apt/server");

    // Map of all the server objects inside this server indexed by Properties object
    private static final Map<Properties, APTServerImpl> APTSERVERS = new HashMap<>();

    /**
     * The same user name is passed to every submission server.
     */
    private static final String FTP_USER = "newprop";

    /**
     * Opens the version paragraph, which doGet closes with "</p>".
     */
    static final String HTML_VERSION_LABEL = "<p>Version: ";

    /**
     * When true, the ID, submission, MOSS and Horizons servers are left null. Every instance made
     * through getAPTServer copies this value.
     */
    private final boolean localServer;

    // ID Server
    private final APTIDServerImpl hstIDServer;
    /**
     * Operational and test ID servers exist side by side in every instance. Which one a client
     * uses does not depend on the mode stored for isTest.
     */
    private final APTIDServerImpl hstTestIDServer;
    private final APTIDServerImpl jwstIDServer;
    private final APTIDServerImpl jwstTestIDServer;

    // Phase I, II, and test Submission Servers
    private final APTSubmissionServerImpl hstPhaseISubmissionServer;
    private final APTSubmissionServerImpl hstPhaseIISubmissionServer;
    private final APTSubmissionServerImpl hstPhaseITestSubmissionServer;
    private final APTSubmissionServerImpl hstPhaseIITestSubmissionServer;
    private final APTSubmissionServerImpl jwstPhaseISubmissionServer;
    private final APTSubmissionServerImpl jwstPhaseIISubmissionServer;
    private final APTSubmissionServerImpl jwstPhaseITestSubmissionServer;
    private final APTSubmissionServerImpl jwstPhaseIITestSubmissionServer;
    private final APTSubmissionServerImpl romanPhaseIITestSubmissionServer;
    private final APTSubmissionServerImpl romanPhaseIISubmissionServer;


    // Cycle declaration server for all observatories
    private final APTCycleServerImpl hstCycleServer;
    private final APTCycleServerImpl jwstCycleServer;
    private final APTCycleServerImpl romanCycleServer;

    // MOSS Server for animated MOSs graphics
    private final MOSSServerImpl mossServer;

    // AddressServer for reading and maintaining user accounts
    private final AddressServerImpl addressServer;

    // ProperServer for reading and maintaining Proper accounts
    private final ProperServerImpl properServer;

    // Server for managing proposal libraries
    private final ProposalLibraryServer proposalLibraryServer;

    // Horizons server for fetching planetary ephemeris data
    private final HorizonsServerImpl horizonsServer;

    // OpportunityServer for reading and maintaining opportunity and attachement info
    private final OpportunityServerImpl opportunityServer;

    // PureParallelSlotServer to provide info about Pure Parallel observation and opportunities
    private final PureParallelSlotServerImpl parallelSlotServer;

    // StatusServerImpl for getting information about the server
    private final StatusServerImpl hstStatusServer;
    /**
     * Fully qualified because the simple name StatusServerImpl is already imported for the HST
     * status server.
     */
    private final edu.belsavel.apt.jwst.StatusServerImpl jwstStatusServer;
    private final edu.belsavel.apt.roman.StatusServerImpl romanStatusServer;

    // Association Candidate server for retieving a list of candidate assoc sets for a target
    private final AssociationCandidatesServerImpl associationCandidatesServerImpl;

    // Server for getting Phase I Special Requirements
    private final HstApprovedPhaseISpecialRequirementsServerImpl hstApprovedSpecialRequirementsServer;

    // Rejection Window Server
    private final RejectionWindowServerImpl rejectionWindowServer;


    // Servers registered in a map indexed by name
    private HashMap<String, AptServlet> serverRegistry = new HashMap<>();

    /**
     * Default instance with no connection context; instances for other contexts are created on
     * demand by getAPTServer.
     */
    public APTServerImpl(boolean iLocalServer) {
        this(null, iLocalServer);
    }

    /**
     * All servers and database clients are created eagerly here, a fresh set on every call.
     */
    public APTServerImpl(Properties iProps, boolean iLocalServer) {

        localServer = iLocalServer;

        // HST ID Server
        hstIDServer = localServer ? null : new HstIDServerImpl(APTServers.Mode.OPERATIONAL, iProps);
        // When localServer is true, the ID, submission, MOSS and Horizons servers are all null.
        // The cycle, address, status and other servers are built in both cases.
        hstTestIDServer = localServer ? null : new HstIDServerImpl(APTServers.Mode.TEST, iProps);

        // JWST ID Server
        jwstIDServer = localServer ? null : new JwstIDServerImpl(APTServers.Mode.OPERATIONAL, iProps);
        jwstTestIDServer = localServer ? null : new JwstIDServerImpl(APTServers.Mode.TEST, iProps);

        // Rejection Window Server
        rejectionWindowServer = new RejectionWindowServerImpl(new DBClient(DatabaseConnector.DbPropertySet.APTDB, iProps));

        // HST Phase I
        SubmissionNotifier lNotifier = new HstSubmissionNotifier(APTServers.getProperty("phase1.notification.email"), false);
        // Every submission server shares the single rejectionWindowServer built above, so that
        // server must be constructed first. The notifier is built even when localServer is true,
        // and then goes unused. The integer argument is the phase, 1 or 2, matching the submission
        // path, and the boolean before the rejection server marks the test server.
        hstPhaseISubmissionServer = localServer ? null : new HstSubmissionServerImpl("submissions/hst/phase1", FTP_USER, lNotifier, iProps, 1, false, rejectionWindowServer);

        // HST Phase II
        hstPhaseIISubmissionServer = localServer ? null : new HstSubmissionServerImpl("submissions/hst/phase2", FTP_USER, null, iProps, 2, false, rejectionWindowServer);

        // HST Phase I Test
        lNotifier = new HstSubmissionNotifier(APTServers.getProperty("phase1.test.notification.email"), true);
        hstPhaseITestSubmissionServer = localServer ? null : new HstSubmissionServerImpl("submissions/hst/phase1/test", FTP_USER, lNotifier, iProps, 1, true, rejectionWindowServer);

        // HST Phase II Test
        hstPhaseIITestSubmissionServer = localServer ? null : new HstSubmissionServerImpl("submissions/hst/phase2/test", FTP_USER, null, iProps, 2, true, rejectionWindowServer);

        // JWST Phase I
        lNotifier = new JwstSubmissionNotifier(APTServers.getProperty("phase1.notification.email"), false);
        jwstPhaseISubmissionServer = localServer ? null : new JwstSubmissionServerImpl("submissions/jwst/phase1", FTP_USER, lNotifier, iProps, false, rejectionWindowServer);

        // JWST Phase II
        jwstPhaseIISubmissionServer = localServer ? null : new JwstSubmissionServerImpl("submissions/jwst/phase2", FTP_USER, null, iProps, false, rejectionWindowServer);

        // JWST Phase I Test
        lNotifier = new JwstSubmissionNotifier(APTServers.getProperty("phase1.test.notification.email"), true);
        jwstPhaseITestSubmissionServer = localServer ? null : new JwstSubmissionServerImpl("submissions/jwst/phase1/test", FTP_USER, lNotifier, iProps, true, rejectionWindowServer);

        // JWST Phase II Test
        jwstPhaseIITestSubmissionServer = localServer ? null : new JwstSubmissionServerImpl("submissions/jwst/phase2/test", FTP_USER, null, iProps, true, rejectionWindowServer);

        // ROMAN Phase II Test
        romanPhaseIITestSubmissionServer = localServer ? null : new RomanSubmissionServerImpl("submissions/roman/phase2/test", FTP_USER, null, iProps, true, rejectionWindowServer);

        // ROMAN Phase II
        romanPhaseIISubmissionServer = localServer ? null : new RomanSubmissionServerImpl("submissions/roman/phase2", FTP_USER, null, iProps, false, rejectionWindowServer);

        // Cycle declaration servers
        hstCycleServer = new HstCycleServerImpl(iProps);
        // Cycle servers are built even on a local server.
        jwstCycleServer = new JwstCycleServerImpl(iProps);
        romanCycleServer = new RomanCycleServerImpl(iProps);

        // MOSS server to provide MOSs graphics in HTML forms
        mossServer = localServer ? null : new MOSSServerImpl();

        // Planetary ephemeris servers
        horizonsServer = localServer ? null : new HorizonsServerImpl(iProps);

        // Address Server for reading and maintaining user account information.
        addressServer = new AddressServerImpl(iProps);

        // Proper Server for reading and maintaining Proper account information.
        properServer = new ProperServerImpl(iProps);

        // Proposal Library Server for managing SI proposal libraries
        proposalLibraryServer = new ProposalLibraryServer(iProps);

        // Opportunity Server for reading and maintaining opportunities and attachments
        opportunityServer = new OpportunityServerImpl(iProps);

        // PureParallelSlotServer for Pure Parallel opportunities
        parallelSlotServer = new PureParallelSlotServerImpl(iProps);

        // Status server for getting prop req times for HST observatory
        hstStatusServer = new StatusServerImpl(iProps);

        // Status server for getting prop req times for JWST observatory
        jwstStatusServer = new edu.belsavel.apt.jwst.StatusServerImpl(iProps);

        // Status server for getting prop req times for ROMAN observatory
        romanStatusServer = new edu.belsavel.apt.roman.StatusServerImpl(iProps);


        // Server for using the association generator
        associationCandidatesServerImpl = new AssociationCandidatesServerImpl(iProps);

        // HST Approved special requirements server for Phase II import
        hstApprovedSpecialRequirementsServer = new HstApprovedPhaseISpecialRequirementsServerImpl(new DBClient(DatabaseConnector.DbPropertySet.ASSIST, iProps));

        // Add servers to registery map
        serverRegistry.put(APTServers.aptServerName, this);
        // HashMap accepts null values, so on a local server these entries exist but map to null.
        serverRegistry.put(APTServers.hstIDServerName, hstIDServer);
        serverRegistry.put(APTServers.hstTestIDServerName, hstTestIDServer);
        serverRegistry.put(APTServers.jwstIDServerName, jwstIDServer);
        serverRegistry.put(APTServers.jwstTestIDServerName, jwstTestIDServer);
        serverRegistry.put(APTServers.hstPhaseISubmissionServerName, hstPhaseISubmissionServer);
        serverRegistry.put(APTServers.hstPhaseIISubmissionServerName, hstPhaseIISubmissionServer);
        serverRegistry.put(APTServers.hstPhaseITestSubmissionServerName, hstPhaseITestSubmissionServer);
        serverRegistry.put(APTServers.hstPhaseIITestSubmissionServerName, hstPhaseIITestSubmissionServer);
        serverRegistry.put(APTServers.jwstPhaseISubmissionServerName, jwstPhaseISubmissionServer);
        serverRegistry.put(APTServers.jwstPhaseIISubmissionServerName, jwstPhaseIISubmissionServer);
        serverRegistry.put(APTServers.jwstPhaseITestSubmissionServerName, jwstPhaseITestSubmissionServer);
        serverRegistry.put(APTServers.jwstPhaseIITestSubmissionServerName, jwstPhaseIITestSubmissionServer);
        serverRegistry.put(APTServers.romanPhaseIITestSubmissionServerName, romanPhaseIITestSubmissionServer);
        serverRegistry.put(APTServers.romanPhaseIISubmissionServerName, romanPhaseIISubmissionServer);
        serverRegistry.put(APTServers.mossServerName, mossServer);
        serverRegistry.put(APTServers.addressServerName, addressServer);
        serverRegistry.put(APTServers.properServerName, properServer);
        serverRegistry.put(APTServers.horizonsServerName, horizonsServer);
        serverRegistry.put(APTServers.opportunityServerName, opportunityServer);
        serverRegistry.put(APTServers.parallelSlotServerName, parallelSlotServer);
        serverRegistry.put(APTServers.hstStatusServerName, hstStatusServer);
        serverRegistry.put(APTServers.jwstStatusServerName, jwstStatusServer);
        serverRegistry.put(APTServers.romanStatusServerName, romanStatusServer);
        serverRegistry.put(APTServers.associationCandidatesServerName, associationCandidatesServerImpl);
        serverRegistry.put(APTServers.hstCycleServerName, hstCycleServer);
        serverRegistry.put(APTServers.jwstCycleServerName, jwstCycleServer);
        serverRegistry.put(APTServers.romanCycleServerName, romanCycleServer);
        serverRegistry.put(APTServers.hstApprovedSpecialRequirementsServerName, hstApprovedSpecialRequirementsServer);
        // The mail server is the process-wide MailServerImpl instance, so every context's registry
        // holds the same object.
        serverRegistry.put(APTServers.mailServerName, getMailServer());
        serverRegistry.put(APTServers.proposalLibraryServerName, proposalLibraryServer);
        serverRegistry.put(APTServers.rejectionWindowServerName, rejectionWindowServer);

    }


    /**
     * Returns the server set for one connection context, creating it on first use. A null context
     * means this instance itself. Other contexts are keys in the static APTSERVERS map. Properties
     * is a Hashtable, so keys compare by content: two separate Properties objects with equal
     * entries share one server set. Changing a Properties object after it has been used here
     * leaves its entry unreachable under the new contents. Entries are never removed, so each
     * distinct property set keeps its full set of servers and database clients for the life of the
     * JVM.
     */
    public synchronized APTServerImpl getAPTServer(Properties iProps) {

        // If the provided properties are null return this server (which is a default
        // server instance created with no properties)
        if (iProps == null) {
            return this;
        }

        // If this server does not contain a this instance of servers create them
        if (!APTSERVERS.containsKey(iProps)) {
            // The new instance takes this instance's localServer flag, so a local server never
            // builds ID or submission servers for any context.
            APTSERVERS.put(iProps, new APTServerImpl(iProps, localServer));
        }

        // Return the server object
        return APTSERVERS.get(iProps);
    }


    /**
     * Returns the live registry map of the chosen context, not a copy, so changes made by a caller
     * are seen by that server.
     */
    public HashMap<String, AptServlet> getServerRegistry(Properties iProps) {
        return getAPTServer(iProps).serverRegistry;
    }

    @Override
    protected void doGet (HttpServletRequest iRequest, HttpServletResponse iResponse) throws IOException, ServletException {

        // Must match the "/aptServer" mapping that main builds from the registry key.
        // getRequestURI excludes the query string, so "/aptServer?x=1" still matches. Any other
        // URI falls through to the parent handler.
        if (("/" + APTServers.aptServerName).equals(iRequest.getRequestURI())) {

            PrintWriter writer = iResponse.getWriter();
            writer.println("<html><title>APT Server Information</title><body>");
            writer.println("<h1>APT Server Information</h1>");
            writer.println(HTML_VERSION_LABEL + version() + "</p>");
            writer.println("</body></html>");

        } else {
            super.doGet(iRequest, iResponse);
        }
    }


    /**
     * Trivial method used to test connectivity with server. If the client
     * can connect to the server, ping() will return true.
     *
     * @return true
     */
    @Override
    public boolean ping() {
        // Always true, so any reply at all tells the caller the server is reachable.
        return true;
    }


    @Override
    public Integer version() {
        return APTServers.version();
    }


    @Override
    public String[] versionInfo() {
        // Two elements: the version number as text, then the deployment note.
        return new String[] {version().toString(), getDeploymentNote()};
    }

    /**
     * Method used to force server to shutdown
     */
    @Override
    public void stop() {

        // This name, such as "APT Server:7:Test", is the key under which setTest puts this server
        // in the registry.
        String serverName = getServerName();

        logger.info("Stop requested");

        // Remove server object from the registry
        serverRegistry.remove(serverName);

        // Kills jvm, and thus Tomcat
        logger.info("Shutting down server");
        // Ends the whole JVM with status 0, embedded Tomcat included, so nothing after this call
        // runs.
        System.exit(0);

    }


    /**
     * Method used to check to see if server is running in Test or Operational mode
     *
     * @return true if server is running in test mode, false otherwise.
     */
    @Override
    public boolean isTest() {

        // Get preference; the mode is stored as "Test" or "Operational"
        return "Test".equals(preferences.get("Version " + APTServers.version() + " Mode", "Test"));

    }


    /**
     * Method used to set the server mode to Test or Operational
     *
     * @param iTest true for test mode, false for operational mode
     */
    @Override
    public void setTest(boolean iTest) {

        // Remove server from registry so we don't get lots of entries
        serverRegistry.remove(getServerName());

        // Store the mode
        preferences.put("Version " + APTServers.version() + " Mode", iTest ? "Test" : "Operational");

        // Add this server object to the registry
        serverRegistry.put(getServerName(), this);

    }


    /**
     * Method use to get application server deployment comment
     *
     * @return a String describing what is deployed on the server
     */
    @Override
    public String getDeploymentNote() {
        return APTServers.getDeploymentNote();
    }


    /**
     * Method used to get the IDServer
     *
     * @return IDServer stored on server
     */
    @Override
    @Deprecated
    public APTIDServerImpl getIDServer() {
        // A null context selects this instance, so every deprecated no-argument getter returns
        // this server's own member servers.
        return getIDServer(null);
    }


    /**
     * Method used to get the IDServer for a specific connection context
     *
     * @param iProps connection context
     *
     * @return IDServer stored on server
     */
    @Override
    public APTIDServerImpl getIDServer(Properties iProps) {
        return getAPTServer(iProps).hstIDServer;
    }


    /**
     * Method used to get the HST Test ID server from the APT server
     *
     * @return Test ID Server stored on server
     */
    @Override
    @Deprecated
    public APTIDServerImpl getTestIDServer() {
        return getTestIDServer(null);
    }


    /**
     * Method used to get the HST Test ID server from the APT server for a specific connection context
     *
     * @param iProps connection context
     *
     * @return Test ID Server stored on server
     */
    @Override
    public APTIDServerImpl getTestIDServer(Properties iProps) {
        return getAPTServer(iProps).hstTestIDServer;
    }


    /**
     * Method used to get the JWST ID server from the APT server
     *
     * @return JWST ID Server stored on server
     */
    @Override
    @Deprecated
    public APTIDServerImpl getJwstIDServer() {
        return getJwstIDServer(null);
    }


    /**
     * Method used to get the JWST ID server from the APT server for a specific connection server
     *
     * @param iProps connection context
     *
     * @return JWST ID Server stored on server
     */
    @Override
    public APTIDServerImpl getJwstIDServer(Properties iProps) {
        return getAPTServer(iProps).jwstIDServer;
    }


    /**
     * Method used to get the JWST Test ID server from the APT server
     *
     * @return Test ID Server stored on server
     */
    @Override
    @Deprecated
    public APTIDServerImpl getJwstTestIDServer() {
        return getJwstTestIDServer(null);
    }


    /**
     * Method used to get the JWST Test ID server from the APT server for a specific connection context
     *
     * @param iProps connection context
     *
     * @return Test ID Server stored on server
     */
    @Override
    public APTIDServerImpl getJwstTestIDServer(Properties iProps) {
        return getAPTServer(iProps).jwstTestIDServer;
    }


    /**
     * Method used to get the Phase I submission server from the APT server
     *
     * @return Phase I submission server stored on server
     */
    @Override
    @Deprecated
    public APTSubmissionServerImpl getPhaseISubmissionServer() {
        return getPhaseISubmissionServer(null);
    }


    /**
     * Method used to get the Phase I submission server from the APT server
     * for a specific connection context
     *
     * @param iProps connection context for server
     *
     * @return Phase I submission server stored on server
     */
    @Override
    public APTSubmissionServerImpl getPhaseISubmissionServer(Properties iProps) {
        return getAPTServer(iProps).hstPhaseISubmissionServer;
    }


    /**
     * Method used to get the Phase II submission server from the APT server
     *
     * @return Phase II submission server stored on server
     */
    @Override
    @Deprecated
    public APTSubmissionServerImpl getPhaseIISubmissionServer() {
        return getPhaseIISubmissionServer(null);
    }


    /**
     * Method used to get the Phase II submission server from the APT server for a specific connection context.
     *
     * @param iProps connection context for server
     *
     * @return Phase II submission server stored on server
     */
    @Override
    public APTSubmissionServerImpl getPhaseIISubmissionServer(Properties iProps) {
        return getAPTServer(iProps).hstPhaseIISubmissionServer;
    }


    /**
     * Method used to get the Phase I test submission server from the APT server
     *
     * @return Phase I test submission server stored on server
     */
    @Override
    @Deprecated
    public APTSubmissionServerImpl getPhaseITestSubmissionServer() {
        return getPhaseITestSubmissionServer(null);
    }


    /**
     * Method used to get the Phase I test submission server from the APT server from a specific connection context.
     *
     * @param iProps connection context for server
     *
     * @return Phase I test submission server stored on server
     */
    @Override
    public APTSubmissionServerImpl getPhaseITestSubmissionServer(Properties iProps) {
        return getAPTServer(iProps).hstPhaseITestSubmissionServer;
    }


    /**
     * Method used to get the Phase II test submission server from the APT server
     *
     * @return Phase II test submission server stored on server
     */
    @Override
    @Deprecated
    public APTSubmissionServerImpl getPhaseIITestSubmissionServer() {
        return getPhaseIITestSubmissionServer(null);
    }


    /**
     * Method used to get the Phase II test submission server from the APT server with a specific connection context.
     *
     * @param iProps connection context for server
     *
     * @return Phase II test submission server stored on server
     */
    @Override
    public APTSubmissionServerImpl getPhaseIITestSubmissionServer(Properties iProps) {
        return getAPTServer(iProps).hstPhaseIITestSubmissionServer;
    }


    /**
     * Method used to get the JWST Phase I submission server from the APT server
     *
     * @return JWST Phase I submission server stored on server
     */
    @Override
    @Deprecated
    public APTSubmissionServerImpl getJwstPhaseISubmissionServer() {
        return getJwstPhaseISubmissionServer(null);
    }


    /**
     * Method used to get the JWST Phase I submission server from the APT server for a specific connection context
     *
     * @param iProps connection context for server
     *
     * @return JWST Phase I submission server stored on server
     */
    @Override
    public APTSubmissionServerImpl getJwstPhaseISubmissionServer(Properties iProps) {
        return getAPTServer(iProps).jwstPhaseISubmissionServer;
    }


    /**
     * Method used to get the JWST Phase II submission server from the APT server
     *
     * @return JWST Phase II submission server stored on server
     */
    @Override
    @Deprecated
    public APTSubmissionServerImpl getJwstPhaseIISubmissionServer() {
        return getJwstPhaseIISubmissionServer(null);
    }


    /**
     * Method used to get the JWST Phase II submission server from the APT server for a specific connection context.
     *
     * @param iProps connection context for server
     *
     * @return JWST Phase II submission server stored on server
     */
    @Override
    public APTSubmissionServerImpl getJwstPhaseIISubmissionServer(Properties iProps) {
        return getAPTServer(iProps).jwstPhaseIISubmissionServer;
    }


    /**
     * Method used to get the JWST Phase I test submission server from the APT server
     *
     * @return JWST Phase I test submission server stored on server
     */
    @Override
    @Deprecated
    public APTSubmissionServerImpl getJwstPhaseITestSubmissionServer() {
        return getJwstPhaseITestSubmissionServer(null);
    }


    /**
     * Method used to get the JWST Phase I test submission server from the APT server.
     *
     * @param iProps connection context for server
     *
     * @return JWST Phase I test submission server stored on server
     */
    @Override
    public APTSubmissionServerImpl getJwstPhaseITestSubmissionServer(Properties iProps) {
        return getAPTServer(iProps).jwstPhaseITestSubmissionServer;
    }


    /**
     * Method used to get the JWST Phase II test submission server from the APT server
     *
     * @return JWST Phase II test submission server stored on server
     */
    @Override
    @Deprecated
    public APTSubmissionServerImpl getJwstPhaseIITestSubmissionServer() {
        return getJwstPhaseIITestSubmissionServer(null);
    }


    /**
     * Method used to get the JWST Phase II test submission server from the APT server for a specific connection context.
     *
     * @param iProps connection context for server
     *
     * @return JWST Phase II test submission server stored on server
     */
    @Override
    public APTSubmissionServerImpl getJwstPhaseIITestSubmissionServer(Properties iProps) {
        return getAPTServer(iProps).jwstPhaseIITestSubmissionServer;
    }


    /**
     * Method used to get the ROMAN Phase II submission server from the APT server for a specific connection context.
     *
     * @param iProps connection context for server
     *
     * @return ROMAN Phase II submission server stored on server
     */
    @Override
    public APTSubmissionServerImpl getRomanPhaseIISubmissionServer(Properties iProps) {
        return getAPTServer(iProps).romanPhaseIISubmissionServer;
    }


    /**
     * Method used to get the ROMAN Phase II test submission server from the APT server for a specific connection context.
     *
     * @param iProps connection context for server
     *
     * @return ROMAN Phase II test submission server stored on server
     */
    @Override
    public APTSubmissionServerImpl getRomanPhaseIITestSubmissionServer(Properties iProps) {
        return getAPTServer(iProps).romanPhaseIITestSubmissionServer;
    }


    /**
     * Method to return HST the Cycle server
     *
     * @return the HstCycleServerImpl object associated with this APT Server
     */
    @Override
    public APTCycleServerImpl getHstCycleServer(Properties iProps) {
        return getAPTServer(iProps).hstCycleServer;
    }


    /**
     * Method to return JWST the Cycle server
     *
     * @param iProps connection context for server
     *
     * @return the JwstCycleServerImpl object associated with this APT Server
     */
    @Override
    public APTCycleServerImpl getJwstCycleServer(Properties iProps) {
        return getAPTServer(iProps).jwstCycleServer;
    }


    /**
     * Method to return ROMAN the Cycle server
     *
     * @param iProps connection context for server
     *
     * @return the RomanCycleServerImpl object associated with this APT Server
     */
    @Override
    public APTCycleServerImpl getRomanCycleServer(Properties iProps) {
        return getAPTServer(iProps).romanCycleServer;
    }


    /**
     * Method to return the MOSSServerImpl for fetching MOSS graphics
     *
     * @return the MOSSServerImpl associated with this APT Server
     */
    @Override
    public MOSSServerImpl getMossServer() {
        // Not per context: this always returns this instance's server, which is null on a local
        // server.
        return mossServer;
    }


    /**
     * Method to return the server for HST approved Phase I special requirements
     *
     * @param iProp connection context for server
     *
     * @return the HstApprovedPhaseISpecialRequirementsServerImpl associated with this APT Server
     */
    @Override
    public HstApprovedPhaseISpecialRequirementsServerImpl getApprovedSpecialRequirementsServer(Properties iProp) {
        return getAPTServer(iProp).hstApprovedSpecialRequirementsServer;
    }


    /**
     * Method used to get the mail server from the APT server
     *
     * @return Mail server stored on server
     */
    @Override
    public MailServerImpl getMailServer() {
        // One shared instance for all contexts.
        return MailServerImpl.getInstance();
    }


    /**
     * Method used to get the address server from the APT server
     *
     * @param iProps connection context for server
     *
     * @return Address server stored on server
     */
    @Override
    public AddressServerImpl getAddressServer(Properties iProps) {
        return getAPTServer(iProps).addressServer;
    }


    /**
     * Method used to get the proper server from the APT server
     *
     * @param iProps connection context for server
     *
     * @return Proper server stored on server
     */
    @Override
    public ProperServerImpl getProperServer(Properties iProps) {
        return getAPTServer(iProps).properServer;
    }


    /**
     * Method used to get the proposal library server
     *
     * @param iProps connection context for server
     *
     * @return ProposalLibraryServer stored on server
     */
    @Override
    public ProposalLibraryServer getProposalLibrary(Properties iProps) {
        return getAPTServer(iProps).proposalLibraryServer;
    }


    /**
     * Get the planetary ephemeris server
     *
     * @param iProps connection context for server
     *
     * @return The planetary ephemeris server stored on the server
     */
    @Override
    public HorizonsServerImpl getHorizonsServer(Properties iProps) {
        return getAPTServer(iProps).horizonsServer;
    }


    /**
     * Method used to get the opportunity server
     *
     * @param iProps connection context for server
     *
     * @return OpportunityServer stored on server
     */
    @Override
    public OpportunityServerImpl getOpportunityServer(Properties iProps) {
        return getAPTServer(iProps).opportunityServer;
    }


    /**
     * Method used to get the Pure Parallel opportunity server
     *
     * @param iProps connection context for server
     *
     * @return PureParallelSlotServer stored on server
     */
    @Override
    public PureParallelSlotServerImpl getPureParallelSlotServer(Properties iProps) {
        return getAPTServer(iProps).parallelSlotServer;
    }


    /**
     * Method used to get the Status servers for getting proposal request dates from SSB
     *
     * @param iProps connection context for server
     *
     * @return StatusServerImpl for HST, JWST server
     */
    @Override
    public StatusServerImpl getHstStatusServer(Properties iProps) {
        return getAPTServer(iProps).hstStatusServer;
    }

    @Override
    public edu.belsavel.apt.jwst.StatusServerImpl getJwstStatusServer(Properties iProps) {
        return getAPTServer(iProps).jwstStatusServer;
    }

    @Override
    public edu.belsavel.apt.roman.StatusServerImpl getRomanStatusServer(Properties iProps) {
        return getAPTServer(iProps).romanStatusServer;
    }


    /**
     * Method used to get the Association Candidate server
     *
     * @param iProps connection context for server
     *
     * @return AssociationCandidatesServerImpl implementation
     */
    @Override
    public AssociationCandidatesServerImpl getAssociationCandidatesServer(Properties iProps) {
        return getAPTServer(iProps).associationCandidatesServerImpl;
    }


    /**
     * Method uesd to get the rejection window server
     *
     * @param iProps connection context for server
     *
     * @return RejectionWindowServerImpl implementation
     */
    @Override
    public RejectionWindowServer getRejectionWindowServer(Properties iProps) {
        return getAPTServer(iProps).rejectionWindowServer;
    }


    /**
     * Returns a Submission Server Manager for the Phase I interface.
     *
     * @return the Submission Server Manager
     */
    @Override
    @Deprecated
    public APTSubmissionServerImpl getPhaseISubmissionServerManager() {
        return getPhaseISubmissionServerManager(null);
    }


    /**
     * Returns a Submission Server Manager for the Phase I interface for a specific connection context.
     *
     * @param iProps connection context for server
     *
     * @return the Submission Server Manager
     */
    @Override
    public APTSubmissionServerImpl getPhaseISubmissionServerManager(Properties iProps) {
        // Delegates, so the manager is the very same object as that context's submission server.
        return getPhaseISubmissionServer(iProps);
    }


    /**
     * Returns a Submission Server Manager for the Phase I test interface.
     *
     * @return the Submission Server Manager
     */
    @Override
    @Deprecated
    public APTSubmissionServerImpl getPhaseITestSubmissionServerManager() {
        return getPhaseITestSubmissionServerManager(null);
    }


    /**
     * Returns a Submission Server Manager for the Phase I test interface for a specific connection context.
     *
     * @param iProps connection context for server
     *
     * @return the Submission Server Manager
     */
    @Override
    public APTSubmissionServerImpl getPhaseITestSubmissionServerManager(Properties iProps) {
        return getPhaseITestSubmissionServer(iProps);
    }


    /**
     * Returns a Submission Server Manager for the Phase II interface.
     *
     * @return the Submission Server Manager
     */
    @Override
    @Deprecated
    public APTSubmissionServerImpl getPhaseIISubmissionServerManager() {
        return getPhaseIISubmissionServerManager(null);
    }


    /**
     * Returns a Submission Server Manager for the Phase II interface for a specific connection context.
     *
     * @param iProps connection context for server
     *
     * @return the Submission Server Manager
     */
    @Override
    public APTSubmissionServerImpl getPhaseIISubmissionServerManager(Properties iProps) {
        return getPhaseIISubmissionServer(iProps);
    }


    /**
     * Returns a Submission Server Manager for the Phase II test
     * interface.
     *
     * @return the Submission Server Manager
     */
    @Override
    @Deprecated
    public APTSubmissionServerImpl getPhaseIITestSubmissionServerManager() {
        return getPhaseIITestSubmissionServerManager(null);
    }


    /**
     * Returns a Submission Server Manager for the Phase II test interface for a specific connection context.
     *
     * @param iProps connection context for server
     *
     * @return the Submission Server Manager
     */
    @Override
    public APTSubmissionServerImpl getPhaseIITestSubmissionServerManager(Properties iProps) {
        return getPhaseIITestSubmissionServer(iProps);
    }


    /**
     * Returns a Submission Server Manager for the JWST Phase I interface.
     *
     * @return the Submission Server Manager
     */
    @Override
    @Deprecated
    public APTSubmissionServerImpl getJwstPhaseISubmissionServerManager() {
        return getJwstPhaseISubmissionServerManager(null);
    }


    /**
     * Returns a Submission Server Manager for the JWST Phase I interface for a specific connection context.
     *
     * @param iProps connection context for server
     *
     * @return the Submission Server Manager
     */
    @Override
    public APTSubmissionServerImpl getJwstPhaseISubmissionServerManager(Properties iProps) {
        return getJwstPhaseISubmissionServer(iProps);
    }


    /**
     * Returns a Submission Server Manager for the JWST Phase I test interface.
     *
     * @return the Submission Server Manager
     */
    @Override
    @Deprecated
    public APTSubmissionServerImpl getJwstPhaseITestSubmissionServerManager() {
        return getJwstPhaseITestSubmissionServerManager(null);
    }


    /**
     * Returns a Submission Server Manager for the JWST Phase I test interface for a specific connection context.
     *
     * @param iProps connection context for server
     *
     * @return the Submission Server Manager
     */
    @Override
    public APTSubmissionServerImpl getJwstPhaseITestSubmissionServerManager(Properties iProps) {
        return getJwstPhaseITestSubmissionServer(iProps);
    }


    /**
     * Returns a Submission Server Manager for the JWST Phase II interface.
     *
     * @return the Submission Server Manager
     */
    @Override
    @Deprecated
    public APTSubmissionServerImpl getJwstPhaseIISubmissionServerManager() {
        return getJwstPhaseIISubmissionServerManager(null);
    }


    /**
     * Returns a Submission Server Manager for the JWST Phase II interface for a specific connection context.
     *
     * @param iProps connection context for server
     *
     * @return the Submission Server Manager
     */
    @Override
    public APTSubmissionServerImpl getJwstPhaseIISubmissionServerManager(Properties iProps) {
        return getJwstPhaseIISubmissionServer(iProps);
    }


    /**
     * Returns a Submission Server Manager for the JWST Phase II test interface.
     *
     * @return the Submission Server Manager
     */
    @Override
    @Deprecated
    public APTSubmissionServerImpl getJwstPhaseIITestSubmissionServerManager() {
        return getJwstPhaseIITestSubmissionServerManager(null);
    }


    /**
     * Returns a Submission Server Manager for the JWST Phase II test
     * interface for a specific connection context.
     *
     * @param iProps connection context for server
     *
     * @return the Submission Server Manager
     */
    @Override
    public APTSubmissionServerImpl getJwstPhaseIITestSubmissionServerManager(Properties iProps) {
        return getJwstPhaseIITestSubmissionServer(iProps);
    }


    /**
     * Returns a Submission Server Manager for the ROMAN Phase II interface for a specific connection context.
     *
     * @param iProps connection context for server
     *
     * @return the Submission Server Manager
     */
    @Override
    public APTSubmissionServerImpl getRomanPhaseIISubmissionServerManager(Properties iProps) {
        return getRomanPhaseIISubmissionServer(iProps);
    }


    /**
     * Returns a Submission Server Manager for the ROMAN Phase II test
     * interface for a specific connection context.
     *
     * @param iProps connection context for server
     *
     * @return the Submission Server Manager
     */
    @Override
    public APTSubmissionServerImpl getRomanPhaseIITestSubmissionServerManager(Properties iProps) {
        return getRomanPhaseIITestSubmissionServer(iProps);
    }


    /**
     * Static method to get the server name used to identify the
     * server to the client. If the server is in test
     * mode then say so.
     *
     * @return the server name
     */
    public static String getServerName() {

        String name = SERVER_NAME + ":" + APTServers.version();
        // Uses the same preference key and the same "Test" default as isTest. A version with no
        // stored mode is therefore named as a test server: version 7 gives "APT Server:7:Test"
        // until setTest(false) stores "Operational", and then gives "APT Server:7". The key
        // includes the version, so a new version starts in test mode again. setTest relies on this
        // reading the current preference: it removes the entry under the old name before it stores
        // the new mode.
        if ("Test".equals(preferences.get("Version " + APTServers.version() + " Mode", "Test"))) {
            name += ":Test";
        }
        return name;
    }


    /**
     * Log system properties for debugging
     */
    private static void reportSystemProperties() {

        // Sorted so the log lists properties alphabetically and two reports can be compared line
        // by line.
        List<String> lProperties = new ArrayList<String>(System.getProperties().stringPropertyNames());
        Collections.sort(lProperties);

        StringBuilder lReport = new StringBuilder();

        lReport.append("\nSystem Properties\n-----------------");
        for (String lProperty : lProperties) {
            // %-30s pads each property name to 30 characters. Longer names are not cut, so their
            // values start further right.
            lReport.append(String.format("\n%-30s%s", lProperty, System.getProperty(lProperty)));
        }

        lReport.append("\n\nMemory\n-----------------");
        // Integer division truncates to whole megabytes: 536870912 bytes gives 512, and 1073741823
        // gives 1023.
        lReport.append("\nMax Memory (MB): " + Runtime.getRuntime().maxMemory() / (1024 * 1024));
        lReport.append("\nFree Memory (MB): " + Runtime.getRuntime().freeMemory() / (1024 * 1024));
        lReport.append("\nTotal Memory (MB): " + Runtime.getRuntime().totalMemory() / (1024 * 1024));
        lReport.append("\n-----------------\n");
        logger.log(Level.INFO, lReport.toString());
    }


    /**
     * Returns a Boolean indicating whether or not the server port
     * connection is in use.
     *
     * @return true if the server port connection is not in use otherwise false
     */
    private static boolean isPortAvailable() {

        boolean lIsAvailable = true;

        try {
            // Any IOException, such as a refused connection, leaves lIsAvailable true. The socket
            // is closed straight away because it is only a probe. Only localhost is tried.
            Socket serverSocket = new Socket("localhost", ConnectionManager.getServerPort());
            lIsAvailable = false;
            serverSocket.close();
        } catch (IOException exception) {
            // Do nothing.
            // Just means no server is running.
            // No need to tear anything down.
        }

        return lIsAvailable;
    }


    @Override
    public String asString() {
        return "APT Server";
    }


    /**
     * This main method allows the APTServerImpl to be run
     * independently in an embedded Tomcat instance.
     */
    public static void main(String[] iArgs) {

        // Check to see if port is already in use
        int lServerPort = ConnectionManager.getServerPort();
        // A successful connect to localhost on the server port means something already listens
        // there. Start-up then stops with exit code 1, before any properties file or server is
        // loaded.
        if (!isPortAvailable()) {
            logger.log(Level.SEVERE, "Port {0} in use", lServerPort);
            System.exit(1);
        }

        // Load system properties file
        SystemProperties.loadSystemProperties("/System.properties");

        // Set up remaining properties
        SystemProperties.loadSystemProperties("/APTServer.properties");

        // Report system properties
        reportSystemProperties();

        // Create server object
        APTServerImpl server = new APTServerImpl(false);
        // Registered with APTServers before Tomcat is configured, so the shared server is set
        // before any request can arrive.
        APTServers.setAPTServer(server);
        logger.log(Level.FINE, "Server {0} registered", getServerName());

        // Configure tomcat and add servlets
        sTomcat.setPort(lServerPort);
        // In embedded Tomcat, getConnector creates the default HTTP connector on the port set just
        // above. Without this call no connector is started and nothing listens. It must follow
        // setPort.
        sTomcat.getConnector();
        logger.info("Adding context");
        // The empty context path makes this the root context, so each servlet mapping below is a
        // path directly under the host.
        Context ctx = sTomcat.addContext("", new File(".").getAbsolutePath());
        logger.info("Created Tomcat context");
        // Each registry key becomes both the servlet name and its URL path under the root context,
        // so "aptServer" is served at "/aptServer". Renaming a key changes the URL clients must
        // call. Entries added to the registry after this loop, such as the one setTest adds, get
        // no servlet mapping.
        for (Map.Entry<String, AptServlet> lServlet : server.serverRegistry.entrySet()) {
            logger.info(String.format("Adding servlet %s", lServlet.getKey()));
            // The registered object itself handles every request to its path, so each server
            // instance is shared across all request threads.
            Tomcat.addServlet(ctx, lServlet.getKey(), lServlet.getValue());
            ctx.addServletMappingDecoded("/" + lServlet.getKey(), lServlet.getKey());
        }
        logger.info("Finished adding servlets");

        // Try to start the tomcat server
        try {
            sTomcat.start();
            // await blocks the main thread until Tomcat receives its shutdown command. A failed
            // start is only logged, and main then returns.
            sTomcat.getServer().await();
        } catch (LifecycleException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

}
