package edu.belsavel.apt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.belsavel.apt.hst.StatusClient;
import edu.belsavel.apt.jwst.StatusServer.JwstVisitStatus;
import edu.belsavel.apt.roman.StatusServer.RomanVisitStatus;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.DatabaseStandIn;

/**
 * The database-backed jobs, through the server as its main starts it and the stand-in's rows.
 */
class DatabaseTest {

    @BeforeAll
    static void startServer() throws Exception {
        // Runs once before any test so that every client below has a running server to reach.
        TestServers.start();
    }

    static void sql(String iSet, String... iStatements) throws Exception {
        try (Connection lConnection = DatabaseStandIn.connect(iSet); Statement lStatement = lConnection.createStatement()) {
            for (String lSql : iStatements) {
                lStatement.execute(lSql);
            }
        }
    }

    /**
     * Binds iValue to the single placeholder, so values that are computed at run time, such as
     * today's date, need no quoting in the SQL text.
     */
    static void insert(String iSet, String iStatement, Object iValue) throws Exception {
        try (Connection lConnection = DatabaseStandIn.connect(iSet); java.sql.PreparedStatement lStatement = lConnection.prepareStatement(iStatement)) {
            lStatement.setObject(1, iValue);
            lStatement.execute();
        }
    }

    @Test
    void proposalIdsCountPerMissionAndMode() {
        // Each mission and test-mode flag has its own counter, so setting one must leave the
        // others unchanged.
        APTIDClient lHst = APTServers.id(APTServers.Mission.HST, false, false);
        APTIDClient lHstTest = APTServers.id(APTServers.Mission.HST, true, false);
        APTIDClient lJwst = APTServers.id(APTServers.Mission.JWST, false, false);
        lHst.setCurrentProposalID(20000);
        lHstTest.setCurrentProposalID(90000);
        lJwst.setCurrentProposalID(6000);

        // Each call returns the current ID and then advances it: 20000, then 20001, which leaves
        // the counter at 20002.
        assertEquals("20000", lHst.getNextProposalID("pi@example.org", "127.0.0.1"));
        assertEquals("20001", lHst.getNextProposalID("pi@example.org", "127.0.0.1"));
        assertEquals(20002, lHst.getCurrentProposalID());
        // The HST test-mode counter stays at 90000 even though the operational HST counter moved.
        assertEquals(90000, lHstTest.getCurrentProposalID());
        assertEquals("6000", lJwst.getNextProposalID("pi@example.org", "127.0.0.1"));
        assertEquals(6001, lJwst.getCurrentProposalID());
        // The JWST test-mode counter is never set in this test and is expected to read 80000.
        assertEquals(80000, APTServers.id(APTServers.Mission.JWST, true, false).getCurrentProposalID());
    }

    @Test
    void cyclesAreSortedAndActiveUnlessCompleted() {
        List<APTCycleServer.APTCycle> lHst = APTServers.aptCycle(APTServers.Mission.HST, false).lookupAPTCycles(APTServers.Mission.HST);
        assertEquals(List.of(32, 33), lHst.stream().map(APTCycleServer.APTCycle::cycle).toList());
        assertFalse(lHst.get(0).isActive());
        assertTrue(lHst.get(1).isActive());
        assertEquals(Instant.parse("2025-10-01T00:00:00Z"), lHst.get(1).startDate().toInstant());

        List<APTCycleServer.APTCycle> lJwst = APTServers.aptCycle(APTServers.Mission.JWST, false).lookupAPTCycles(APTServers.Mission.JWST);
        assertEquals(List.of(3, 4), lJwst.stream().map(APTCycleServer.APTCycle::cycle).toList());
        assertEquals(Instant.parse("2025-07-01T00:00:00Z"), lJwst.get(1).startDate().toInstant());
        assertTrue(lJwst.get(1).isActive());

        List<APTCycleServer.APTCycle> lRoman = APTServers.aptCycle(APTServers.Mission.ROMAN, false).lookupAPTCycles(APTServers.Mission.ROMAN);
        // The Roman end date keeps its time of day (23:59:59 UTC) and is not truncated to
        // midnight.
        assertEquals(Instant.parse("2027-12-31T23:59:59Z"), lRoman.get(0).endDate().toInstant());
    }

