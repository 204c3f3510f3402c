/*
 * Sends address-book look-ups to the address server object that getAPTServer() returns for the
 * properties given at construction. Each method wraps its arguments in an APTRequest whose Class
 * array names the parameter types, then casts the response back.
 */
package edu.belsavel.apt.hst;

import edu.belsavel.apt.AptClient;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Client of the address server.
 */
public class AddressClient extends AptClient<AddressServerImpl> {

    private static final int DEFAULT_TIMEOUT = Integer.getInteger("apt.address.timeout", 30000);
    private static final String NAME = "Address";

    public AddressClient(Properties iProperties) {
        super(NAME, DEFAULT_TIMEOUT, false, iProperties);
    }

    @Override
    protected AddressServerImpl getServer() {
        return getAPTServer().getAddressServer(getPropertiesForServer());
    }

    public ArrayList<String[]> lookupAddress(String iName) {
        APTRequest lRequest = new APTRequest("lookupAddress", new Object[]{iName}, new Class[]{String.class});
        // The cast is unchecked, and the element type of the list is not verified.
        return (ArrayList<String[]>) sendRequest(lRequest).getResponse();
    }

    /**
     * The two lookupUniqueAddress overloads share a request name and differ only in the Class
     * array: String[] here and String below. That array is what tells them apart.
     */
    public String[] lookupUniqueAddress(String[] iAddress) {
        APTRequest lRequest = new APTRequest("lookupUniqueAddress", new Object[]{iAddress}, new Class[]{String[].class});
        return (String[]) sendRequest(lRequest).getResponse();
    }

    public String[] lookupUniqueAddress(String iUniqueID) {
        APTRequest lRequest = new APTRequest("lookupUniqueAddress", new Object[]{iUniqueID}, new Class[]{String.class});
        return (String[]) sendRequest(lRequest).getResponse();
    }

    @Deprecated
    public String lookupPCAddress(Integer iProposalID) {
        APTRequest lRequest = new APTRequest("lookupPCAddress", new Object[]{iProposalID}, new Class[]{Integer.class});
        return (String) sendRequest(lRequest).getResponse();
    }
}
