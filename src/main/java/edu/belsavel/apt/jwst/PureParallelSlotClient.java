/*
 * Asks the JWST pure parallel slot server, which getAPTServer() returns for this client's
 * properties, for the slots open to one proposal number.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.AptClient;

import java.util.Collection;
import java.util.Properties;

/**
 * Client of the JWST pure parallel slot server.
 */
public class PureParallelSlotClient extends AptClient<PureParallelSlotServerImpl> {

    /**
     * Read from apt.parallel.timeout. Its default of 200000 is far above the 30000 the other
     * clients here use.
     */
    private static final int DEFAULT_TIMEOUT = Integer.getInteger("apt.parallel.timeout", 200000);
    private static final String NAME = "Pure Parallel Slots";

    public PureParallelSlotClient(Properties iProperties) {
        super(NAME, DEFAULT_TIMEOUT, false, iProperties);
    }

    @Override
    protected PureParallelSlotServerImpl getServer() {
        return getAPTServer().getPureParallelSlotServer(getPropertiesForServer());
    }

    public Collection<PureParallelSlotServer.PureParallelSlot> findPureParallelSlots(Integer iProposalNumber) {
        APTRequest lRequest = new APTRequest("findPureParallelSlots", new Object[]{iProposalNumber}, new Class[]{Integer.class});
        // The cast is unchecked, and the element type is not verified.
        return (Collection<PureParallelSlotServer.PureParallelSlot>) sendRequest(lRequest).getResponse();
    }
}
