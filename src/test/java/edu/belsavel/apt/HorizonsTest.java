/*
 * Tests the Horizons look-ups by name, by SBDB elements and over telnet, and the proposal library,
 * all through the server that TestServers starts. The test expects a failed SBDB query to reach a
 * raw request as error text while the typed client method returns null, and expects the connection
 * to stay online afterwards. One case points the telnet client at a port with no listener through
 * system properties.
 */
package edu.belsavel.apt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.belsavel.apt.horizons.HorizonsClient;
import edu.belsavel.apt.horizons.client.HorizonsOrbitalElements;
import edu.belsavel.apt.horizons.client.HorizonsSpkId;
import edu.belsavel.apt.horizons.client.HorizonsTelnetClient;
import edu.belsavel.apt.horizons.client.HorizonsTelnetClient.HorizonsMinorBodyType;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Horizons look-ups and the proposal library, through the server as its main starts it.
 */
class HorizonsTest {

    @BeforeAll
    static void startServer() throws Exception {
        TestServers.start();
    }

    @Test
    void lookupFindsMatchingBodies() {
        // A name search returns the body's full name, SPK ID, record number and aliases in one
        // HorizonsSpkId.
        assertEquals(List.of(new HorizonsSpkId("3 Juno (A804 RA)", "2000003", "3", "A804 RA,1804 RA")),
                APTServers.horizons(false).queryHorizonsCgi("juno"));
        // No match gives null, not an empty list.
        assertNull(APTServers.horizons(false).queryHorizonsCgi("Nothing at all"));
        // A name with a space reaches the look-up whole
        assertEquals("2000003", APTServers.horizons(false).queryHorizonsCgi("1804 RA").get(0).spkid());
        // An extra word after a known name finds nothing, since the name is looked up whole.
        assertNull(APTServers.horizons(false).queryHorizonsCgi("juno xyz"));
    }

    @Test
    void sbdbElementsKeepOnlyNamedFilledKeys() {
        Map<HorizonsOrbitalElements, String> lJuno = APTServers.horizons(false).queryOrbitalElements("2000003");
        assertEquals("0.2558", lJuno.get(HorizonsOrbitalElements.ECCENTRICITY));
        assertEquals("2460600.5", lJuno.get(HorizonsOrbitalElements.EPOCH));
        assertEquals("2024-06-21 05:54:02", lJuno.get(HorizonsOrbitalElements.SOLUTION_DATE));
        // Only keys that the enum names and that have a value are kept; Juno yields 10 of them.
        assertEquals(10, lJuno.size());

        Map<HorizonsOrbitalElements, String> lHalley = APTServers.horizons(false).queryOrbitalElements("1000036");
        assertEquals("2.7E-10", lHalley.get(HorizonsOrbitalElements.RADIAL_NONGRAVITY_ACCELERATION));
        assertEquals("0", lHalley.get(HorizonsOrbitalElements.DELAY_NONGRAVITY));
        // Elements that a comet record lacks are left out of the map rather than stored as empty
        // strings.
        assertFalse(lHalley.containsKey(HorizonsOrbitalElements.MEAN_ANOMALY));
        assertFalse(lHalley.containsKey(HorizonsOrbitalElements.ACCELERATION_PERPENDICULAR));
    }

    @Test
    void sbdbErrorReachesTheClientWithTheQueryUrl() {
        HorizonsClient lClient = APTServers.horizons(false);
        // The typed call hides the failure as null; the raw request below shows the error text.
        assertNull(lClient.queryOrbitalElements("999"));
        AptClient.APTResponse lResponse = lClient.sendRequest(new AptClient.APTRequest("queryOrbitalElements",
                new Object[]{"999"}, new Class<?>[]{String.class}));
        assertTrue(lResponse.getError().startsWith("Error connecting to Horizons SBDB API\nResponse code 400"), lResponse.getError());
        assertTrue(lResponse.getError().contains("specified object was not found: 999"));
        assertTrue(lResponse.getError().endsWith("Query URL: https://localhost:8443/sbdb.api?SPK=999&full-prec=true"));
        // A server-side error must not mark the connection as offline.
        assertTrue(ConnectionManager.isOnLine());
    }

