/*
 * Stand-in for JPL's Horizons services and the public proposal library: one HTTPS server on
 * localhost (a self-signed localhost key made by keytool) answering the Horizons look-up API, the
 * SBDB API and HEAD checks of the library's files, and a telnet server speaking the Horizons
 * dialogue. Answers are computed from stubs/data/horizons.json and stubs/data/library.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HorizonsStandIn {

    public static final int HTTPS_PORT = 8443;
    public static final int TELNET_PORT = 6775;
    public static final String STORE_PASSWORD = "changeit";

    // Labels of the telnet element block, in the order the client scans them, with the SBDB names
    private static final String[][] TELNET_LABELS = {{"EC=", "e"}, {"QR=", "q"}, {"TP=", "tp"}, {"OM=", "om"},
        {"W=", "w"}, {"IN=", "i"}, {"A=", "a"}, {"MA=", "ma"}, {"AMRAT=", "AMRAT"}, {"DT=", "DT"}, {"A1=", "A1"},
        {"A2=", "A2"}, {"A3=", "A3"}, {"ALN=", "ALN"}, {"NK=", "NK"}, {"NM=", "NM"}, {"NN=", "NN"}, {"R0=", "R0"}};

    private static HttpsServer sHttps;
    private static ServerSocket sTelnet;
    private static List<JsonObject> sBodies;

    private HorizonsStandIn() {
    }

    /**
     * @param iKeyStore the keystore made for localhost, which the APT server also trusts
     */
    public static void start(Path iKeyStore) throws Exception {
        sBodies = Json.createReader(new StringReader(Files.readString(Path.of("stubs", "data", "horizons.json"))))
                .readObject().getJsonArray("bodies").getValuesAs(JsonObject.class);
        if (!Files.exists(iKeyStore)) {
            new ProcessBuilder("keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650",
                    "-keystore", iKeyStore.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .inheritIO().start().waitFor();
        }
        KeyStore lStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream lIn = new FileInputStream(iKeyStore.toFile())) {
            lStore.load(lIn, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory lKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        lKeys.init(lStore, STORE_PASSWORD.toCharArray());
        SSLContext lContext = SSLContext.getInstance("TLS");
        lContext.init(lKeys.getKeyManagers(), null, null);

        sHttps = HttpsServer.create(new InetSocketAddress("localhost", HTTPS_PORT), 0);
        sHttps.setHttpsConfigurator(new HttpsConfigurator(lContext));
        sHttps.createContext("/api/horizons_lookup.api", HorizonsStandIn::lookup);
        sHttps.createContext("/sbdb.api", HorizonsStandIn::sbdb);
        // Every request that matches neither API path lands here, whatever its method, and gets
        // only a status with no body (length -1). A GET for a file that exists therefore gets 200
        // and no content, unlike a real file server, which would send the file.
        sHttps.createContext("/", HorizonsStandIn::library);
        sHttps.start();

        sTelnet = new ServerSocket(TELNET_PORT, 50, java.net.InetAddress.getByName("localhost"));
        Thread lAcceptor = new Thread(() -> {
            while (!sTelnet.isClosed()) {
                try {
                    Socket lSocket = sTelnet.accept();
                    new Thread(() -> telnet(lSocket)).start();
                } catch (IOException ex) {
                    // closed
                }
            }
        }, "Horizons telnet stand-in");
        lAcceptor.setDaemon(true);
        lAcceptor.start();
    }

    public static void stop() throws IOException {
        if (sHttps != null) {
            sHttps.stop(0);
            sTelnet.close();
        }
    }

    private static String text(JsonObject iBody, String iKey) {
        return iBody.getString(iKey);
    }

    /**
     * The bodies whose name, designation or an alias contains the search text.
     */
    private static void lookup(HttpExchange iExchange) throws IOException {
        String lSearch = StandIns.query(iExchange).getOrDefault("sstr", "").toLowerCase(Locale.ROOT);
        JsonArrayBuilder lResult = Json.createArrayBuilder();
        int lCount = 0;
        for (JsonObject lBody : sBodies) {
            boolean lMatch = text(lBody, "name").toLowerCase(Locale.ROOT).contains(lSearch) || text(lBody, "pdes").equalsIgnoreCase(lSearch)
                    || lBody.getJsonArray("alias").getValuesAs(JsonString.class).stream().anyMatch(iAlias -> iAlias.getString().equalsIgnoreCase(lSearch));
            if (lMatch) {
                lCount++;
                lResult.add(Json.createObjectBuilder().add("name", lBody.get("name")).add("spkid", lBody.get("spkid"))
                        .add("pdes", lBody.get("pdes")).add("alias", lBody.get("alias")));
            }
        }
        // The answer holds only count and, when there are matches, result; the real Horizons
        // look-up API also returns a signature object naming its source and version.
        javax.json.JsonObjectBuilder lAnswer = Json.createObjectBuilder().add("count", lCount);
        if (lCount > 0) {
            lAnswer.add("result", lResult);
        }
        StandIns.send(iExchange, 200, "application/json", lAnswer.build().toString());
    }

    /**
     * The orbit of the body with the SPK-ID, or 400 with a message.
     */
    private static void sbdb(HttpExchange iExchange) throws IOException {
        String lSpk = StandIns.query(iExchange).get("SPK");
        JsonObject lBody = find(lSpk);
        if (lBody == null) {
            StandIns.send(iExchange, 400, "application/json", Json.createObjectBuilder().add("message", "specified object was not found: " + lSpk).build().toString());
        } else {
            // Only the orbit object is returned; the real SBDB API also gives the object's
            // identification and a signature beside it.
            StandIns.send(iExchange, 200, "application/json", Json.createObjectBuilder().add("orbit", lBody.get("orbit")).build().toString());
        }
    }

    /**
     * 200 to a HEAD when the library folder holds the file, 404 when not.
     */
    private static void library(HttpExchange iExchange) throws IOException {
        Path lLibrary = Path.of("stubs", "data", "library").toAbsolutePath().normalize();
        Path lFile = lLibrary.resolve(iExchange.getRequestURI().getPath().substring(1)).normalize();
        iExchange.sendResponseHeaders(lFile.startsWith(lLibrary) && Files.isRegularFile(lFile) ? 200 : 404, -1);
        iExchange.close();
    }

    private static JsonObject find(String iId) {
        for (JsonObject lBody : sBodies) {
            if (text(lBody, "spkid").equals(iId) || text(lBody, "pdes").equalsIgnoreCase(iId)
                    || lBody.getJsonArray("records").getValuesAs(JsonString.class).stream().anyMatch(iRecord -> iRecord.getString().equals(iId))) {
                return lBody;
            }
        }
        return null;
    }

    /**
     * The Horizons dialogue: prompt, DES= designation, confirmation, the list of matching records
     * when there are several and one is to be picked, then the body's elements.
     */
    private static void telnet(Socket iSocket) {
        try (iSocket; BufferedReader lIn = new BufferedReader(new InputStreamReader(iSocket.getInputStream(), StandardCharsets.US_ASCII));
             OutputStream lOut = iSocket.getOutputStream()) {
            write(lOut, "\n JPL Horizons stand-in\nHorizons> ");
            String lDes = lIn.readLine().replaceFirst("^\\s*DES=\\s*", "").trim();
            write(lOut, "\n Continue [ <cr>=yes, n=no, ? ] : ");
            // The reply to the Continue prompt is read and thrown away, so "n" goes on to the
            // elements just as <cr> does, whereas Horizons stops when the answer is n.
            lIn.readLine();
            JsonObject lBody = find(lDes);
            List<JsonString> lRecords = lBody == null ? List.of() : lBody.getJsonArray("records").getValuesAs(JsonString.class);
            if (lRecords.size() > 1 && !lRecords.stream().anyMatch(iRecord -> iRecord.getString().equals(lDes))) {
                StringBuilder lList = new StringBuilder("\n Matching small-bodies:\n\n    Record #  >MATCH DESIG<  Name\n"
                        + "    --------  -------------  -------------------------\n");
                for (JsonString lRecord : lRecords) {
                    lList.append("    ").append(lRecord.getString()).append("  ").append(text(lBody, "pdes")).append("  ").append(text(lBody, "name")).append("\n");
                }
                write(lOut, lList + "\n (" + lRecords.size() + " matches. To SELECT, enter record # (integer), followed by semi-colon.)\n<cr>: ");
                // Both lines of the record choice are discarded, and the elements that follow are
                // always those of the one body that find matched, whatever record number is
                // entered; Horizons shows the record that was picked.
                lIn.readLine();
                lIn.readLine();
            }
            write(lOut, (lBody == null ? "\n No matches found.\n" : elements(lBody)) + "<cr>: ");
            lIn.readLine();
        } catch (IOException | RuntimeException ex) {
            // the client went away
        }
    }

    private static String elements(JsonObject iBody) {
        JsonObject lOrbit = iBody.getJsonObject("orbit");
        StringBuilder lBlock = new StringBuilder("\n*******************************************************************************\n")
                .append("JPL/HORIZONS  ").append(text(iBody, "name")).append("\nRec #:").append(text(iBody, "spkid"))
                .append("  Soln.date: ").append(lOrbit.getString("soln_date").replace(' ', '_')).append("\n EPOCH=  ").append(lOrbit.getString("epoch")).append("\n");
        for (String[] lLabel : TELNET_LABELS) {
            String lValue = value(lOrbit, lLabel[1]);
            if (lValue != null && !lValue.isEmpty() && !lValue.equals("null")) {
                lBlock.append("  ").append(lLabel[0]).append(lLabel[0].equals("AMRAT=") ? "  " : " ").append(lValue).append("\n");
            }
        }
        return lBlock.append("*******************************************************************************\n").toString();
    }

    private static String value(JsonObject iOrbit, String iName) {
        for (String lList : new String[]{"elements", "model_pars"}) {
            for (JsonObject lEntry : iOrbit.getJsonArray(lList).getValuesAs(JsonObject.class)) {
                if (lEntry.getString("name").equals(iName) && lEntry.get("value").getValueType() == JsonValue.ValueType.STRING) {
                    return lEntry.getString("value");
                }
            }
        }
        return null;
    }

    private static void write(OutputStream iOut, String iText) throws IOException {
        iOut.write(iText.getBytes(StandardCharsets.US_ASCII));
        iOut.flush();
    }
}
