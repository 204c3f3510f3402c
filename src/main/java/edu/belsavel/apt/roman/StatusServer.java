/*
 * Declares the Roman status lookups and the value types they return. Two enums map database status
 * strings to constants, logging an error and falling back to UNRECOGNIZED when a string matches no
 * name. RomanProgramTrack carries a program's cycle, edit number and four allocations in both
 * float and exact BigDecimal form. RegionAssignedOrient holds one assigned orientation row. The
 * class and the record implement Serializable, which lets them travel as response payloads such as
 * those StatusClient casts.
 */
package edu.belsavel.apt.roman;

import edu.belsavel.apt.Server;

import gov.nasa.gsfc.util.MessageLogger;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Interface for a server that looks up Roman visit, segment and program
 * statuses.
 */
public interface StatusServer extends Server {

    // Values mirror those returned from the DB
    public static enum RomanVisitStatus {

        DRAFT,
        IMPLEMENTATION,
        SCHEDULABLE,
        RESERVED,
        FLIGHT_READY,

        SCHEDULED,
        COMPLETED,
        SKIPPED,
        FAILED,
        WITHDRAWN,
        // TODO validate the "unknown" values
        // These are just here to catch unexpected values
        UNKNOWN,
        UNRECOGNIZED;

        /**
         * valueOf needs an exact, case-sensitive name, so "scheduled" or "SCHEDULED " both give
         * UNRECOGNIZED. A null status makes valueOf throw NullPointerException, which this catch
         * does not handle.
         */
        static RomanVisitStatus lookup(String iStatus) {
            try {
                return valueOf(iStatus);
            } catch (IllegalArgumentException ex) {
                MessageLogger.getInstance().writeError(RomanVisitStatus.class, "Unrecognized visit status " + iStatus);
                return UNRECOGNIZED;
            }
        }
    }

    public static enum RomanSegmentStatus {

        DRAFT,
        IMPLEMENTATION,
        SCHEDULABLE,
        RESERVED,
        FLIGHT_READY,

        SCHEDULED,
        COMPLETED,
        FAILED,
        SKIPPED,
        PROBLEM,
        WITHDRAWN,
        // TODO validate the "unknown" values
        // These are just here to catch unexpected values
        UNKNOWN,
        UNRECOGNIZED;

        /**
         * Uses the same exact-name mapping as the visit lookup. Only this enum has PROBLEM, and
         * FAILED comes before SKIPPED here, so ordinals differ between the two enums.
         */
        static RomanSegmentStatus lookup(String iStatus) {
            try {
                return valueOf(iStatus);
            } catch (IllegalArgumentException ex) {
                MessageLogger.getInstance().writeError(RomanSegmentStatus.class, "Unrecognized segment status " + iStatus);
                return UNRECOGNIZED;
            }
        }
    }

    public static class RomanProgramTrack implements Serializable {

        private static final long serialVersionUID = 1L;

        public final int CycleNumber;
        public final int EditNumber;

        // These allocations are stored in the DB as decimal values
        public final float ExternalAllocation;
        public final float InternalAllocation;
        public final float ParallelAllocation;
        public final float RepeatAllocation;
        /**
         * These keep the exact stored value, while the float fields round it; for example 0.1 is
         * stored as a float of about 0.10000000149.
         */
        public final BigDecimal ExternalAlloc;
        public final BigDecimal InternalAlloc;
        public final BigDecimal ParallelAlloc;
        public final BigDecimal RepeatAlloc;

        public RomanProgramTrack(int iCycleNumber, int iEditNumber, BigDecimal iExternalAllocation, BigDecimal iInternalAllocation,
            BigDecimal iParallelAllocation, BigDecimal iRepeatAllocation)
        {
            CycleNumber = iCycleNumber;
            EditNumber = iEditNumber;

            // Every allocation argument must be non-null, because floatValue on null throws
            // NullPointerException and construction fails.
            ExternalAllocation = iExternalAllocation.floatValue();
            InternalAllocation = iInternalAllocation.floatValue();
            ParallelAllocation = iParallelAllocation.floatValue();
            RepeatAllocation = iRepeatAllocation.floatValue();

            // Keep a copy of the full value
            ExternalAlloc = iExternalAllocation;
            InternalAlloc = iInternalAllocation;
            ParallelAlloc = iParallelAllocation;
            RepeatAlloc = iRepeatAllocation;
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            return "Roman Program Track: Cycle %d, Edit %d".formatted(CycleNumber, EditNumber);
        }
    }

    /**
     * program is not read from the table row; StatusServerImpl fills it with the requested program
     * ID.
     */
    public record RegionAssignedOrient(int program, String stablePassId, int initialExecPlan, int initialPass, double assignedAngle)
        implements Serializable
    {
        @Nonnull
        @Override
        public String toString() {
            // %f prints the angle with six decimals, so 12.5 shows as 12.500000.
            return "%d %s (orig EP%d P%d) assigned V3PA %f".formatted(
                program, stablePassId, initialExecPlan, initialPass, assignedAngle);
        }
    }

    public Map<String, StatusServer.RomanVisitStatus> lookupVisitStatuses(Integer iPropID);

    public Map<String, StatusServer.RomanSegmentStatus> lookupSegmentStatuses(Integer iPropID);

    /**
     * Only this lookup declares IOException. The implementation's other lookups report failure by
     * returning an empty map or a null list.
     */
    public StatusServer.RomanProgramTrack lookupProgramTrack(Integer iPropID) throws IOException;

    public List<RegionAssignedOrient> lookupAllRegionAssignedOrients(int iProgramId);
}
