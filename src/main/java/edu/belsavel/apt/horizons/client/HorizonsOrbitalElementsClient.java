/*
 * Fetches a small body's orbit from the SBDB API by SPK-ID and returns the values it finds, keyed
 * by HorizonsOrbitalElements. lookupOrbitalElements runs querySbdbOrbitalElements, then
 * parseSbdbOrbitalElements. The query step opens the connection and calls checkResponseCode, which
 * turns known HTTP error codes into HorizonsAPIConnectionException, before Jackson parses the
 * body. The parse step flattens the orbit's dates, "elements" and "model_pars" into one
 * name-to-text map, then keeps only enum keys with usable values. Exception messages end with the
 * query URL so the failing request can be identified.
 */
package edu.belsavel.apt.horizons.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.net.ssl.HttpsURLConnection;

public class HorizonsOrbitalElementsClient {

    private static final Logger logger = Logger.getLogger(HorizonsOrbitalElementsClient.class.getName());
    
    /**
     * Read once when the class loads; the system property horizons.sbdb.host overrides the default
     * host.
     */
    private static final String HORIZONS_SBDB_API_HOST = System.getProperty("horizons.sbdb.host", "ssd-api.jpl.nasa.gov");
    public static final String HORIZONS_API_EXCEPTION_MESSAGE = "Error connecting to Horizons SBDB API";
    /**
     * Prefix placed before the URL at the end of every error message built here.
     */
    public static final String URL_LABEL_STRING = "\nQuery URL: ";
    /**
     * Each response-code text is appended after HORIZONS_API_EXCEPTION_MESSAGE and before the URL
     * label.
     */
    private static final String RESPONSE_CODE_400 = "\nResponse code 400: Bad Request - Horizons SBDB API";
    private static final String RESPONSE_CODE_405 = "\nResponse code 405: Method Not Allowed\nThe Horizons SBDB API request uses an incorrect method";
    private static final String RESPONSE_CODE_500 = "\nResponse code 500: Internal Server Error\nThe Horizons SBDB API database is currently unavailable.";
    private static final String RESPONSE_CODE_503 = "\nResponse code 503: Service Unavailable\nThe Horizons SBDB API server is temporarily unavailable due to request overload or system maintenance.";

    private static final String ELEMENTS = "elements";
    private static final String MESSAGE = "message";
    private static final String MODEL_PARS = "model_pars";
    private static final String NAME = "name";
    private static final String ORBIT = "orbit";
    private static final String VALUE = "value";
    /**
     * A value whose text is the literal "null" is treated as absent when building the result map.
     */
    private static final String NULL_STRING = "null";


    /**
     * @param iSpkId search parameter for query
     * @return The orbital elements found for this target
     * @throws HorizonsAPIConnectionException
     */
    public static Map<HorizonsOrbitalElements, String> lookupOrbitalElements(String iSpkId) throws HorizonsAPIConnectionException {
        return parseSbdbOrbitalElements(querySbdbOrbitalElements(iSpkId));
    }

    private static JsonNode querySbdbOrbitalElements(String iSpkId) throws HorizonsAPIConnectionException {
        // Build the URL String that will be presented to the user if we encounter an exception.
        String lUrlString = "";
        URLConnection lSbdbConnection;
        // Connect to the URL
        try {
            // iSpkId is inserted without encoding, so a character illegal in a URI, such as a
            // space, makes new URI throw URISyntaxException, which is reported as
            // HorizonsAPIConnectionException.
            URI lSbdbUri = new URI(String.format("https://%s/sbdb.api?SPK=%s&full-prec=true", HORIZONS_SBDB_API_HOST, iSpkId));
            URL lSbdbUrl = lSbdbUri.toURL();
            // Only label the URL if its string is not empty
            if (!lSbdbUrl.toString().isEmpty()) {
                lUrlString = URL_LABEL_STRING + lSbdbUrl;
            }
            logger.log(Level.INFO, "Horizons SBDB API query URL: " + lSbdbUrl);
            lSbdbConnection = lSbdbUrl.openConnection();
            lSbdbConnection.connect();
        }
        //Catch I/O and URI syntax errors
        catch (IOException | URISyntaxException e) {
            throw new HorizonsAPIConnectionException(lUrlString, e);
        }
        // Evaluate the response code before continuing further
        checkResponseCode(lSbdbConnection, lUrlString);
        try {
            ObjectMapper lObjectMapper = new ObjectMapper();
            // I/O and JSON parse failures are wrapped with the URL label.
            return lObjectMapper.readTree(lSbdbConnection.getInputStream());
        } catch (IOException e) {
            throw new HorizonsAPIConnectionException(lUrlString, e);
        }
    }

