/*
 * Declares the HST status queries that StatusClient calls, along with Su_Status, the states a
 * scheduling unit can be in.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.Server;

import java.io.IOException;

/**
 * HST proposal and visit status look-ups.
 */
public interface StatusServer extends Server {

    /**
     * Status of a scheduling unit, with a message set where one is known.
     */
    enum Su_Status {
        ERROR,
        UNKNOWN,
        EXECUTION_IMMINENT,
        BASELINED,
        RESERVED,
        ABOUT_TO_SCHEDULE,
        FLIGHT_READY,
        EXECUTED,
        WITHDRAWN,
        IN_PREPARATION;

        /**
         * Each constant exists once per JVM, so a message set on it is seen by every holder of
         * that constant until it is replaced. It starts as the empty string, not null.
         */
        private String fMessage = "";

        public String getMessage() {
            return fMessage;
        }

        public void setMessage(String iMessage) {
            fMessage = iMessage;
        }
    }

    String[][] lookupMultipleStatus(Integer iPropID, String[] iVisitIDs) throws IOException;

    String[] lookupAllSuStatusForProp(Integer iPropID) throws IOException;

    /**
     * Returns a primitive int, unlike the Integer of the other look-ups.
     */
    int getOrbitsForProposalAndThisCycleRelatives(Integer iProgramNumber) throws IOException;

    Integer lookupCycleNumberFromDB(Integer iPropID) throws IOException;

    Integer lookupBelsaVelEditNumberFromDB(Integer iPropID) throws IOException;

    int[] lookupTACAllocation(Integer iPropID) throws IOException;

    String lookupPCAddress(Integer iProposalID);
}
