/*
 * Fetches people, institutions and investigators from the ProPer directory as parsed JDOM
 * documents. Each public method builds a relative query and encodes its text values. get() joins
 * that query to the base address, opens the connection with 30-second connect and read limits, and
 * parses the body. The base address is looked up again on every request, so a change to the
 * setting applies to the next call.
 */
package edu.belsavel.interfaces.proper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.StringJoiner;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Client of the ProPer people directory, a web service answering XML over HTTP. Its address is
 * the proper.url setting, read from the given Properties, else from the system properties.
 */
public class ProPerClient {

    private static final String URL_SETTING = "proper.url";
    private static final int TIMEOUT = 30000;

    /**
     * Roles a person can hold in the directory.
     */
    public enum Role {JWST_PC, HST_PC}

    private final Properties fProps;

    public ProPerClient() {
        this(null);
    }

    public ProPerClient(Properties iProps) {
        fProps = iProps;
    }

    public Document findPeople(String iLastName) throws IOException, JDOMException {
        return get("people?lastName=" + encode(iLastName));
    }

    public Document getPeople(String iUniqueId) throws IOException, JDOMException {
        return get("people?id=" + encode(iUniqueId));
    }

    public Document getInstitutions(String iCommaSeparatedIds) throws IOException, JDOMException {
        return get("institutions?ids=" + encode(iCommaSeparatedIds));
    }

    public Document getInvestigators(String iMission, Integer iProposalId) throws IOException, JDOMException {
        // The proposal ID is appended without encoding, so a null ID becomes the text null.
        return get("investigators?mission=" + encode(iMission) + "&proposal=" + iProposalId);
    }

    public Document getPeopleWithRoles(String iUniqueId, Role[] iRoles) throws IOException, JDOMException {
        // Roles are joined with commas and then encoded, so [JWST_PC, HST_PC] is sent as
        // JWST_PC%2CHST_PC. An empty array sends an empty roles value.
        StringJoiner lRoles = new StringJoiner(",");
        for (Role lRole : iRoles) {
            lRoles.add(lRole.name());
        }
        return get("people?id=" + encode(iUniqueId) + "&roles=" + encode(lRoles.toString()));
    }

    private Document get(String iRequest) throws IOException, JDOMException {
        // With no setting, the base is null and the address starts with null/ and has no protocol.
        // URL construction then throws MalformedURLException, which is an IOException.
        URLConnection lConnection = new URL(getUrl() + "/" + iRequest).openConnection();
        lConnection.setConnectTimeout(TIMEOUT);
        lConnection.setReadTimeout(TIMEOUT);
        try (InputStream lStream = lConnection.getInputStream()) {
            return new SAXBuilder().build(lStream);
        }
    }

    private static String encode(String iValue) {
        // String.valueOf turns null into the text null before encoding.
        return URLEncoder.encode(String.valueOf(iValue), StandardCharsets.UTF_8);
    }

    private String getUrl() {
        String lUrl = fProps == null ? null : fProps.getProperty(URL_SETTING);
        return lUrl != null ? lUrl : System.getProperty(URL_SETTING);
    }

    @Override
    public String toString() {
        return String.valueOf(getUrl());
    }
}
