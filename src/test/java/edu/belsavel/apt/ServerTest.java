/*
 * Exercises the APT server process launched by TestServers: ping and version through the client
 * and on the HTML version page, the servlet registry, and which methods and classes a servlet
 * accepts. It also drives the servers command's list, status, nextPort and stop actions in child
 * JVMs. Further tests cover ServerManagerImpl's fallback to an older registered server and the
 * connection monitor with its label. Raw requests go through post, which writes a serialized
 * APTRequest, reads back a serialized APTResponse and turns any failure into null.
 */
package edu.belsavel.apt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server as its main starts it, the connection monitor and the servers command.
 */
class ServerTest {

    @BeforeAll
    static void startServer() throws Exception {
        TestServers.start();
    }

    @Test
    void serverAnswersPingVersionAndVersionPage() throws Exception {
        assertTrue(APTServers.sAPTServerClient.ping());
        assertEquals(APTServers.version(), APTServers.sAPTServerClient.version());
        // The page is fetched by plain HTTP on TestServers.PORT and must hold the version label
        // directly followed by the version and "</p>".
        try (InputStream lPage = new URL("http://localhost:" + TestServers.PORT + "/aptServer").openStream()) {
            assertTrue(new String(lPage.readAllBytes()).contains(APTServerImpl.HTML_VERSION_LABEL + APTServers.version() + "</p>"));
        }
    }

    @Test
    void everyRegistryEntryIsServed() {
        // A fresh APTServerImpl is built only to read its registry names. Each name is posted to
        // the running server with the unknown method "none", and every servlet must answer with an
        // error quoting it; null would mean the path is not served.
        for (String lName : new APTServerImpl(true).getServerRegistry(null).keySet()) {
            AptClient.APTResponse lResponse = post(lName, new AptClient.APTRequest("none"));
            assertTrue(lResponse != null && lResponse.getError() != null && lResponse.getError().contains("'none'"), lName);
        }
    }

    @Test
    void servletServesOnlyServerMethodsAndListedClasses() {
        // getServletInfo is a method of the servlet class, yet it is reported as missing, while
        // ping answers Boolean.TRUE.
        assertEquals(Boolean.TRUE, post("aptServer", new AptClient.APTRequest("ping")).getResponse());
        assertEquals("Method getServletInfo does not exist.", post("aptServer", new AptClient.APTRequest("getServletInfo")).getError());
        // A request holding a class outside the list is refused before it is read
        assertNull(post("aptServer", new AptClient.APTRequest("ping", new Object[]{new java.io.File("x")}, new Class<?>[]{java.io.File.class})));
    }

    /**
     * Closing the object stream sends the request before the reply is read. Any exception,
     * including a reply that is not a serialized APTResponse, gives null.
     */
    private static AptClient.APTResponse post(String iServlet, AptClient.APTRequest iRequest) {
        try {
            java.net.URLConnection lConnection = new URL("http://localhost:" + TestServers.PORT + "/" + iServlet).openConnection();
            lConnection.setDoOutput(true);
            try (java.io.ObjectOutputStream lOut = new java.io.ObjectOutputStream(lConnection.getOutputStream())) {
                lOut.writeObject(iRequest);
            }
            try (java.io.ObjectInputStream lIn = new java.io.ObjectInputStream(lConnection.getInputStream())) {
                return (AptClient.APTResponse) lIn.readObject();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    @Test
    void serversCommandListsReportsFindsAndStops() throws Exception {
        // A second server on PORT + 1 runs as version + 1, so list must show both, and stop can
        // end it by version while the live server keeps running.
        Process lOther = TestServers.launch(TestServers.PORT + 1, APTServers.version() + 1);
        String[] lList = TestServers.servers("list");
        assertTrue(lList[1].contains("LIVE  " + APTServers.version()), lList[1]);
        assertTrue(lList[1].contains(String.valueOf(TestServers.PORT + 1)), lList[1]);

        // Element 0 is the exit status: 0 for a live version, 2 with a "dead" message for version
        // 99, which no server runs.
        assertEquals("0", TestServers.servers("status", String.valueOf(APTServers.version()))[0]);
        String[] lDead = TestServers.servers("status", "99");
        assertEquals("2", lDead[0]);
        assertTrue(lDead[1].contains("Server 99 is dead"));

        // With servers on PORT and PORT + 1, the next port offered is PORT + 2, i.e. 18082.
        assertEquals(String.valueOf(TestServers.PORT + 2), TestServers.servers("nextPort")[1].trim());

        // waitFor lets the stopped process exit before its port must stop answering ping; stopping
        // the unknown version 99 exits with 1.
        assertEquals("0", TestServers.servers("stop", String.valueOf(APTServers.version() + 1))[0]);
        lOther.waitFor();
        assertNull(ConnectionManager.sendRequest("ping", TestServers.PORT + 1));
        assertEquals("1", TestServers.servers("stop", "99")[0]);
    }

    @Test
    void managerFallsBackToTheNewestOlderServer() throws Exception {
        // The manager reads the version 3 from the property, which is restored in finally. Only
        // versions 2 and 1 are put into this JVM's registry, so asking for 3 must fall back to 2,
        // the newest older one, not 1.
        String lVersion = System.getProperty("aptserver.version");
        System.setProperty("aptserver.version", "3");
        APTServerImpl lOlder = new APTServerImpl(true);
        ConnectionManager.getRegistry().put("APT Server:2", lOlder);
        ConnectionManager.getRegistry().put("APT Server:1", new APTServerImpl(true));
        ServerManagerImpl lManager = new ServerManagerImpl();
        try {
            assertSame(lOlder, lManager.getAPTServer(3));
        } finally {
            System.setProperty("aptserver.version", lVersion);
            ConnectionManager.getRegistry().remove("APT Server:2");
            ConnectionManager.getRegistry().remove("APT Server:1");
            // The manager is unexported so its RMI export does not outlive the test.
            java.rmi.server.UnicastRemoteObject.unexportObject(lManager, true);
        }
    }

    @Test
    void monitorTurnsOfflineWhenServerStopsAndOnlineWhenBack() throws Exception {
        // The label is created once the monitor reports online; it must be hidden while online and
        // shown while offline. stopLive kills the server process and startLive launches a new one
        // on the same port.
        APTServers.monitorConnection();
        waitUntil(ConnectionManager::isOnLine);
        ConnectionLabel lLabel = new ConnectionLabel();
        assertFalse(lLabel.isVisible());

        TestServers.stopLive();
        waitUntil(() -> !ConnectionManager.isOnLine());
        assertTrue(lLabel.isVisible());

        TestServers.startLive();
        waitUntil(ConnectionManager::isOnLine);
        assertFalse(lLabel.isVisible());
    }

    /**
     * Polls every 100 ms up to 450 times, about 45 seconds, then checks once more so a timeout
     * fails the test.
     */
    private static void waitUntil(java.util.function.BooleanSupplier iCondition) throws InterruptedException {
        for (int i = 0; i < 450 && !iCondition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(iCondition.getAsBoolean());
    }
}
