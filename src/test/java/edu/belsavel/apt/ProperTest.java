/*
 * Checks the directory lookups served by the APT server that TestServers.start launches. The
 * lookups covered are addresses by name, by ID or by a partly filled 15-field array, investigators
 * and PI names per mission, PC addresses, GTO names from the status servers, and empty results
 * when the directory is stopped. Every test goes through an APTServers client factory called with
 * false. The expected values are those of the ProperStandIn sample data.
 */
package edu.belsavel.apt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.belsavel.apt.hst.AddressClient;
import edu.belsavel.apt.jwst.StatusServer.GtoTimeSource;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ProperStandIn;

/**
 * The jobs that read the ProPer people directory, through the server as its main starts it.
 */
class ProperTest {

    /**
     * TestServers.start is synchronized and does nothing once the server process exists, so every
     * test class can call it and all of them share one server.
     */
    @BeforeAll
    static void startServer() throws Exception {
        TestServers.start();
    }

    @Test
    void addressBookFillsInstitutionFields() {
        // Lowercase "smith" still finds two rows, so the last-name lookup does not depend on case.
        List<String[]> lAddresses = APTServers.address(false).lookupAddress("smith");
        assertEquals(2, lAddresses.size());
        // Of the two rows, only the one whose index 1 is "John" is checked in full.
        String[] lJohn = lAddresses.stream().filter(iAddress -> iAddress[1].equals("John")).findFirst().orElseThrow();
        // Each row has 15 fields; index 9 holds the unique ID "1002", the value the lookups by ID
        // and by array return.
        assertArrayEquals(new String[]{"Smith", "John", "", "Leiden Observatory", "Prof.", "Jr.", "555-0102",
            "john.smith@example.org", "Y", "1002", "Netherlands", "", "200", "N", "N"}, lJohn);
        // Index 14 is "Y" for ID 1003 but "N" in John's row, so that field varies by entry.
        assertEquals("Y", APTServers.address(false).lookupUniqueAddress("1003")[14]);
        assertTrue(APTServers.address(false).lookupAddress("Nobody").isEmpty());
        // An unknown name gives an empty list, but an unknown ID gives null rather than an empty
        // array.
        assertNull(APTServers.address(false).lookupUniqueAddress("9999"));
    }

    @Test
    void uniqueAddressMatchesEmailOrNameAndInstitution() {
        AddressClient lAddress = APTServers.address(false);
        // Only indexes 0, 1, 3 and 7 are set, and the first name and institution match nobody, so
        // the hit on 1002 can come only from the email, compared without regard to case.
        String[] lByEmail = new String[15];
        lByEmail[0] = "SMITH";
        lByEmail[1] = "nobody";
        lByEmail[3] = "nowhere";
        lByEmail[7] = "JOHN.smith@example.org";
        assertEquals("1002", lAddress.lookupUniqueAddress(lByEmail)[9]);

        // Here the email matches nobody, so the hit on 1001 has to come from last name, first name
        // and institution together, again ignoring case.
        String[] lByName = new String[15];
        lByName[0] = "Smith";
        lByName[1] = "jane";
        lByName[3] = "space telescope institute";
        lByName[7] = "other@example.org";
        assertEquals("1001", lAddress.lookupUniqueAddress(lByName)[9]);

        // With John's institution but Jane's name, neither rule matches and the result is null; an
        // array of nulls matches nothing either.
        lByName[3] = "Leiden Observatory";
        assertNull(lAddress.lookupUniqueAddress(lByName));
        assertNull(lAddress.lookupUniqueAddress(new String[15]));
    }

    @Test
    void investigatorsAndPi() {
        // Proposal 5001 gives both investigators' IDs when asked as JWST, but an empty set and a
        // null PI name when asked as HST, so lookups are kept apart by mission.
        assertEquals(Set.of("1002", "1001"), APTServers.proper(false).getInvestigators(APTServers.Mission.JWST, 5001));
        assertEquals("Smith", APTServers.proper(false).getPiLastName(APTServers.Mission.HST, 17001));
        assertTrue(APTServers.proper(false).getInvestigators(APTServers.Mission.HST, 5001).isEmpty());
        assertNull(APTServers.proper(false).getPiLastName(APTServers.Mission.HST, 5001));
    }

    @Test
    void pcAddressesAndGtoNamesComeFromTheDirectory() {
        assertEquals("hst-pc@example.org", APTServers.hstStatus(false).lookupPCAddress(17001));
        assertEquals("jwst-pc@example.org", APTServers.jwstStatus(false).lookupPCAddress(5001));
        // The GTO name joins fields 4, 1 and 0 of ID 1002's row ("Prof.", "John", "Smith"), and
        // UniqueID is that ID as an int.
        GtoTimeSource lSource = APTServers.jwstStatus(false).lookupGtoAuthorized(1001).iterator().next();
        assertEquals("Prof. John Smith", lSource.Name);
        assertEquals(1002, lSource.UniqueID);
    }

    @Test
    void directoryThatDoesNotAnswerGivesNothing() throws Exception {
        // With the directory stopped, lookups must come back empty or null rather than throw;
        // finally restarts it so later tests still reach it.
        ProperStandIn.stop();
        try {
            assertTrue(APTServers.address(false).lookupAddress("Smith").isEmpty());
            assertNull(APTServers.proper(false).getPiLastName(APTServers.Mission.HST, 17001));
        } finally {
            ProperStandIn.start();
        }
    }
}
