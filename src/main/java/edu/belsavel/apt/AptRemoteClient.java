package edu.belsavel.apt;

import edu.belsavel.util.threads.TimeoutController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.ConnectIOException;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This abstract class should be used by clients wishing to call APT servers via RMI.
 *
 * @see AptRemote
 */
public abstract class AptRemoteClient<T extends AptRemote> {

    /**
     * Names a system property whose value is a properties file name, tried as given and then under
     * the user's APT folder.
     */
    private static final String APT_SERVER_PROPS = "apt.server.prop";

    private String fName = "APT Server";
    private boolean fWarnsOnFailure = false;
    private int fTimeout = 30000;

    /**
     * Shared by all clients. It is loaded at most once and then cached for the life of the class.
     */
    private static Properties sServerProps = null;

    /**
     * Creates a client for a server.
     *
     * @param aName    server name.
     * @param timeout  server default timeout.
     */
    public AptRemoteClient(String aName, int timeout) {
        super();
        fName = aName;
        fTimeout = timeout;

        Logger
                .getLogger(AptRemoteClient.class.getName())
                .log(Level.INFO, "{0} server default timeout: {1}(ms)", new Object[]{aName, timeout});
    }

    /**
     * Gets this server's name.
     *
     * @return  server name.
     */
    protected String getName() {
        return fName;
    }

    /**
     * Looks for properties file in default locations.
     *
     * @return  properties file if found,
     *          <code>null</code> otherwise.
     */
    private static File findPropertiesFile() {
        File retval = null;

        // Look for the name of the properties file.
        String propFileName = System.getProperty(APT_SERVER_PROPS);

        // If found look in the default location.
        if (propFileName != null) {
            File propFile = new File(propFileName);
            if (!propFile.exists()) {
                // Fallback when the name does not resolve as given. For example, "servers.prop"
                // becomes <user.home>/APT/servers.prop.
                propFile = new File(System.getProperty("user.home") + "/APT/" + propFileName);
                if (!propFile.exists()) {
                    propFile = null;
                    Logger
                            .getLogger(APTServers.class.getName())
                            .log(Level.WARNING, "Couldn't find server properties file: " + propFileName);
                }
            }
            retval = propFile;
        }
        return retval;
    }

    /**
     * Gets the properties for the server.
     *
     * @return properties for this server.
     */
    protected static Properties getPropertiesForServer() {
        // The file is searched for on every call, even once properties are cached.
        File propFile = findPropertiesFile();

        // Returns null while the property is unset or no file is found. Once loaded, the cache is
        // returned even if the property later changes.
        if ((sServerProps == null) && (propFile != null)) {
            sServerProps = new Properties();
            try (FileInputStream propIn = new FileInputStream(propFile)) {
                // On IOException the empty or partly filled Properties stays cached and is never
                // reloaded.
                sServerProps.load(propIn);
            } catch (IOException ex) {
                Logger
                        .getLogger(APTServers.class.getName())
                        .log(Level.WARNING, "Failed loading server properties", ex);
            }
        }
        return sServerProps;
    }

    /**
     * Gets the remote object implementing the current desired version of this server.
     *
     * @return      remote object implementing this server.
     * @throws      RemoteException if remote object could not be found.
     */
    protected abstract T getServer() throws RemoteException;

    /**
     * Whether subclasses should warn the user if they cannot access
     * this server.
     *
     * @return  <code>true</code> if subclasses should inform the user
     *          if they cannot access this server,
     *          <code>false</code> otherwise.
     */
    public boolean getWarnsOnFailure() {
        return fWarnsOnFailure;
    }

    /**
     * Tells subclasses whether or not to inform the user if they cannot access
     * this server.
     *
     * @param warnsOnFailure    <code>true</code> if subclasses should inform the user
     *                          if they cannot access this server,
     *                          <code>false</code> otherwise.
     */
    public void setWarnsOnFailure(boolean warnsOnFailure) {
        fWarnsOnFailure = warnsOnFailure;
    }