    @Test
    void countersRiseToTheClientsAndHstPhaseOneResets() throws Exception {
        APTSubmissionClient lClient = APTServers.submission(APTServers.Mission.HST, APTServers.Phase.PHASEI, true, false);
        // With a null array the call only reads the stored counters, which start at zero.
        assertArrayEquals(new int[]{0, 0}, lClient.getSubmissionCounters("17500", null));
        assertArrayEquals(new int[]{4, 2}, lClient.getSubmissionCounters("17500", new int[]{4, 2}));
        // Counters never go down: each element becomes the larger of the stored and the sent
        // value, so stored {4, 2} and sent {1, 3} give {4, 3}.
        assertArrayEquals(new int[]{4, 3}, lClient.getSubmissionCounters("17500", new int[]{1, 3}));
        APTSubmissionClient lJwst = APTServers.submission(APTServers.Mission.JWST, APTServers.Phase.PHASEII, true, false);
        assertArrayEquals(new int[]{5, 5}, lJwst.getSubmissionCounters("17500", new int[]{5, 5}));

        APTServers.submissionManager(APTServers.Mission.JWST, APTServers.Phase.PHASEII, true, false).resetCounters();
        APTServers.submissionManager(APTServers.Mission.HST, APTServers.Phase.PHASEI, true, false).resetCounters();
        assertArrayEquals(new int[]{0, 0}, lClient.getSubmissionCounters("17500", null));
        assertArrayEquals(new int[]{5, 5}, lJwst.getSubmissionCounters("17500", null));
    }

    @Test
    void rejectionWindowIsStoredAndNullDisables() {
        SubmissionRejectionWindow lWindow = new SubmissionRejectionWindow(true, Instant.parse("2030-01-01T00:00:00Z"),
                Instant.parse("2030-01-02T00:00:00Z"), "Closed for the TAC");
        // The stored window must come back equal to the one that was set, with all four fields
        // kept.
        APTServers.rejectionWindow(null, false).setRejectionWindow(lWindow);
        assertEquals(lWindow, APTServers.rejectionWindow(null, false).getRejectionWindow());
        // Setting null does not leave getRejectionWindow returning null; it returns a window whose
        // enabled flag is false.
        APTServers.rejectionWindow(null, false).setRejectionWindow(null);
        assertFalse(APTServers.rejectionWindow(null, false).getRejectionWindow().enabled());
    }

    @Test
    void hstStatusLookups() {
        StatusClient lStatus = APTServers.hstStatus(false);
        // Returns one row per requested visit in request order; row 0 holds the status in column 0
        // and orbits in column 2, and row 1 holds the type in column 3.
        String[][] lVisits = lStatus.lookupMultipleStatus(17001, new String[]{"01", "03", "99"});
        assertEquals("COMPLETED", lVisits[0][0]);
        assertEquals("123.5", lVisits[0][2]);
        assertEquals("CALIBRATION", lVisits[1][3]);
        assertNull(lVisits[2][0]);
        assertEquals(33, lStatus.lookupCycleNumberFromDB(17001));
        assertEquals(2, lStatus.lookupBelsaVelEditNumberFromDB(17001));
        // A proposal with no tracking row gives -1, not null.
        assertEquals(-1, lStatus.lookupBelsaVelEditNumberFromDB(999));
        // No EXECUTE in the stand-in: the used orbits fall back to repeat plus calibration orbits.
        assertArrayEquals(new int[]{40, 4, 6, 3 + 10}, lStatus.lookupTACAllocation(17001));
        // A proposal without an allocation gives null rather than an array of zeros.
        assertNull(lStatus.lookupTACAllocation(999));
        // Only the first approved special requirement of proposal 17001 is checked.
        assertEquals("ON HOLD FOR 17001:02", APTServers.hstApprovedSrsClient().getApprovedSpecialRequirements(17001).orElseThrow().get(0));
    }

