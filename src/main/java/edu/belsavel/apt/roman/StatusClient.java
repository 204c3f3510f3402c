/*
 * Client-side proxy for the Roman status service. Each lookup wraps the method name, its arguments
 * and their parameter types in an APTRequest, sends it through the inherited sendRequest, and
 * casts the returned payload to the expected type. getServer supplies the server instance by
 * asking the APT server factory for a Roman status server built from this client's properties.
 * Every instance uses the name "Roman Status", the shared timeout and false for the inherited
 * third flag.
 */
package edu.belsavel.apt.roman;

import edu.belsavel.apt.AptClient;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Client class for Roman Status Server.
 */
public class StatusClient extends AptClient<StatusServerImpl> {

    /**
     * From the apt.status.timeout system property, 30 seconds when it is unset or not an integer.
     */
    private static final int DEFAULT_TIMEOUT = Integer.getInteger("apt.status.timeout", 30000);
    private static final String NAME = "Roman Status";

    public StatusClient() {
        super(NAME, DEFAULT_TIMEOUT, false);
    }

    public StatusClient(Properties iProperties) {
        super(NAME, DEFAULT_TIMEOUT, false, iProperties);
    }

    @Override
    protected StatusServerImpl getServer() {
        return getAPTServer().getRomanStatusServer(getPropertiesForServer());
    }

    public Map<String, StatusServer.RomanVisitStatus> lookupVisitStatuses(Integer iPropID) {
        APTRequest lRequest = new APTRequest("lookupVisitStatuses", new Object[]{iPropID}, new Class[]{Integer.class});
        APTResponse lResponse = sendRequest(lRequest);
        return (Map<String, StatusServer.RomanVisitStatus>) lResponse.getResponse();
    }

    public Map<String, StatusServer.RomanSegmentStatus> lookupSegmentStatuses(Integer iPropID) {
        APTRequest lRequest = new APTRequest("lookupSegmentStatuses", new Object[]{iPropID}, new Class[]{Integer.class});
        APTResponse lResponse = sendRequest(lRequest);
        return (Map<String, StatusServer.RomanSegmentStatus>) lResponse.getResponse();
    }

    public StatusServer.RomanProgramTrack lookupProgramTrack(Integer iPropID) {
        APTRequest lRequest = new APTRequest("lookupProgramTrack", new Object[] { iPropID }, new Class[] { Integer.class });
        APTResponse lResponse = sendRequest(lRequest);
        return (StatusServer.RomanProgramTrack) lResponse.getResponse();
    }

    public List<StatusServer.RegionAssignedOrient> lookupAllRegionAssignedOrients(int iProgramId) {
        // Integer.TYPE names the primitive int, matching this method's int parameter, while the
        // other three lookups pass Integer.class for their Integer parameter.
        APTRequest lRequest = new APTRequest("lookupAllRegionAssignedOrients", new Object[] { iProgramId }, new Class[] { Integer.TYPE });
        APTResponse lResponse = sendRequest(lRequest);
        return (List<StatusServer.RegionAssignedOrient>) lResponse.getResponse();
    }
}
