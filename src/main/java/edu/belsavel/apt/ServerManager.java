package edu.belsavel.apt;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface: each method must declare RemoteException for RMI to export it.
 */
public interface ServerManager extends Remote {

    public static final String SERVER_NAME = "APT Server Manager";
    
    /**
     * Returns the APT server to be used by a client of the given version.
     *
     * @return      the APT server to be used.
     * @throws      RemoteException if the remote request to the server fails.
     */
    public APTServer getAPTServer(int clientversion) throws RemoteException;
}