    @Test
    void missingRowIsMinusOneButDatabaseErrorIsNull() throws Exception {
        // Hiding prop_track makes the query fail, and the expected null result tells a database
        // error apart from the -1 returned for a missing row.
        sql("assist", "ALTER TABLE prop_track RENAME TO prop_track_hidden");
        try {
            assertNull(APTServers.hstStatus(false).lookupBelsaVelEditNumberFromDB(17001));
        } finally {
            // The rename is undone in finally so that later tests find the table again.
            sql("assist", "ALTER TABLE prop_track_hidden RENAME TO prop_track");
        }
        // Confirms the restore: the same lookup returns the edit number again.
        assertEquals(2, APTServers.hstStatus(false).lookupBelsaVelEditNumberFromDB(17001));
    }

    @Test
    void schedulingVisitsResolveToTheirSubState() throws Exception {
        // A time one hour (3600 s) after now, with a fixed offset taken off, as the wistat_sunit
        // time column holds it; the test expects visit 01 to read as about to execute.
        long lSoon = Instant.now().getEpochSecond() - 315532800L + 3600;
        // Today's date as year.day-of-year, which is the form the plan_windows start column uses,
        // so visit 04's window opens today.
        String lToday = new java.text.SimpleDateFormat("yyyy.DDD").format(new java.util.Date());
        // Eight visits: 01 to 05 are SCHEDULING, and 02 uses lower case to check that the
        // sub-state is still resolved; 06 is a final state that passes through unchanged, and 07
        // and 08 are unknown texts.
        sql("assist",
                "INSERT INTO su_track VALUES (18001, '01', 'SCHEDULING', 1)",
                "INSERT INTO su_track VALUES (18001, '02', 'scheduling', 1)",
                "INSERT INTO su_track VALUES (18001, '03', 'SCHEDULING', 1)",
                "INSERT INTO su_track VALUES (18001, '04', 'SCHEDULING', 1)",
                "INSERT INTO su_track VALUES (18001, '05', 'SCHEDULING', 1)",
                "INSERT INTO su_track VALUES (18001, '06', 'WITHDRAWN', 1)",
                "INSERT INTO su_track VALUES (18001, '07', 'ODD', 1)",
                "INSERT INTO su_track VALUES (18001, '08', 'STRANGE', 1)");
        // Visit 04 has an LRP window that opens today, which the test expects to give
        // ABOUT_TO_SCHEDULE.
        insert("assist", "INSERT INTO plan_windows VALUES ('1800104', 'LRP_2025', ?, '2099.001:00:00:00')", lToday + ":00:00:00");
        insert("pmdb", "INSERT INTO wistat_sunit VALUES ('1800101', 'CCL1', '1', 2, ?, '0', 'N')", lSoon);
        // Visit 02 has a zero time, which is expected to give BASELINED, and visit 03 sits in the
        // scheduling pool, which is expected to give RESERVED; visit 05 has no rows in either
        // table and is expected to be FLIGHT_READY.
        sql("pmdb",
                "INSERT INTO wistat_sunit VALUES ('1800102', 'CCL1', '1', 2, 0, '0', 'N')",
                "INSERT INTO qsched_pool VALUES ('1800103', 'W42')");
        // The result is a flat array of triples (visit, status, message), so the loop steps by 3
        // and sorts the values into two maps keyed by visit.
        String[] lStatuses = APTServers.hstStatus(false).lookupAllSuStatusForProp(18001);
        Map<String, String> lByVisit = new java.util.HashMap<>();
        Map<String, String> lMessages = new java.util.HashMap<>();
        for (int i = 0; i < lStatuses.length; i += 3) {
            lByVisit.put(lStatuses[i], lStatuses[i + 1]);
            lMessages.put(lStatuses[i], lStatuses[i + 2]);
        }
        assertEquals(Map.of("01", "EXECUTION_IMMINENT", "02", "BASELINED", "03", "RESERVED", "04", "ABOUT_TO_SCHEDULE",
                "05", "FLIGHT_READY", "06", "WITHDRAWN", "07", "ERROR", "08", "ERROR"), lByVisit);
        // Each ERROR keeps its own message
        assertTrue(lMessages.get("07").endsWith("unrecognized Status: ODD"), lMessages.get("07"));
        assertTrue(lMessages.get("08").endsWith("unrecognized Status: STRANGE"), lMessages.get("08"));
    }