    private static Map<HorizonsOrbitalElements, String> parseSbdbOrbitalElements(JsonNode iJsonRootNode) {
        // Final result, keyed by enum constant.
        Map<HorizonsOrbitalElements, String> lOrbitalElementsMap = new HashMap<>();
        // Raw SBDB name-to-text map gathered from every section before the values are filtered.
        Map<String, String> lResultMap = new HashMap<>();

        //Only a response with an "orbit" node is parsed; otherwise an empty map is returned
        if (iJsonRootNode.has(ORBIT)) {
            JsonNode lOrbitNode = iJsonRootNode.path(ORBIT);
            //Read the solution date field, if present
            if (lOrbitNode.has(HorizonsOrbitalElements.SOLUTION_DATE.getSbdbMapping())) {
                String lSolutionDate = lOrbitNode.path(HorizonsOrbitalElements.SOLUTION_DATE.getSbdbMapping()).asText("");
                if (!lSolutionDate.isEmpty()) {
                    lResultMap.put(HorizonsOrbitalElements.SOLUTION_DATE.getSbdbMapping(), lSolutionDate);
                }
            }
            //Read the epoch field, if present
            if (lOrbitNode.has(HorizonsOrbitalElements.EPOCH.getSbdbMapping())) {
                String lEpoch = lOrbitNode.path(HorizonsOrbitalElements.EPOCH.getSbdbMapping()).asText("");
                if (!lEpoch.isEmpty()) {
                    lResultMap.put(HorizonsOrbitalElements.EPOCH.getSbdbMapping(), lEpoch);
                }
            }
            if (lOrbitNode.has(ELEMENTS)) {
                // Each entry is a {name, value} object. For example, {"name":"e","value":"0.2"}
                // stores "e"→"0.2", which later becomes ECCENTRICITY→"0.2". Empty values are
                // stored here and dropped at the filter below.
                for (JsonNode lElementNode : lOrbitNode.path(ELEMENTS)) {
                    if ((lElementNode.has(NAME)) && (lElementNode.has(VALUE))) {
                        String lElementNodeName = lElementNode.path(NAME).asText("");
                        String lElementNodeValue = lElementNode.path(VALUE).asText("");
                        lResultMap.put(lElementNodeName, lElementNodeValue);
                    }
                }
            }
            if (lOrbitNode.has(MODEL_PARS)) {
                // These entries use the same map, so a name that appears in both arrays keeps its
                // model_pars value.
                for (JsonNode lElementNode : lOrbitNode.path(MODEL_PARS)) {
                    if ((lElementNode.has(NAME)) && (lElementNode.has(VALUE))) {
                        String lElementNodeName = lElementNode.path(NAME).asText("");
                        String lElementNodeValue = lElementNode.path(VALUE).asText("");
                        lResultMap.put(lElementNodeName, lElementNodeValue);
                    }
                }
            }
            // Now for each of the known keys, pick out the value found in the response
            for (HorizonsOrbitalElements lKey : HorizonsOrbitalElements.values()) {
                // Look up the value by its SBDB key
                String lValue = lResultMap.get(lKey.getSbdbMapping());
                // A name with no matching enum constant is never copied, and neither are empty or
                // "null" values.
                if (lValue != null && !lValue.isEmpty() && !lValue.equals(NULL_STRING)) {
                    lOrbitalElementsMap.put(lKey, lValue);
                }
            }
        }
        return lOrbitalElementsMap;

    }

    private static void checkResponseCode(URLConnection iConnection, String iUrlString) throws HorizonsAPIConnectionException {
        // The default of 0 is only kept if no code was read, and in that case the catch below
        // throws.
        int lCode = 0;
        try {
            // The cast holds because the URL is always https; getResponseCode also waits for the
            // server's reply.
            lCode = ((HttpsURLConnection) iConnection).getResponseCode();
        } catch (IOException e) {
            throw new HorizonsAPIConnectionException(iUrlString, e);
        }
        // Only 400, 405, 500 and 503 throw. Any other code, including other error codes, returns,
        // and parsing proceeds.
        switch (lCode) {
            case 400:
                JsonObject lJsonError;
                // For 400 the error body is parsed as JSON. Its "message" field is appended in
                // JSON form, with its quotes.
                try (JsonReader lJsonReader = Json.createReader(((HttpsURLConnection) iConnection).getErrorStream())) {
                    lJsonError = lJsonReader.readObject();
                }
                String lMessage = "";
                if (lJsonError.containsKey(MESSAGE)) {
                    lMessage += "\nMessage: " + lJsonError.getJsonString(MESSAGE);
                }
                throw new HorizonsAPIConnectionException(HORIZONS_API_EXCEPTION_MESSAGE + RESPONSE_CODE_400  + lMessage + iUrlString);
            case 405:
                throw new HorizonsAPIConnectionException(HORIZONS_API_EXCEPTION_MESSAGE + RESPONSE_CODE_405 + iUrlString);
            case 500:
                throw new HorizonsAPIConnectionException(HORIZONS_API_EXCEPTION_MESSAGE + RESPONSE_CODE_500 + iUrlString);
            case 503:
                throw new HorizonsAPIConnectionException(HORIZONS_API_EXCEPTION_MESSAGE + RESPONSE_CODE_503 + iUrlString);
        }
    }


    public static class HorizonsAPIConnectionException extends ServletException {
        public HorizonsAPIConnectionException(String iMessage) {
            super(iMessage);
        }

        public HorizonsAPIConnectionException(String iMessage, Exception iEx) {
            super(HORIZONS_API_EXCEPTION_MESSAGE + iMessage, iEx);
        }
    }

    /**
     * Manual check: looks up four SPK-IDs and prints each resulting map.
     */
    public static void main(String[] args) throws HorizonsAPIConnectionException {
        Map<HorizonsOrbitalElements, String> lAtlas = lookupOrbitalElements("1004083");
        System.out.println(lAtlas);
        Map<HorizonsOrbitalElements, String> lBennu = lookupOrbitalElements("20101955");
        System.out.println(lBennu);
        Map<HorizonsOrbitalElements, String> lChiron = lookupOrbitalElements("2002060");
        System.out.println(lChiron);
        Map<HorizonsOrbitalElements, String> lMenoetius = lookupOrbitalElements("120000617");
        System.out.println(lMenoetius);


    }
}
