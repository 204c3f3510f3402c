/*
 * Looks up a name in the Horizons lookup API and turns the JSON reply into HorizonsSpkId records.
 * lookup chains queryHorizonsLookup, which sends the URL-encoded name to HOST and reads the body
 * as a javax.json object, into parseHorizonsResponse, which maps each object in the "result" array
 * through jsonObjectToHorizonsSpkId and drops the entries it rejects. Failures while opening or
 * connecting surface as HorizonsConnectionException.
 */
package edu.belsavel.apt.horizons.client;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;

public class HorizonsLookupClient {
  
  /**
   * Read once when the class loads; the system property horizons.lookup.host overrides the default
   * host.
   */
  private static final String HOST = System.getProperty("horizons.lookup.host", "ssd.jpl.nasa.gov");
  
  private static final String NAME = "name";
  private static final String SPKID = "spkid";
  private static final String PDES = "pdes";
  private static final String ALIAS = "alias";
  
  /**
   * Lookup SPKIDs for a given name from https://ssd.jpl.nasa.gov/api/horizons_lookup.api
   */
  public static List<HorizonsSpkId> lookup(String iName) throws HorizonsConnectionException, IOException {
    return parseHorizonsResponse(queryHorizonsLookup(iName));

  }
  
  private static JsonObject queryHorizonsLookup(String iName) throws HorizonsConnectionException, IOException {
    URLConnection horizonsConnection;
    try {
      // The name is UTF-8 URL-encoded, so a space becomes "+" (for example "1P Halley" is sent as
      // sstr=1P+Halley).
      URL horizonsUrl = new URL(String.format("https://%s/api/horizons_lookup.api?format=json&sstr=%s", HOST, URLEncoder.encode(iName, StandardCharsets.UTF_8)));
      horizonsConnection = horizonsUrl.openConnection();
      horizonsConnection.connect();
    } catch(IOException e) {
      throw new HorizonsConnectionException(e);
    }
    // getInputStream sits outside the first try, so I/O errors while reading propagate as plain
    // IOException, not HorizonsConnectionException; try-with-resources closes the reader.
    try (JsonReader reader = Json.createReader(horizonsConnection.getInputStream())) {
      return reader.readObject();
    }
  }
  
  private static List<HorizonsSpkId> parseHorizonsResponse(JsonObject iJsonObject) {
    JsonArray result = iJsonObject.getJsonArray("result");
    if (result != null) {
      return result.stream()
          .filter(JsonObject.class::isInstance)
          .map(JsonObject.class::cast)
          .map(HorizonsLookupClient::jsonObjectToHorizonsSpkId)
          .filter(Objects::nonNull)
          .collect(Collectors.toList());
    }
    // Returns null, not an empty list, when the reply has no "result" array, so callers must check
    // for null.
    return null;
  }
  
  private static HorizonsSpkId jsonObjectToHorizonsSpkId(JsonObject iJsonObject) {
    if (iJsonObject.isNull(NAME) || iJsonObject.isNull(SPKID) || iJsonObject.isNull(PDES) || iJsonObject.isNull(ALIAS)) {
      return null; // Entries with any null field are skipped
    }
    
    // The alias array is flattened into one comma-joined string, so ["A","B"] becomes "A,B".
    return new HorizonsSpkId(
          iJsonObject.getString(NAME),
          iJsonObject.getString(SPKID),
          iJsonObject.getString(PDES), 
          iJsonObject.getJsonArray(ALIAS).stream()
              .map(val -> ((JsonString) val).getString())
              .collect(Collectors.joining(",")));
  }

  
  
  /**
   * Wraps the connection IOException under a fixed message; as a ServletException it can propagate
   * from servlet code.
   */
  public static class HorizonsConnectionException extends ServletException {
    public HorizonsConnectionException(IOException e) {
      super("Error connecting to Horizons", e);
    }
  }
  
  public static void main(String[] args) throws Exception {
    List<HorizonsSpkId> result = lookup("juno");
    System.out.println(result);
  }
}