    @Test
    void orbitsCountRelativesOfTheSameCycleOnly() throws Exception {
        // The second column links the proposals into a chain, 18100 to 18101 to 18102, and 18103
        // links back to 18100; only 18102 is in cycle 31.
        sql("assist",
                "INSERT INTO prop_track VALUES (18100, 18101, 30, '2024-01-01', 0, 7, 0, 0, NULL)",
                "INSERT INTO prop_track VALUES (18101, 18102, 30, '2024-01-01', 0, 5, 0, 0, NULL)",
                "INSERT INTO prop_track VALUES (18102, 0, 31, '2024-01-01', 0, 100, 0, 0, NULL)",
                "INSERT INTO prop_track VALUES (18103, 18100, 30, '2024-01-01', 0, 2, 0, 0, NULL)");
        // The relatives in cycle 30 add up: 7 + 5 + 2 = 14, while the 100 orbits of 18102 are left
        // out because it belongs to another cycle.
        assertEquals(7 + 5 + 2, APTServers.hstStatus(false).getOrbitsForProposalAndThisCycleRelatives(18100));
        // An unknown proposal gives -1.
        assertEquals(-1, APTServers.hstStatus(false).getOrbitsForProposalAndThisCycleRelatives(999));
    }

    @Test
    void jwstStatusLookups() throws Exception {
        edu.belsavel.apt.jwst.StatusClient lStatus = APTServers.jwstStatus(false);
        assertEquals(JwstVisitStatus.COMPLETED, lStatus.lookupVisitStatus(5001, "5001001002"));
        // The plain structure lookup reports FLIGHT_READY for the same visit that the
        // reservation-aware lookup below reports as RESERVED.
        assertEquals(JwstVisitStatus.FLIGHT_READY, lStatus.lookupVisitStatusAndStructures(5001).get("5001001001").getStatus());
        assertEquals(2, lStatus.lookupVisitStatusAndStructures(5001).get("5001001001").getNumberOfPointings());
        assertEquals(JwstVisitStatus.RESERVED, lStatus.lookupVisitStatusReservationAndStructures(5001).get("5001001001").getStatus());
        assertEquals(List.of("L1"), lStatus.lookupLinkIds(5001));
        edu.belsavel.apt.jwst.StatusServer.VisitExecution lExecution = lStatus.lookupVisitExecution(5001, "5001001002");
        assertEquals(Instant.parse("2025-08-01T11:30:00Z"), lExecution.ExecutionTime.toInstant());
        assertEquals(271.25, lExecution.ExecutionAngle);
        // A visit that has not executed still gets a VisitExecution object, with a null
        // ExecutionTime.
        assertNull(lStatus.lookupVisitExecution(5001, "5001001001").ExecutionTime);
        assertEquals(4, lStatus.lookupCycleNumber(5001));
        assertEquals(3, lStatus.lookupBelsaVelEditNumber(5001));
        edu.belsavel.apt.jwst.StatusServer.JwstProgramTrack lTrack = lStatus.lookupProgramTrack(5001);
        // RepeatAlloc keeps its database scale of three decimals, so the test compares it with
        // BigDecimal("2.500"), since equals on BigDecimal also checks scale.
        assertEquals(new BigDecimal("2.500"), lTrack.RepeatAlloc);
        assertEquals(12, lTrack.TargetAllocation);
        assertEquals("Secret comet", lStatus.lookupLimitedAccessPermissions(5001).get(0).value);
        // The overheads are keyed by visit ID; the science duration is 3600 for this visit.
        assertEquals(3600, lStatus.lookupOverheadsForVisits(new java.util.ArrayList<>(List.of("5001001001"))).get("5001001001").ScienceDuration);
        assertEquals(123.5f, lStatus.lookupMsaSelectedAngles(5001).get("5001001001"));
        assertEquals("MIRI_GW_PLAN_1", lStatus.lookupMiriGratingWheelPlan().miriGWPlanName());
        assertEquals(Map.of("5001001001", "FORWARD"), lStatus.lookupMiriGratingWheelDirections(5001));
        // The description is only checked for naming the pps database.
        assertTrue(lStatus.getDbDescription().contains("pps"));
    }

