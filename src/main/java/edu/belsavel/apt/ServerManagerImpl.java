/*
 * Serves clients over RMI by choosing which registered APT server they should use. getAPTServer
 * scans the names in ConnectionManager's registry and sorts each matching name into operational,
 * test or older by its version tag. It then returns the server for the best category found.
 * isRunning checks the registry field for a binding, and startServers runs a startserver command
 * for each listed file whose name isn't bound.
 */
package edu.belsavel.apt;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerManagerImpl extends UnicastRemoteObject implements ServerManager {

    private static Registry registry = null;

    public ServerManagerImpl() throws RemoteException {
        super();
    }

    /**
     * Both baselines start at APTServers.version(). Only non-test servers at or above it count as
     * operational, and only a test server at exactly that version counts as test. Lower non-test
     * versions compete as older, and the highest one wins.
     */
    public APTServer getAPTServer(int clientversion) throws RemoteException {
        String lOpServer = null;
        String lTestServer = null;
        String lOldServer = null;

        int lOpServerVer = APTServers.version();
        int lTestServerVer = APTServers.version();
        int lOldServerVer = 0;

        if (ConnectionManager.isOnLine()) {
            HashMap<String, AptServlet> lRegistry = ConnectionManager.getRegistry();

            // Registered names look like "APT Server:<version>[:Test]"
            for (String lServerName : lRegistry.keySet()) {
                if (lServerName.startsWith(APTServer.SERVER_NAME)) {
                    // With current version 5, "APT Server:6" splits into [APT Server, 6] and
                    // becomes operational, "APT Server:5:Test" becomes the test server, and "APT
                    // Server:4" becomes the older one. A version part that isn't a number makes
                    // parseInt throw out of this method.
                    String[] parts = lServerName.split(":");
                    if (parts.length > 1) {
                        int serverVersion = Integer.parseInt(parts[1]);
                        boolean isTest = (parts.length > 2 && "Test".equals(parts[2]));

                        if (isTest && serverVersion == lTestServerVer) {
                            lTestServerVer = serverVersion;
                            lTestServer = lServerName;
                        } else if (!isTest && serverVersion >= lOpServerVer) {
                            lOpServerVer = serverVersion;
                            lOpServer = lServerName;
                        } else if (!isTest && serverVersion > lOldServerVer) {
                            lOldServerVer = serverVersion;
                            lOldServer = lServerName;
                        }
                    }
                }
            }
        }
        // The preference order is operational, then test, then older, so in the example above the
        // version 6 server is returned.
        if (lOpServer != null) {
            return (APTServer) ConnectionManager.getServer(lOpServer, true);
        } else if (lTestServer != null) {
            return (APTServer) ConnectionManager.getServer(lTestServer, true);
        }
        // Else the newest older non-test server, if any
        return (APTServer) ConnectionManager.getServer(lOldServer, true);
    }

    /**
     * Returns true only when the name is bound in the registry; lookup failures are logged and
     * give false.
     */
    private static boolean isRunning(String iServerName) {
        try {
            APTServer server = (APTServer) registry.lookup(iServerName);
            return server != null;
        } catch (RemoteException ex) {
            Logger.getLogger(ServerManagerImpl.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NotBoundException ex) {
            Logger.getLogger(ServerManagerImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    private static void startServers() {
        File lFolder = new File("");

        for (File file : lFolder.listFiles(new FilenameFilter() {

            public boolean accept(File file, String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        })) {
            try {
                if (!isRunning(file.getName())) {
                    Runtime.getRuntime().exec("startserver " + file.getName());
                }
            } catch (IOException ex) {
                Logger.getLogger(ServerManagerImpl.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public static void main(String[] args) {
    }
}