    @Test
    void telnetElementsForAsteroidAndComet() throws Exception {
        Map<HorizonsTelnetClient.HorizonsOrbitalElements, String> lJuno = APTServers.horizons(false).queryHorizonsTelnet("2000003", HorizonsMinorBodyType.ASTEROID);
        assertEquals("2024-06-21_05:54:02", lJuno.get(HorizonsTelnetClient.HorizonsOrbitalElements.SOLUTION_DATE));
        assertEquals("2.669", lJuno.get(HorizonsTelnetClient.HorizonsOrbitalElements.SEMI_MAJOR_AXIS));
        assertEquals("217.7", lJuno.get(HorizonsTelnetClient.HorizonsOrbitalElements.MEAN_ANOMALY));
        // Telnet output for Juno yields eight elements, with the solution date written with an
        // underscore.
        assertEquals(8, lJuno.size());

        // 1P matches several records; the client picks the last one
        Map<HorizonsTelnetClient.HorizonsOrbitalElements, String> lHalley = APTServers.horizons(false).queryHorizonsTelnet("1P", HorizonsMinorBodyType.COMET);
        assertEquals("0.5748", lHalley.get(HorizonsTelnetClient.HorizonsOrbitalElements.PERIHELION));
        assertEquals("2446470.9", lHalley.get(HorizonsTelnetClient.HorizonsOrbitalElements.TIME_OF_PERIHELION));
        assertEquals("4.6142", lHalley.get(HorizonsTelnetClient.HorizonsOrbitalElements.K_EXPONENT_NONGRAVITY));
        assertFalse(lHalley.containsKey(HorizonsTelnetClient.HorizonsOrbitalElements.ACCELERATION_PERPENDICULAR));

        // A host that does not answer gives the connection's own error
        int lClosedPort;
        // Binds an ephemeral port and closes it at once, so the port is very likely to have no
        // listener when the client connects.
        try (java.net.ServerSocket lSocket = new java.net.ServerSocket(0)) {
            lClosedPort = lSocket.getLocalPort();
        }
        // These properties are set before the client is constructed, and the test expects the
        // client to connect to that host and port.
        System.setProperty("horizons.telnet.host", "localhost");
        System.setProperty("horizons.telnet.port", String.valueOf(lClosedPort));
        // The refused connection is expected to surface as ConnectException itself, not wrapped.
        assertThrows(java.net.ConnectException.class, () -> new HorizonsTelnetClient().queryHorizons("1P", HorizonsMinorBodyType.COMET));
    }

    @Test
    void proposalLibraryListsTheMissionsHoldingTheFile() throws Exception {
        List<ProposalLibrary.AvailableProposal> lProposals = APTServers.proposalLibrary().getAvailableProposals(5001);
        // Proposal 5001 exists for HST and JWST, listed in that order, and not for Roman.
        assertEquals(List.of(APTServers.Mission.HST, APTServers.Mission.JWST), lProposals.stream().map(ProposalLibrary.AvailableProposal::mission).toList());
        assertEquals("https://localhost:8443/jwst/phase2-public/5001.aptx", lProposals.get(1).url().toString());
        // The JWST entry carries its public .aptx URL and a pc value of 2002.
        assertEquals("2002", lProposals.get(1).pc());

        ProposalLibrary.AvailableProposal lUnpublished = APTServers.proposalLibrary().getAvailableProposal(APTServers.Mission.JWST, 5002);
        // An unpublished proposal is still returned, with publish false and no URL.
        assertFalse(lUnpublished.publish());
        assertNull(lUnpublished.url());
        assertTrue(APTServers.proposalLibrary().getAvailableProposal(APTServers.Mission.ROMAN, 101).publish());
        // A mission that does not hold the proposal gives null.
        assertNull(APTServers.proposalLibrary().getAvailableProposal(APTServers.Mission.ROMAN, 5001));
    }
}