    /**
     * Sets this server's timeout.  Timeout should typically be short enough to allow responsiveness
     * yet long enough to allow the server time to respond.
     *
     * @param timeout   timeout in milliseconds between requests to the server and responses from the server.
     */
    protected void setTimeout(int timeout) {
        fTimeout = timeout;
    }

    /**
     * Responds to a <code>RemoteException</code> while getting something from the server.
     *
     * @param ex    exception that occurred while getting something from the server.
     */
    protected void handleRemoteException(RemoteException ex) {
        // The exception is not examined, so every remote failure is reported the same way.
        APTServers.connectionFailure(this);
    }

    /**
     * A threadable operation to be performed on a remote server.
     *
     * @param   <V> type of this operation's result.
     */
    protected abstract class RemoteCall<V> implements Runnable {

        /**
         * A failed run leaves the previous value here. Null is returned only if no earlier run on
         * this instance succeeded.
         */
        private V fResult = null;

        /**
         * Final so a RemoteException is always routed to handleRemoteException, since Runnable.run
         * cannot throw checked exceptions.
         */
        public final void run() {
            try {
                fResult = remoteRun();
            } catch (RemoteException ex) {
                fResult = null;
                handleRemoteException(ex);
            }
        }

        /**
         * Performs this operation on the remote server.
         *
         * @return  the result of this operation.
         * @throws  RemoteException if the remote request fails.
         */
        public abstract V remoteRun() throws RemoteException;

        /**
         * Returns the result of running the current <code>RemoteCall</code> in a <code>Thread</code>
         * using the default timeout.
         *
         * @return  the result of running the current <code>RemoteCall</code>, or <code>null</code>
         *          if the remote request fails.
         *
         * @throws  java.rmi.ConnectIOException if the operation times out.
         */
        public final V runWithTimeout() throws java.rmi.ConnectIOException {
            return runWithTimeout(fTimeout, false);
        }

        /**
         * Returns the result of running the current <code>RemoteCall</code> in a <code>Thread</code>
         * using the given timeout.
         *
         * @param   timeout default time to wait in milliseconds for a response.
         *
         * @return  the result of running the current <code>RemoteCall</code>, or <code>null</code>
         *          if the remote request fails.
         *
         * @throws  java.rmi.ConnectIOException if the operation times out.
         */
        public final V runWithTimeout(int timeout) throws java.rmi.ConnectIOException {
            return runWithTimeout(timeout, false);
        }

        /**
         * Returns the result of running the current <code>RemoteCall</code> in a <code>Thread</code>
         * using the default timeout, whether or not the connection monitor believes the connection
         * is available.
         *
         * @return  the result of running the current <code>RemoteCall</code>, or <code>null</code>
         *          if the remote request fails.
         *
         * @throws  java.rmi.ConnectIOException if the operation times out.
         */
        public final V forceRunWithTimeout() throws java.rmi.ConnectIOException {
            return runWithTimeout(fTimeout, true);
        }

        /**
         * Returns the result of running the current <code>RemoteCall</code> in a <code>Thread</code>
         * using the given timeout.
         *
         * @param   timeout default time to wait in milliseconds for a response.
         * @param   force ignore connection requirements.
         *
         * @return  the result of running the current <code>RemoteCall</code>, or <code>null</code>
         *          if the remote request fails.
         *
         * @throws  java.rmi.ConnectIOException if the connection is off line or the operation times out.
         */
        final public V runWithTimeout(int timeout, boolean force) throws java.rmi.ConnectIOException {
            try {
                // With force false, an offline connection fails at once without starting the call.
                if (!force && !ConnectionManager.isOnLine()) {
                    throw new ConnectIOException("Failed connecting to " + getName() + " server");
                }
                TimeoutController.execute(this, timeout);
            } catch (TimeoutController.TimeoutException ex) {
                // Only a timeout is reported as a connection failure. The offline exception above
                // is not a TimeoutException, so it passes through unreported.
                ConnectionManager.connectionFailure(AptRemoteClient.this);
                throw new ConnectIOException("Failed connecting to " + getName() + " server", ex);
            }
            // Null after a RemoteException.
            return fResult;
        }
    }
}
