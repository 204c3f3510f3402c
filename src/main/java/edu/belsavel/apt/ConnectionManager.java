/*
 * Static, never-instantiated hub for the client's link to the APT server. It reads connection
 * settings from system properties at class load, optionally probes a port range to find a running
 * server of the same version, and keeps an online flag plus a name-to-servlet registry.
 * connectionFailure drops the registry, marks the client offline and may raise one warning dialog;
 * the warning stays suppressed until setOnLine(true) clears it. Static fields are initialized in
 * source order, and findServerPort depends on fields declared above it.
 */
package edu.belsavel.apt;

import edu.belsavel.CoSI.CosiBoolean;
import edu.belsavel.utilities.SystemProperties;
import edu.belsavel.utilities.view.TinaOptionPane;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class ConnectionManager {

    // Must run before the property-based fields below are initialized.
    static {
        SystemProperties.loadSystemProperties("/System.properties");
    }

    public static final Icon OFFLINE_ICON = new ImageIcon(ConnectionManager.class.getResource("/OffLineIcon.png"));
    public static final String OFFLINE_TEXT = "<html><b>Unable to contact the BelsaVel server</b>.<br><br>The server could be down, but please check your network connection.<br>If your institution uses an HTTP proxy, please set it in APT preferences.</html>";

    private static final Logger logger = Logger.getLogger(ConnectionManager.class.getName());

    /**
     * Starts true, so the client counts as online until the first connectionFailure.
     */
    private static final CosiBoolean sOnLine = new CosiBoolean(true);

    private static final String sServerHost = System.getProperty("aptserver.server.host");
    private static final String sHost = System.getProperty("aptserver.host");
    private static final String sVersion = System.getProperty("aptserver.version");

    /**
     * These properties must exist and be integers; a missing or malformed value makes parseInt
     * throw and class initialization fails.
     */
    private static final int sServerPort = Integer.parseInt(System.getProperty("aptserver.server.port"));
    private static final int sPortLive = Integer.parseInt(System.getProperty("aptserver.server.port.live"));
    private static final int sPortMin = Integer.parseInt(System.getProperty("aptserver.server.port.min"));
    private static final int sPortMax = Integer.parseInt(System.getProperty("aptserver.server.port.max"));
    /**
     * Declared after sVersion, sPortMin and sPortMax because findServerPort reads them during
     * static initialization; moved above them it would see null and zero.
     */
    private static final int sPort = findServerPort();

    // If false, don't show a popup when a server is unavailable.
    private static boolean sShowPopupOnError = true;

    // Becomes true when we've issued a warning, and will stay true until we come back online.
    // Prevents annoying rapid-fire popups from appearing after an error.
    private static boolean sWarningGiven = false;
    /**
     * True only while the warning dialog runs on the event thread; together with sWarningGiven it
     * keeps a second dialog from stacking.
     */
    private static boolean sWarningVisible = false;

    /**
     * Dictionary mapping server names to the corresponding servlet instances.
     * <p>
     * When set to null, the dictionary will be lazy-loaded.
     */
    private static HashMap<String, AptServlet> sRegistry = null;

    private ConnectionManager() {
    }

    static String getHost() {
        return sHost;
    }

    static int getPort() {
        return sPort;
    }

    static int getPortLive() {
        return sPortLive;
    }

    static int getPortMin() {
        return sPortMin;
    }

    static int getPortMax() {
        return sPortMax;
    }

    static String getServerHost() {
        return sServerHost;
    }

    static int getServerPort() {
        return sServerPort;
    }

    /**
     * aptserver.port must be set, since unboxing a null Integer throws. Example: with
     * aptserver.port=443, aptserver.port.auto=true and a scanned server reporting this version on
     * port 8081, the result is 8081; with any other port, auto off, or no match, the configured
     * port is kept.
     */
    static int findServerPort() {
        boolean lAutoServerPort = Boolean.getBoolean("aptserver.port.auto");
        int lPort = Integer.getInteger("aptserver.port");

        // If the port is 443 and automatic port lookup is enabled,
        // use the port of a running server matching this version, if any.
        if (lPort == 443 && lAutoServerPort) {
            Optional<String> lVersionPort = findServerPortForVersion(sVersion);
            if (lVersionPort.isPresent()) {
                lPort = Integer.parseInt(lVersionPort.get());
            }
        }
        return lPort;
    }

    static Optional<String> findServerPortForVersion(String version) {
        HashMap<String, String[]> running = findRunningServers();
        // Element 0 of the stored pair is the port as a string.
        String[] server = running.get(version);
        return (server != null) ? Optional.of(server[0]) : Optional.empty();
    }

    /**
     * Sends versionInfo to each port from sPortMin to sPortMax inclusive and maps the reported
     * version (element 0) to {port, element 1}. Ports that give no response or an error are
     * skipped; if two ports report the same version, the higher port wins because it is written
     * later.
     */
    static HashMap<String, String[]> findRunningServers() {
        HashMap<String, String[]> running = new HashMap<>();
        IntStream.rangeClosed(sPortMin, sPortMax)
                .forEach(port -> {
                    AptClient.APTResponse response = sendRequest("versionInfo", port);
                    if (response != null && response.getError() == null) {
                        String[] versionInfo = (String[]) response.getResponse();
                        String[] portInfo = {Integer.toString(port), versionInfo[1]};
                        running.put(versionInfo[0], portInfo);
                    }
                });
        return running;
    }

    static AptClient.APTResponse sendRequest(String iRequestMethod, Integer iPort) {
        AptClient.APTResponse response = null;
        try {
            URLConnection conn = new URL("http://" + ConnectionManager.getHost() + ":" + iPort + "/aptServer").openConnection();
            conn.setDoOutput(true);
            AptClient.APTRequest request = new AptClient.APTRequest(iRequestMethod);
            try (ObjectOutputStream objOut = new ObjectOutputStream(conn.getOutputStream())) {
                objOut.writeObject(request);
            }
            try (ObjectInputStream objIn = new ObjectInputStream(conn.getInputStream())) {
                objIn.setObjectInputFilter(AptClient.SERIAL_FILTER);
                response = (AptClient.APTResponse) objIn.readObject();
            }
        } catch (Exception e) {
        }
        return response;
    }

    protected static void setOnLine(boolean iOnLine) {
        // Acts only on a change, so repeated calls with the same value neither log nor reset the
        // warning.
        if (sOnLine.getWithoutDependencies() != iOnLine) {
            sOnLine.set(iOnLine);

            if (iOnLine) {
                // Coming back online re-arms the warning, so the next failure can show the popup
                // again.
                sWarningGiven = false;
            }

            logger.log(Level.INFO, iOnLine ? "Now Online" : "Now Offline");
        }
    }

    public static boolean isOnLine() {
        return sOnLine.get();
    }

    public static void showPopupOnError(boolean iShowPopupOnError) {
        sShowPopupOnError = iShowPopupOnError;
    }

    public static boolean wasWarningGiven() {
        return sWarningGiven;
    }

    /**
     * Built lazily and empty; connectionFailure resets it to null, so the next call makes a fresh
     * map and logs host and port again. It never returns null.
     */
    public static HashMap<String, AptServlet> getRegistry() {
        if (sRegistry == null) {
            logger.log(Level.INFO, "Connection Manager: [Host: {0}] [Port: {1}]",
                    new Object[]{sServerHost, sServerPort});
            sRegistry = new HashMap<>();
        }

        return sRegistry;
    }

    protected static AptServlet getServer(String iServerName, boolean iWarnOnFailure) {
        HashMap<String, AptServlet> lRegistry = getRegistry();

        if (lRegistry != null) {
            return lRegistry.get(iServerName);
        } else {
            return null;
        }
    }

    /**
     * Reverse lookup by equals on the values; returns the first matching key in HashMap order, or
     * null when no servlet matches.
     */
    protected static String getServerName(Server iServer) {
        HashMap<String, AptServlet> lRegistry = getRegistry();

        if (lRegistry != null) {
            Optional<String> lServerName = lRegistry.entrySet().stream()
                    .filter(entry -> Objects.equals(entry.getValue(), iServer))
                    .map(Map.Entry::getKey)
                    .findFirst();

            if (lServerName.isPresent()) {
                return lServerName.get();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public static void connectionFailure(AptClient iClient) {
        Logger.getLogger(ConnectionManager.class.getName()).log(Level.INFO, "Connection Failure: {0}", iClient.getName());
        connectionFailure(iClient.getName(), iClient.getWarnsOnFailure());
    }

    /**
     * Dropping the registry before going offline means later lookups start from an empty map.
     */
    private static void connectionFailure(String iName, boolean iWarnOnFailure) {
        sRegistry = null;
        setOnLine(false);

        if (iWarnOnFailure) {
            showConnectionWarning(iName);
        }
    }

    /**
     * synchronized so two failing threads cannot both pass the sWarningGiven test. sWarningGiven
     * is set before the dialog is queued, so further failures stay silent until setOnLine(true).
     */
    private static synchronized void showConnectionWarning(String iServer) {
        if (sShowPopupOnError && !sWarningGiven) {
            sWarningGiven = true;
            if (!sWarningVisible) {
                // The dialog is shown on the Swing event thread; sWarningVisible is cleared in
                // finally so a failing dialog does not block later warnings.
                SwingUtilities.invokeLater(() -> {
                    try {
                        sWarningVisible = true;
                        TinaOptionPane.showMessageDialog(null, OFFLINE_TEXT);
                        Logger.getLogger(ConnectionManager.class.getName()).severe(OFFLINE_TEXT);
                    } finally {
                        sWarningVisible = false;
                    }
                });
            }
        }
    }
}
