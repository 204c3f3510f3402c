/*
 * Serves Horizons queries by delegating each one to a static or per-call client. Lookups and
 * SPK-ID queries go to HorizonsLookupClient, orbital-element queries to
 * HorizonsOrbitalElementsClient, and telnet queries to a fresh HorizonsTelnetClient. Each method
 * logs the query and the result at info level. On failure it rethrows a new exception that carries
 * only the message of the caught one. No state is shared between calls apart from the logger.
 */
package edu.belsavel.apt.horizons;

import edu.belsavel.apt.AptServlet;
import edu.belsavel.apt.horizons.client.HorizonsLookupClient;
import edu.belsavel.apt.horizons.client.HorizonsOrbitalElements;
import edu.belsavel.apt.horizons.client.HorizonsOrbitalElementsClient;
import edu.belsavel.apt.horizons.client.HorizonsSpkId;
import edu.belsavel.apt.horizons.client.HorizonsTelnetClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class HorizonsServerImpl extends AptServlet implements HorizonsServer {

    protected final static Logger logger = Logger.getLogger(HorizonsServerImpl.class.getName());

    public HorizonsServerImpl(Properties iProps) {
        logger.fine("Starting Horizons Server");
    }

    @Override
    public String asString() {
        return "Horizons Server";
    }

    /**
     * The deprecated CGI query forwards to queryHorizonsLookup, so both give the same list and the
     * same exceptions.
     */
    @Override
    @Deprecated
    public List<HorizonsSpkId> queryHorizonsCgi(String iQuery) throws IOException {
        // Delegates to the lookup query
        return queryHorizonsLookup(iQuery);
    }

    @Override
    public List<HorizonsSpkId> queryHorizonsLookup(String iQuery) throws IOException {
        logger.info("Horizons Lookup Query: " + iQuery);
        List<HorizonsSpkId> lResult;
        try {
            lResult = HorizonsLookupClient.lookup(iQuery);
            logger.info("Horizons Response: " + lResult);
            return lResult;
        } catch (HorizonsLookupClient.HorizonsConnectionException | IOException ex) {
            // Both failure types surface as a plain IOException holding the original message,
            // which matches the interface's declared IOException; the cause is not attached.
            throw new IOException(ex.getMessage());
        }
    }

    @Override
    public Map<HorizonsOrbitalElements, String> queryOrbitalElements(String iSpkId) throws HorizonsOrbitalElementsClient.HorizonsAPIConnectionException {
        logger.info("Horizons Orbital Elements Query: " + iSpkId);
        Map<HorizonsOrbitalElements, String> lResult;
        try {
            lResult = HorizonsOrbitalElementsClient.lookupOrbitalElements(iSpkId);
            logger.info("Horizons Response: " + lResult);
            return lResult;
        } catch (HorizonsOrbitalElementsClient.HorizonsAPIConnectionException ex) {
            // The exception is rebuilt with the same type and message rather than rethrown, so the
            // cause and stack trace from the client are not kept.
            throw new HorizonsOrbitalElementsClient.HorizonsAPIConnectionException(ex.getMessage());
        }
    }

    @Override
    @Deprecated
    public Map<HorizonsTelnetClient.HorizonsOrbitalElements, String> queryHorizonsTelnet(String iSpkId, HorizonsTelnetClient.HorizonsMinorBodyType iType) throws IOException {
        logger.info("Horizons Telnet Query: " + iSpkId);
        // A new telnet client is made for each call, so no connection or session survives between
        // queries.
        HorizonsTelnetClient client = new HorizonsTelnetClient();
        Map<HorizonsTelnetClient.HorizonsOrbitalElements, String> lResult;
        try {
            lResult = client.queryHorizons(iSpkId, iType);
            logger.info("Horizons Response: " + lResult);
            return lResult;
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }
    }

}
