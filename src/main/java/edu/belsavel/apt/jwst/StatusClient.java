/*
 * Sends each status lookup to the JWST Status server as a named request and returns the reply cast
 * to the type the matching StatusServer method declares. Each request carries the server method
 * name, the argument values and their declared classes; sendRequest from AptClient delivers it,
 * and getServer supplies the StatusServerImpl that the base class talks to. Most lookups keep no
 * state, but the MIRI grating wheel plan is fetched once and cached in this client.
 * lookupLimitedAccessPermissions differs from the rest: it checks ConnectionManager itself, turns
 * rows of strings into JwstDbLimitedAccessParameter objects, and throws IOException when offline.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.AptClient;
import edu.belsavel.apt.ConnectionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class StatusClient extends AptClient<StatusServerImpl> {

    /**
     * From the apt.status.timeout and apt.status.visit.timeout system properties, 30 and 2 seconds
     * when unset or not integers.
     */
    private static final int sDEFAULT_TIMEOUT = Integer.getInteger("apt.status.timeout", 30000);
    private static final int sTIMEOUT_PER_VISIT = Integer.getInteger("apt.status.visit.timeout", 2000);

    /**
     * Cached grating wheel plan, filled by the first lookupMiriGratingWheelPlan call whose reply
     * is non-null. Once set, it is kept for the life of this client and never refreshed. A null
     * reply leaves it null, so the next call asks the server again.
     */
    private StatusServer.MiriGwPlan fMiriGwPlan = null;

    /**
     * Creates a client using the default server properties.
     */
    public StatusClient() {
        super("JWST Status", sDEFAULT_TIMEOUT, false);
    }

    /**
     * Creates a client using the given properties instead of the default server properties.
     * @param iProperties properties describing the server to use
     */
    public StatusClient(Properties iProperties) {
        super("JWST Status", sDEFAULT_TIMEOUT, false, iProperties);
    }

    @Override
    protected StatusServerImpl getServer() {
        // Resolves the implementation through getAPTServer, passing whatever
        // getPropertiesForServer returns, so a client built with its own Properties can reach a
        // different server than the default one.
        return getAPTServer().getJwstStatusServer(getPropertiesForServer());
    }
    
    /**
     * Retrieve a String containing description information about the backend database.
     * @return String describing the underlying backend DB
     */
    public String getDbDescription() {
        // Takes no arguments, so the request carries only the method name.
        APTRequest lRequest = new APTRequest("getDbDescription");
        APTResponse lResponse = sendRequest(lRequest);

        // A reply of any other type fails here with ClassCastException.
        return (String)lResponse.getResponse();
    }

    @Deprecated
    public StatusServer.JwstVisitStatus lookupVisitStatus(Integer iPropID, String iVisitID) {
        // The classes array states the parameter types (Integer, String) declared by
        // StatusServer.lookupVisitStatus, alongside the argument values.
        APTRequest lRequest = new APTRequest(
                "lookupVisitStatus",
                new Object[]{iPropID, iVisitID},
                new Class[]{Integer.class, String.class}
        );
        APTResponse lResponse = sendRequest(lRequest);

        return (StatusServer.JwstVisitStatus)lResponse.getResponse();
    }

    public Map<String, StatusServer.JwstVisitStatus> lookupVisitStatuses(Integer iPropID) {
        APTRequest lRequest = new APTRequest(
                "lookupVisitStatuses",
                new Object[]{iPropID},
                new Class[]{Integer.class}
        );
        APTResponse lResponse = sendRequest(lRequest);

        // The cast is unchecked, so the map's contents are not verified here; a wrong key or value
        // type shows up only when a caller reads an entry.
        return (Map<String, StatusServer.JwstVisitStatus>)lResponse.getResponse();
    }

    public Map<String, StatusServer.JwstVisitStatusAndStructure> lookupVisitStatusAndStructures(Integer iPropID) {
        APTRequest lRequest = new APTRequest(
                "lookupVisitStatusAndStructures",
                new Object[]{iPropID},
                new Class[]{Integer.class}
        );
        APTResponse lResponse = sendRequest(lRequest);

        return (Map<String, StatusServer.JwstVisitStatusAndStructure>)lResponse.getResponse();
    }

    public Map<String, StatusServer.JwstVisitStatusAndStructure> lookupVisitStatusReservationAndStructures(Integer iPropID) {
        APTRequest lRequest = new APTRequest(
                "lookupVisitStatusReservationAndStructures",
                new Object[]{iPropID},
                new Class[]{Integer.class}
        );
        APTResponse lResponse = sendRequest(lRequest);

        return (Map<String, StatusServer.JwstVisitStatusAndStructure>)lResponse.getResponse();
    }

    @Deprecated
    public Map<String, StatusServer.JwstVisitStatus> lookupVisitStatuses(Integer iPropID, List<String> iVisits) {
        // getClass cannot be called on null, so a null list is declared as ArrayList.class,
        // matching the ArrayList parameter that StatusServer declares. Otherwise the runtime class
        // of the list is sent, so an ArrayList argument yields ArrayList.class.
        Class lVisitsClass = (iVisits == null) ? ArrayList.class : iVisits.getClass();

        APTRequest lRequest = new APTRequest(
                "lookupVisitStatuses",
                new Object[]{iPropID, iVisits},
                new Class[]{Integer.class, lVisitsClass}
        );
        APTResponse lResponse = sendRequest(lRequest);

        return (Map<String, StatusServer.JwstVisitStatus>) lResponse.getResponse();
    }
    
    public StatusServer.VisitExecution lookupVisitExecution(Integer iPropID, String iVisitID) {
        APTRequest lRequest = new APTRequest(
                "lookupVisitExecution",
                new Object[]{iPropID, iVisitID},
                new Class[]{Integer.class, String.class}
        );
        APTResponse lResponse = sendRequest(lRequest);

        return (StatusServer.VisitExecution)lResponse.getResponse();
    }
    
    public Map<String, StatusServer.VisitExecution> lookupVisitExecutions(Integer iPropID, List<String> iVisits) {
        // Same declared-class rule as the list overload of lookupVisitStatuses: ArrayList.class
        // for null, otherwise the list's own runtime class.
        Class lVisitsClass = (iVisits == null) ? ArrayList.class : iVisits.getClass();

        APTRequest lRequest = new APTRequest(
                "lookupVisitExecutions",
                new Object[]{iPropID, iVisits},
                new Class[]{Integer.class, lVisitsClass}
        );
        APTResponse lResponse = sendRequest(lRequest);

        return (Map<String, StatusServer.VisitExecution>) lResponse.getResponse();
    }

    public List<String> lookupLinkIds(Integer iPropID) {
        APTRequest lRequest = new APTRequest(
                "lookupLinkIds",
                new Object[]{iPropID},
                new Class[]{Integer.class});
        APTResponse lResponse = sendRequest(lRequest);

        return (List<String>)lResponse.getResponse();
    }

    @Deprecated
    public int lookupCycleNumber(Integer iPropID) {
        APTRequest lRequest = new APTRequest(
                "lookupCycleNumber",
                new Object[]{iPropID},
                new Class[]{Integer.class}
        );
        APTResponse lResponse = sendRequest(lRequest);

        // The Integer reply is unboxed to int, so a null reply throws NullPointerException here.
        return (Integer)lResponse.getResponse();
    }

    public int lookupBelsaVelEditNumber(Integer iPropID) {
        APTRequest lRequest = new APTRequest(
                "lookupBelsaVelEditNumber",
                new Object[]{iPropID},
                new Class[]{Integer.class});
        APTResponse lResponse = sendRequest(lRequest);

        // Unboxed like lookupCycleNumber; a null reply throws NullPointerException.
        return (Integer)lResponse.getResponse();
    }

    public StatusServer.JwstProgramTrack lookupProgramTrack(Integer iPropID) {
        APTRequest lRequest = new APTRequest(
                "lookupProgramTrack",
                new Object[]{iPropID},
                new Class[]{Integer.class}
        );
        APTResponse lResponse = sendRequest(lRequest);

        return (StatusServer.JwstProgramTrack)lResponse.getResponse();
    }

    /**
     * The int argument is autoboxed to Integer to match the declared Integer.class.
     */
    public List<JwstDbLimitedAccessParameter> lookupLimitedAccessPermissions(int iPropID) throws IOException {
        // The request is sent only when ConnectionManager reports the application online;
        // otherwise no request is made.
        if (ConnectionManager.isOnLine()) {
            try {
                List<JwstDbLimitedAccessParameter> lResult = new Vector<>();

                APTRequest lRequest = new APTRequest(
                        "lookupLimitedAccessPermissions",
                        new Object[]{iPropID},
                        new Class[]{Integer.class}
                );
                APTResponse lResponse = sendRequest(lRequest);
                // StatusServer declares this reply as ArrayList<ArrayList<String>>, one inner list
                // per permission.
                List<List<String>> lList = (List<List<String>>) lResponse.getResponse();
                // A null reply is passed through as null rather than an empty list, so callers
                // must check for it. An empty reply yields an empty Vector.
                if (lList == null) {
                    return null;
                }
                for (List<String> lRow : lList) {
                    // Positions 0, 1 and 2 become entity, parameter and value, and any later
                    // entries are ignored. A row with fewer than three entries throws
                    // IndexOutOfBoundsException, which the catch below handles.
                    lResult.add(new JwstDbLimitedAccessParameter(lRow.get(0), lRow.get(1), lRow.get(2)));
                }

                return lResult;
            }
            catch (Exception ex) {
                // handleServletException sees the failure first, and then the same exception is
                // rethrown unchanged. Java's precise rethrow lets this compile with only
                // IOException declared, because the try block throws no other checked exception.
                handleServletException(ex);
                throw ex;
            }
        }
        else {
            // The failure is reported to ConnectionManager before the IOException is raised.
            ConnectionManager.connectionFailure(this);
            throw new IOException("Failed connecting to " + getName() + " server");
        }
    }
    
    public Map<String, StatusServer.JwstVisitOverheads> lookupOverheadsForVisits(List<String> iVisits) {
        // Declared-class rule as above: ArrayList.class stands in for a null list.
        Class lVisitsClass = iVisits == null ? ArrayList.class : iVisits.getClass();
        
        APTRequest lRequest = new APTRequest(
                "lookupOverheadsForVisits",
                new Object[]{iVisits},
                new Class[]{lVisitsClass}
        );
        APTResponse lResponse = sendRequest(lRequest);
        
        return (Map<String, StatusServer.JwstVisitOverheads>)lResponse.getResponse();
    }
    
    public Collection<StatusServer.GtoTimeSource> lookupGtoAuthorized(Integer iUnique) {
        // The server method is lookupGtoTimeSources, which differs from this client method's own
        // name.
        APTRequest lRequest = new APTRequest(
                "lookupGtoTimeSources",
                new Object[]{iUnique},
                new Class[]{Integer.class}
        );
        APTResponse lResponse = sendRequest(lRequest);

        return (Collection<StatusServer.GtoTimeSource>) lResponse.getResponse();
    }

    public Map<String, Float> lookupMsaSelectedAngles(Integer iUnique) {
        APTRequest lRequest = new APTRequest(
                "lookupMsaSelectedAngles",
                new Object[]{iUnique},
                new Class[]{Integer.class});
        APTResponse lResponse = sendRequest(lRequest);
        return (Map<String, Float>)lResponse.getResponse();
    }

    public String lookupPCAddress(Integer iProposalID) {
        APTRequest lRequest = new APTRequest(
                "lookupPCAddress",
                new Object[] {iProposalID},
                new Class[]{Integer.class}
        );
        APTResponse lResponse = sendRequest(lRequest);
        return (String)lResponse.getResponse();
    }

    public StatusServer.MiriGwPlan lookupMiriGratingWheelPlan() {
        // Only the first call with an empty cache reaches the server; every later call returns the
        // same cached instance.
        if (fMiriGwPlan == null) {
            APTRequest lRequest = new APTRequest("lookupMiriGratingWheelPlan");
            APTResponse lResponse = sendRequest(lRequest);
            fMiriGwPlan = (StatusServer.MiriGwPlan) lResponse.getResponse();
        }
        return fMiriGwPlan;
    }

    @Deprecated
    public Map<String, String> lookupMiriGratingWheelDirections(Integer iProposalID) {
        APTRequest lRequest = new APTRequest(
                "lookupMiriGratingWheelDirections",
                new Object[]{iProposalID},
                new Class[]{Integer.class});
        APTResponse lResponse = sendRequest(lRequest);
        return (Map<String, String>)lResponse.getResponse();
    }

    public List<StatusServer.MiriGwVisitPlan> lookupMiriGratingWheelVisitPlans(Integer iProposalID) {
        APTRequest lRequest = new APTRequest("lookupMiriGratingWheelVisitPlans",
                new Object[]{iProposalID}, new Class[]{Integer.class});
        APTResponse lResponse = sendRequest(lRequest);
        return (List<StatusServer.MiriGwVisitPlan>)lResponse.getResponse();
    }

    //
    // STATIC INNER CLASSES
    //
    public static class JwstDbLimitedAccessParameter {
        /**
         * One permission row from lookupLimitedAccessPermissions, filled in order from the row's
         * first three strings.
         */
        public final String entity;
        public final String parameter;
        public final String value;

        public JwstDbLimitedAccessParameter(String iEntity, String iParameter, String iValue) {
            entity = iEntity;
            parameter = iParameter;
            value = iValue;
        }
    }
}