    @Test
    void romanStatusLookups() throws Exception {
        // A status text outside the enum must map to UNRECOGNIZED rather than fail the whole
        // lookup.
        sql("rps", "INSERT INTO visit_track VALUES ('00101001002', 'NOT_A_STATUS')");
        edu.belsavel.apt.roman.StatusClient lStatus = APTServers.romanStatus(false);
        assertEquals(Map.of("00101001001", RomanVisitStatus.SCHEDULABLE, "00101001002", RomanVisitStatus.UNRECOGNIZED),
                lStatus.lookupVisitStatuses(101));
        assertEquals(1, lStatus.lookupSegmentStatuses(101).size());
        assertEquals(new BigDecimal("1.500"), lStatus.lookupProgramTrack(101).RepeatAlloc);
        // Only the first region's assigned angle is checked.
        assertEquals(45.5, lStatus.lookupAllRegionAssignedOrients(101).get(0).assignedAngle());
    }

    @Test
    void hstOpportunitiesAndAssociationCandidates() throws Exception {
        // The observation's orbits matched in another opportunity are not this one's
        sql("assist", "INSERT INTO opportunity_orbit VALUES ('OPP2', 'PS2025', 1, 99, 'available')",
                "INSERT INTO par_orb_match VALUES ('OPP2', 'PS2025', 1, '17001:02')");
        // The match in OPP2 that was just inserted must not change the visibilities assigned from
        // OPP1.
        assertEquals("40:0:35", APTServers.opportunity(false).getAssignedOpportunity("17001:02", null).get("Visibilities"));
        // With no cycle and no name filter, the first result is OPP1, with its visibilities and
        // readouts encoded as strings.
        Map<String, String> lOpportunity = APTServers.opportunity(false).findOpportunities(null, null).iterator().next();
        assertEquals("OPP1", lOpportunity.get("ID"));
        assertEquals("40:0:35", lOpportunity.get("Visibilities"));
        assertEquals("10-20::5-8", lOpportunity.get("Readouts"));
        // Filtering by cycle 33 and name PS2025 keeps the one opportunity, while cycle 34 matches
        // none.
        assertEquals(1, APTServers.opportunity(false).findOpportunities(33, "PS2025").size());
        assertTrue(APTServers.opportunity(false).findOpportunities(34, null).isEmpty());
        assertEquals("OPP1", APTServers.opportunity(false).getAssignedOpportunity("17001:02", null).get("ID"));

        assertEquals("c1000", APTServers.associationCandidates(false).lookupAssociationCandidates(5001).iterator().next().iCandidateId());

        // Loads the server properties before the server class is constructed directly, outside the
        // running server.
        edu.belsavel.utilities.SystemProperties.loadSystemProperties("/APTServer.properties");
        sql("assist", "ALTER TABLE par_opportunity RENAME TO par_opportunity_hidden");
        try {
            // With par_opportunity hidden, the direct implementation throws IOException rather
            // than returning an empty set.
            assertThrows(java.io.IOException.class, () -> new edu.belsavel.apt.hst.OpportunityServerImpl(null).findOpportunities(null, null));
        } finally {
            sql("assist", "ALTER TABLE par_opportunity_hidden RENAME TO par_opportunity");
        }
    }

    @Test
    void embeddedServerAnswersInProcess() {
        edu.belsavel.utilities.SystemProperties.loadSystemProperties("/APTServer.properties");
        // Switches the clients to answer inside this process; finally switches back so that the
        // other tests keep going through the running server.
        APTServers.setLocalServer(true);
        try {
            assertEquals(2, APTServers.aptCycle(APTServers.Mission.HST, false).lookupAPTCycles(APTServers.Mission.HST).size());
            // In local mode the embedded server object must give a non-null HST cycle server.
            assertTrue(APTServers.getAPTServer().getHstCycleServer(null) != null);
        } finally {
            APTServers.setLocalServer(false);
        }
    }
}
