/*
 * Reports whether an APT server answers over RMI. It finds the RMI registry named by system
 * properties, looks up the server bound under an empty name and asks it to ping, turning lookup
 * failures and runtime exceptions into false so the inherited timer records the connection as off
 * line.
 */
package edu.belsavel.apt;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AptServerConnection extends Connection {

   /**
    * Picks one of four registry lookups by which of aptserver.host and aptserver.port are set,
    * using the registry defaults for unset values; a non-numeric port throws
    * NumberFormatException, which getServer logs before returning null.
    */
   private static Registry getRegistry() throws RemoteException {
        String host = System.getProperty("aptserver.host");
        String port = System.getProperty("aptserver.port");

        if (host == null) {
            if (port == null) {
                return LocateRegistry.getRegistry();
            } else {
                return LocateRegistry.getRegistry(Integer.parseInt(port));
            }
        } else {
            if (port == null) {
                return LocateRegistry.getRegistry(host);
            } else {
                return LocateRegistry.getRegistry(host, Integer.parseInt(port));
            }
        }
    }

    private static APTServer getServer(String item) {
        try {
            Registry registry = getRegistry();
            if (registry == null) {
                return null;
            }
            return (APTServer) registry.lookup(item);
        } catch (Exception e) {
            Logger.getLogger(AptServerConnection.class.getName()).log(Level.SEVERE, "", e);
            return null;
        }
    }

    public boolean ping() {
        try {
            APTServer server = getServer("");
            if (server == null) {
                return false;
            }
            return server.ping();
        } catch (RuntimeException ex) {
            Logger.getLogger(AptServerConnection.class.getName()).log(Level.SEVERE, "", ex);
            return false;
        }
    }

}
