package edu.belsavel.apt;

import edu.belsavel.apt.horizons.HorizonsClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AptClient<T extends AptServlet> {

    private static final String APT_SERVER_PROPS = "apt.server.prop";

    /**
     * The classes that requests and responses are made of; a stream holding any other class is
     * refused.
     */
    static final ObjectInputFilter SERIAL_FILTER = ObjectInputFilter.Config.createFilter(
            "java.lang.*;java.util.*;java.math.*;java.time.*;java.sql.*;java.net.URL;edu.belsavel.**;jwstdates.*;!*");

    private static boolean sEnabled = true;

    private final String fName;
    private int fTimeout;
    private final boolean fRequiresRemote;
    private Properties fProperties = null;
    private boolean fWarnsOnFailure = false;


    public AptClient(String iName, int iTimeout, boolean iRequiresRemote) {
        fName = iName;
        fTimeout = iTimeout;
        fRequiresRemote = iRequiresRemote;
        Logger.getLogger(AptClient.class.getName()).log(Level.FINE, "{0} server default timeout: {1}(ms)", new Object[]{iName, iTimeout});
    }

    public AptClient(String iName, int iTimeout, boolean iRequiresRemote, Properties iProps) {
        fName = iName;
        fTimeout = iTimeout;
        fRequiresRemote = iRequiresRemote;
        fProperties = iProps;
        Logger.getLogger(AptClient.class.getName()).log(Level.FINE, "{0} server default timeout: {1}(ms); Properties: {2}", new Object[]{iName, iTimeout, iProps});

    }

    /**
     * Set the enabled flag controlling whether client requests are sent to the server
     *
     * @param iEnabled
     */
    public static void setEnabled(boolean iEnabled) {
        sEnabled = iEnabled;
    }

    protected String getName() {
        return fName;
    }

    private static File findPropertiesFile() {
        File lPropsFile = null;
        String lPropsName = System.getProperty(APT_SERVER_PROPS);
        if (lPropsName != null) {
            lPropsFile = new File(lPropsName);
            if (!(lPropsFile.exists())) {
                lPropsFile = new File(System.getProperty("user.home") + "/APT/" + lPropsName);
                if (!(lPropsFile.exists())) {
                    lPropsFile = null;
                    Logger.getLogger(APTServers.class.getName()).log(Level.WARNING, "Couldn''t find server properties file: {0}", lPropsName);
                }
            }
        }
        return lPropsFile;
    }

    protected Properties getPropertiesForServer() {
        final File lPropsFile = findPropertiesFile();
        if (fProperties == null && lPropsFile != null) {
            fProperties = new Properties();
            try (FileInputStream lIn = new FileInputStream(lPropsFile)) {
                fProperties.load(lIn);
            } catch (IOException ex) {
                Logger.getLogger(APTServers.class.getName()).log(Level.WARNING, "Failed loading server properties", ex);
            }
        }
        return fProperties;
    }

    /**
     * Returns the APTServerImpl, which provides the implementations
     * for all the actual tasks.
     *
     * @return the APTServerImpl to use
     */
    protected APTServerImpl getAPTServer() {
        return APTServers.getAPTServer();
    }

    /**
     * Returns the connection-specific server object to be used when
     * requests are served locally.
     *
     * @return the connection-specific server to use
     */
    protected abstract T getServer();

    public boolean getWarnsOnFailure() {
        return fWarnsOnFailure;
    }

    public void setWarnsOnFailure(boolean iWarnsOnFailure) {
        this.fWarnsOnFailure = iWarnsOnFailure;
    }

    protected void setTimeout(int iTimeout) {
        fTimeout = iTimeout;
    }


    /** Handles a connection failure. The default implementation
     * reports it to APTServers. Overriding methods may do more or
     * something else entirely.
     *
     * @param ex the exception indicating the failure
     */
    protected void handleServletException(Exception ex) {
        APTServers.connectionFailure(this);
    }

    /** Sends a request to the server and receives the response. This
     * always returns an APTResponse object, but it may have an
     * error (i.e. getResponse() returns null).
     */
    public APTResponse sendRequest(APTRequest iRequest) {
        return sendRequest(iRequest, false, false);
    }

    public APTResponse sendRequest(APTRequest iRequest, boolean iForceRequest) {
        return sendRequest(iRequest, iForceRequest, false);
    }

    /** Sends a request to the server and receives the response. This
     * always returns an APTResponse object, but it may have an
     * error (i.e. getResponse() returns null). This
     * version takes an iForce parameter, which allows the caller to
     * 'Force' the request-response to be handled, even when the
     * APTServer is offline.
     */
    public APTResponse sendRequest(APTRequest iRequest, boolean iForceRequest, boolean iIgnoreError) {
        APTResponse lResponse = new APTResponse();

        if (APTServers.getLocalServer() && !fRequiresRemote && sEnabled) {
            try {
                final AptServlet lServer = this.getServer();
                lResponse = lServer.localService(iRequest);
            } catch (Exception ex) {
                Logger.getLogger(APTServers.class.getName()).log(Level.SEVERE, "Error running the local AptServer", ex);
            }              
        } else if ((iForceRequest || ConnectionManager.isOnLine()) && sEnabled) {
            iRequest.setProperties(getPropertiesForServer());
            try {
                URL lURL = new URL(((ConnectionManager.getPort() == 443) ? "https://" : "http://")
                        + ConnectionManager.getHost()
                        + ":"
                        + ConnectionManager.getPort()
                        + "/"
                        + APTServers.getClientRegistry().get(this));
                URLConnection lConn = lURL.openConnection();
                lConn.setConnectTimeout(fTimeout);
                lConn.setReadTimeout(fTimeout);
                lConn.setDoOutput(true); // Signal our intent to send output
                try (ObjectOutputStream lObjOut = new ObjectOutputStream(lConn.getOutputStream())) {
                    lObjOut.writeObject(iRequest);
                }

                try (ObjectInputStream lObjIn = new ObjectInputStream(lConn.getInputStream())) {
                    lObjIn.setObjectInputFilter(SERIAL_FILTER);
                    lResponse = (APTResponse) lObjIn.readObject();
                }
                if (!iIgnoreError && lResponse.getError() != null) {
                    if (this instanceof HorizonsClient) {
                        HorizonsClient.horizonsFailure((HorizonsClient) this, lResponse.getError());
                        Logger.getLogger(APTServers.class.getName()).log(Level.WARNING, HorizonsClient.HORIZONS_ERROR_SUMMARY_LABEL + lResponse.getError());
                    } else {
                        Logger.getLogger(APTServers.class.getName()).log(Level.WARNING, lResponse.getError());
                        if (this instanceof MOSSClient && lResponse.getError().startsWith("Solar System Target Processing failed on server.")) {
                            MOSSClient.mossFailure((MOSSClient) this, lResponse.getError());
                        } else if (!(this instanceof APTSubmissionClient)) {
                            ConnectionManager.connectionFailure(this);
                        }
                    }
                }
            } catch (SocketTimeoutException ex) {
                if (!iForceRequest) {
                    Logger.getLogger(APTServers.class.getName()).log(Level.SEVERE, String.format("Server timed out after %s seconds", fTimeout / 1000));
                    ConnectionManager.connectionFailure(this);
                }
            } catch (Exception ex) {
                if (!iForceRequest) {
                    Logger.getLogger(APTServers.class.getName()).log(Level.SEVERE, "Error communicating with the AptServer", ex);
                    ConnectionManager.connectionFailure(this);
                }
            }
        } else {
            Logger.getLogger(APTServers.class.getName()).log(Level.WARNING, "APTServer is offline");
        }
        return lResponse;
    }


    /**
     * Request sent from the client to the server: the name of the
     * method to call, its arguments and argument types, and the
     * server properties.
     *
     */
    public static class APTRequest implements Serializable {

        private final String fMethod;
        private final Object[] fArgs;
        private final Class<?>[] fArgTypes;
        private Properties fProperties = null;

        public APTRequest(String iMethod) {
            this(iMethod, new Object[0], new Class<?>[0]);
        }

        public APTRequest(String iMethod, Object[] iArgs, Class<?>[] iArgTypes) {
            this.fMethod = iMethod;
            this.fArgs = iArgs;
            this.fArgTypes = iArgTypes;
        }

        public String getMethod() {
            return fMethod;
        }

        public Object[] getArgs() {
            return fArgs;
        }

        public Class<?>[] getArgTypes() {
            return fArgTypes;
        }

        public Properties getProperties() {
            return fProperties;
        }

        public void setProperties(Properties iProperties) {
            fProperties = iProperties;
        }
    }

    /**
     * Structure of object sent back from the server to the client.
     * The fResponse is the output from the method call; fError holds
     * an error message instead when the call failed.
     */
    public static class APTResponse implements Serializable {

        private static final long serialVersionUID = -5364735030837772185L;
        private Object fResponse;
        private String fError;

        public Object getResponse() {
            return fResponse;
        }

        public String getError() {
            return fError;
        }

        public void setResponse(Object iResponse) {
            fResponse = iResponse;
            fError = null;
        }

        public void setError(String iError) {
            fResponse = null;
            fError = iError;
        }
    }
}
