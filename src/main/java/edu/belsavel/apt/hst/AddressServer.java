package edu.belsavel.apt.hst;

import edu.belsavel.apt.Server;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Address book look-ups. An address is an array of 15 fields: last, first and middle name,
 * institution, honorific, suffix, phone, email, esa, person id, country, state or province,
 * institution id, retired and csa.
 */
public interface AddressServer extends Server {

    ArrayList<String[]> lookupAddress(String iName);

    String[] lookupUniqueAddress(String[] iAddress);

    String[] lookupUniqueAddress(String iUniqueID);

    @Deprecated
    String lookupPCAddress(Integer iProposalID) throws IOException;
}
