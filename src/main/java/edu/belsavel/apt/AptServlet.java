/*
 * Base servlet that receives a serialized request by HTTP POST, looks up a public method by name
 * and argument types on the running servlet class, invokes it, and writes back a serialized
 * response. doPost reads the request under AptClient's input filter, passes it to localService,
 * and serializes whatever comes back. localService turns each exception from lookup or invocation
 * into an error string on the response instead of throwing. When the request carries properties,
 * the call goes to the servlet registered under this servlet's name in the registry those
 * properties select, not to this instance.
 */
package edu.belsavel.apt;

import edu.belsavel.apt.horizons.client.HorizonsOrbitalElementsClient;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AptServlet extends HttpServlet {

    protected static final Logger logger = Logger.getLogger(AptServlet.class.getName());

    protected AptServlet() {
        logger.log(Level.FINE, "Registered server: {0}", this.getClass().getSimpleName());
    }

    @Override
    protected void doPost(HttpServletRequest iRequest, HttpServletResponse iResponse) {
        try {
            // Read what the AptClient sent
            ObjectInputStream objIn = new ObjectInputStream(iRequest.getInputStream());
            objIn.setObjectInputFilter(AptClient.SERIAL_FILTER);
            // The filter is set before readObject so that it applies to this read; a type the
            // filter rejects fails here and falls into the 500 branch below.
            AptClient.APTRequest lRequest = (AptClient.APTRequest) objIn.readObject();

            // Errors from the invoked method come back inside lResponse, so a failing server
            // method still yields a normal response body rather than a 500.
            AptClient.APTResponse lResponse = localService(lRequest);

            // Send the response
            ObjectOutputStream objOut = new ObjectOutputStream(iResponse.getOutputStream());
            objOut.writeObject(lResponse);
            objOut.flush();
        } catch (Exception ex) {
            // Only stream or cast failures reach this branch; the client then gets status 500 and
            // no response object.
            logger.log(Level.SEVERE, "Error receiving object from AptClient", ex);
            iResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }

    protected AptClient.APTResponse localService(AptClient.APTRequest iRequest) {
        AptClient.APTResponse lResponse = new AptClient.APTResponse();
        try {

            Method methodToFind = this.getClass().getMethod(iRequest.getMethod(), iRequest.getArgTypes());
            // Only the servers' own methods are served, not those of the servlet container
            if (methodToFind == null || !AptServlet.class.isAssignableFrom(methodToFind.getDeclaringClass())) {
                lResponse.setError(String.format("Method %s does not exist.", iRequest.getMethod()));
            } else {
                if (iRequest.getProperties() == null) {
                    // With no properties the method runs on this servlet instance.
                    lResponse.setResponse(methodToFind.invoke(this, iRequest.getArgs()));
                } else {
                    lResponse.setResponse(methodToFind.invoke(getInstance(iRequest.getProperties()), iRequest.getArgs()));
                }
            }

        } catch (Exception ex) {
            // invoke wraps whatever the server method throws in an InvocationTargetException, so
            // the real exception is the cause; a failed lookup such as NoSuchMethodException has a
            // null cause and takes the last branch.
            Throwable cause = ex.getCause();

            // These expected failures pass their message straight to the client without a server
            // log entry, so for MOSS the client sees the full Percy output.
            if (cause instanceof MOSSException) {
                lResponse.setError(cause.getMessage());
            } else if (cause instanceof SubmissionException) {
                lResponse.setError(cause.getMessage());
            } else if (cause instanceof HorizonsOrbitalElementsClient.HorizonsAPIConnectionException) {
                lResponse.setError(cause.getMessage());
            } else {
                logger.log(Level.SEVERE, "Error invoking local AptServer method", ex);
                lResponse.setError(String.format("Invoking method '%s' failed with an exception. Check the server logs for details.", iRequest.getMethod()));
            }
        }
        return lResponse;
    }

    /**
     * Returns whatever the selected registry holds under getServletName(); a missing entry gives
     * null, and invoke on null then fails in the catch above.
     */
    private AptServlet getInstance(Properties iProperties) {
        return (AptServlet) APTServers.getAPTServer().getServerRegistry(iProperties).get(getServletName());
    }
}
