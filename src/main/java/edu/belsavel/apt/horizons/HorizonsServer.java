package edu.belsavel.apt.horizons;

import edu.belsavel.apt.Server;
import edu.belsavel.apt.horizons.client.HorizonsOrbitalElements;
import edu.belsavel.apt.horizons.client.HorizonsOrbitalElementsClient;
import edu.belsavel.apt.horizons.client.HorizonsSpkId;
import edu.belsavel.apt.horizons.client.HorizonsTelnetClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Orbital element queries return maps keyed by different types. The SBDB query uses
 * HorizonsOrbitalElements, and the telnet query uses HorizonsTelnetClient.HorizonsOrbitalElements,
 * so their results are not interchangeable.
 */
public interface HorizonsServer extends Server {

    /**
     * Looks up the SPK-IDs matching the given query
     *
     * @return List of SPK-IDs that correspond to given string
     * @throws java.io.IOException
     */
    List<HorizonsSpkId> queryHorizonsLookup(String iQuery) throws IOException;

    /**
     * Queries Horizons SBDB API
     *
     * @return Map of orbital elements corresponding to given SPK-ID
     */
    Map<HorizonsOrbitalElements, String> queryOrbitalElements(String iSpkId)
            throws HorizonsOrbitalElementsClient.HorizonsAPIConnectionException;

    /**
     * @return List of SPK-IDs (HorizonsSpkId) that correspond to query
     * @throws java.io.IOException
     * @deprecated Consider using {@link #queryHorizonsLookup(String)} instead.
     */
    @Deprecated
    List<HorizonsSpkId> queryHorizonsCgi(String iQuery) throws IOException;

    /**
     * @return Map of orbital elements corresponding to given SPK-ID
     * @throws java.io.IOException
     */
    @Deprecated
    Map<HorizonsTelnetClient.HorizonsOrbitalElements, String> queryHorizonsTelnet(String iSpkId, HorizonsTelnetClient.HorizonsMinorBodyType iType) throws IOException;
}
