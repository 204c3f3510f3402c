/*
 * Declares the status lookups that StatusClient calls by method name, together with the value
 * types their replies carry. Most methods take a proposal id or a list of visit names. List
 * parameters are declared as ArrayList, which is why the client sends ArrayList.class for a null
 * list. Each nested holder implements Serializable with serialVersionUID 1L so it can travel in a
 * response. The holders have final fields set once in their constructors.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.Server;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface StatusServer extends Server {
    /**
     * Possible values for the visit's status.
     */
    public enum JwstVisitStatus {
        /**
         * JwstVisitStatusAndStructure builds its status with valueOf, so the incoming string must
         * match a constant name exactly. For example, "COMPLETED" works, "completed" throws
         * IllegalArgumentException, and null throws NullPointerException.
         */
        SCHEDULED, COMPLETED, SKIPPED, FAILED, RESERVED, WITHDRAWN, FLIGHT_READY, IMPLEMENTATION, PI, UNKNOWN, ERROR
    }

    @Deprecated
    JwstVisitStatus lookupVisitStatus(Integer iPropID, String iVisitID) throws IOException;

    @Deprecated
    public Map<String, JwstVisitStatus> lookupVisitStatuses(Integer iPropID) throws IOException;
    
    public Map<String, JwstVisitStatusAndStructure> lookupVisitStatusAndStructures(Integer iPropID) throws IOException;
    
    public Map<String, JwstVisitStatusAndStructure> lookupVisitStatusReservationAndStructures(Integer iPropID) throws IOException;

    @Deprecated
    Map<String, JwstVisitStatus> lookupVisitStatuses(Integer iPropID, ArrayList<String> iVisits) throws IOException;
    
    public List<String> lookupLinkIds(Integer iPropID);
    
    public VisitExecution lookupVisitExecution(Integer iPropID, String iVisitID) throws IOException;
    
    public Map<String, VisitExecution> lookupVisitExecutions(Integer iPropID, ArrayList<String> iVisits) throws IOException;
    
    /**
     * Each inner list is one permission; the client reads its entries 0, 1 and 2 as entity,
     * parameter and value.
     */
    ArrayList<ArrayList<String>> lookupLimitedAccessPermissions(Integer iPropID);

    @Deprecated
    int lookupCycleNumber(Integer iPropID) throws IOException;
    int lookupBelsaVelEditNumber(Integer iPropID) throws IOException;
    
    JwstProgramTrack lookupProgramTrack(Integer iPropID) throws IOException;
    
    Map<String, JwstVisitOverheads> lookupOverheadsForVisits(ArrayList<String> iVisits);
    
    Collection<GtoTimeSource> lookupGtoTimeSources(Integer iUnique);

    Map<String, Float> lookupMsaSelectedAngles(Integer iUnique);

    String lookupPCAddress(Integer iProposalID) throws IOException;

    StatusServer.MiriGwPlan lookupMiriGratingWheelPlan();

    @Deprecated
    Map<String, String> lookupMiriGratingWheelDirections(Integer iProposalID);

    List<MiriGwVisitPlan> lookupMiriGratingWheelVisitPlans(Integer iProposalID);

    String getDbDescription();

    //
    // STATIC INNER CLASSES
    //
    
    // Allow the VisitStatus and its number of pointings to be communicated together
    static class JwstVisitStatusAndStructure implements Serializable {

        /**
         * Java serialization checks that both ends use the same serialVersionUID, so a mismatched
         * value fails to deserialize.
         */
        private static final long serialVersionUID = 1L;

        private final JwstVisitStatus Status;
        private final Integer NumberOfPointings;
        private final String ossVersion;
        private final String prdVersion;

        public JwstVisitStatusAndStructure(String iStatus, Integer iNumberOfPointings, String iOssVersion, String iPrdVersion) {
            // Converts the server's status text here, so an unknown name fails when the object is
            // built, not later when it is read.
            Status = JwstVisitStatus.valueOf(iStatus);
            NumberOfPointings = iNumberOfPointings;
            ossVersion = iOssVersion;
            prdVersion = iPrdVersion;
        }

        public JwstVisitStatus getStatus() {
            return Status;
        }

        public Integer getNumberOfPointings() {
            return NumberOfPointings;
        }

        public String getOssVersion() {
            return ossVersion;
        }

        public String getPrdVersion() {
            return prdVersion;
        }

        @Override
        public String toString() {
            // Prints only status and pointing count, leaving out both version strings. A null
            // NumberOfPointings prints as "null", because Formatter renders a null argument that
            // way even for %d.
            return String.format("Status: %s Number of Pointings: %d", Status, NumberOfPointings);
        }
    }

    static class JwstVisitOverheads implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * All eight durations are plain ints copied in positional order from the constructor, so
         * the argument order fixes which value lands in which field.
         */
        public final int ScienceDuration;
        public final int OverheadDuration;
        public final int SlewDuration;
        public final int SchedulingDuration;
        public final int ChargedDuration;
        public final int InitialOverheadDuration;
        public final int RealtimeHandoffDuration;
        public final int DirectSchedulingOverhead;
        
        public JwstVisitOverheads(int iScienceDuration, int iOverheadDuration, int iSlewDuration, int iSchedulingDuration, int iChargedDuration, 
                int iInitialOverheadDuration, int iRealtimeHandoffDuration, int iDirectSchedulingOverhead){
            ScienceDuration = iScienceDuration;
            OverheadDuration = iOverheadDuration;
            SlewDuration = iSlewDuration;
            SchedulingDuration = iSchedulingDuration;
            ChargedDuration = iChargedDuration;
            InitialOverheadDuration = iInitialOverheadDuration;
            RealtimeHandoffDuration = iRealtimeHandoffDuration;
            DirectSchedulingOverhead = iDirectSchedulingOverhead;
        }
    }

    static class JwstProgramTrack implements Serializable {
        private static final long serialVersionUID = 1L; 
        public final int CycleNumber;
        public final int EditNumber;
        public final float ExternalAllocation;
        public final float InternalAllocation;
        public final float ParallelAllocation;
        public final float RepeatAllocation;
        public final BigDecimal ExternalAlloc;
        public final BigDecimal InternalAlloc;
        public final BigDecimal ParallelAlloc;
        public final BigDecimal RepeatAlloc;
        public final int TargetAllocation;

        /**
         * TargetAllocation is the third argument even though it is declared last. Each BigDecimal
         * is kept exactly in the Alloc fields and also as a float in the Allocation fields.
         * floatValue can round; for example, 1234567.891 becomes 1234567.875 as a float. A null
         * BigDecimal throws NullPointerException at floatValue.
         */
        public JwstProgramTrack(int iCycleNumber, int iEditNumber, int iTargetAllocation, BigDecimal iExternalAllocation, BigDecimal iInternalAllocation, BigDecimal iParallelAllocation, BigDecimal iRepeatAllocation) {
            CycleNumber = iCycleNumber;
            EditNumber = iEditNumber;
            TargetAllocation = iTargetAllocation;
            ExternalAllocation = iExternalAllocation.floatValue();
            InternalAllocation = iInternalAllocation.floatValue();
            ParallelAllocation = iParallelAllocation.floatValue();
            RepeatAllocation = iRepeatAllocation.floatValue();
            
            ExternalAlloc        = iExternalAllocation;
            InternalAlloc        = iInternalAllocation;
            ParallelAlloc        = iParallelAllocation;
            RepeatAlloc          = iRepeatAllocation;
            
        }
        @Override
        public String toString() {
            return "JWST Program Track: Cycle %d, Edit %d".formatted(CycleNumber, EditNumber);
        }
    }
    
    static class GtoTimeSource implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String Name;
        public final int UniqueID;
        
        public GtoTimeSource(String iName, int iUniqueID) {
            Name = iName;
            UniqueID = iUniqueID;
        }
        @Override
        public String toString() {
            // Only the name is shown, so the unique ID does not appear when the object is printed
            // or listed.
            return Name;
        }
    }
    
    static class VisitExecution implements Serializable {
        private static final long serialVersionUID = 1L;
        
        public final Date ExecutionTime;
        public final double ExecutionAngle;
        
        public VisitExecution(Date iTime, double iAngle) {
            // The Date reference is stored exactly as passed.
            ExecutionTime = iTime;
            ExecutionAngle = iAngle;
        }
        @Override
        public String toString() {
            return String.format("Execution Time: %s Angle: %f", ExecutionTime, ExecutionAngle);
        }
    }

    /**
     * The record supplies the constructor, accessors, equals and hashCode. publishTime is kept as
     * a string, not as a parsed time.
     */
    public static record MiriGwPlan(String miriGWPlanName, String lrpName, String publishTime) implements Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public String toString() {
            return String.format("MIRI GW Plan: %s, LRP: %s, Published: %s",
                    miriGWPlanName, lrpName, publishTime);
        }
    }

    /**
     * One entry per visit in the list returned by lookupMiriGratingWheelVisitPlans.
     */
    public static record MiriGwVisitPlan(String visitId, String direction, String currentPositions) implements Serializable {
        private static final long serialVersionUID = 1L;
    }
}
