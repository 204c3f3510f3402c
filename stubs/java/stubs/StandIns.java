/*
 * Stand-in launcher: starts, on this machine, the stand-ins of the outside servers the APT server
 * talks to (SQL Server, the ProPer people directory, SMTP, SFTP, Horizons and the proposal
 * library). SMTP's stand-in is GreenMail, started here. Run by start.sh and by the tests.
 */
package stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandIns {

    /**
     * Stands in for the SMTP host: GreenMail on localhost port 25, keeping what it receives; each
     * recipient's mail can be read with POP3 on localhost port 3110.
     */
    public static final GreenMail MAIL = new GreenMail(new ServerSetup[]{new ServerSetup(25, "localhost", ServerSetup.PROTOCOL_SMTP),
            new ServerSetup(3110, "localhost", ServerSetup.PROTOCOL_POP3)});

    private static Path sHome;
    private static Path sKeyStore;

    private StandIns() {
    }

    /**
     * Starts every stand-in, keeping their files under iWork, the APT server's working folder; iHome is the APT server's home, whose
     * .ssh/id_rsa logs in to the SFTP stand-in.
     */
    public static void start(Path iWork, Path iHome) throws Exception {
        sHome = iHome;
        // The APT server runs Percy as ./run_percy from its working folder
        Files.copy(Path.of("stubs", "run_percy"), iWork.resolve("run_percy"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        DatabaseStandIn.start();
        ProperStandIn.start();
        SftpStandIn.start(iWork.resolve("sftp"), iHome);
        MAIL.start();
        sKeyStore = iWork.resolve("stubs.p12");
        HorizonsStandIn.start(sKeyStore);
    }

    public static void stop() throws Exception {
        DatabaseStandIn.stop();
        ProperStandIn.stop();
        SftpStandIn.stop();
        MAIL.stop();
        HorizonsStandIn.stop();
    }

    /**
     * The options an APT server JVM needs to reach the stand-ins.
     */
    public static List<String> serverOptions() {
        return List.of("-Duser.home=" + sHome, "-Djavax.net.ssl.trustStore=" + sKeyStore,
                "-Djavax.net.ssl.trustStoreType=PKCS12", "-Djavax.net.ssl.trustStorePassword=" + HorizonsStandIn.STORE_PASSWORD);
    }

    static Map<String, String> query(HttpExchange iExchange) {
        Map<String, String> lQuery = new HashMap<>();
        String lRaw = iExchange.getRequestURI().getRawQuery();
        for (String lPair : lRaw == null ? new String[0] : lRaw.split("&")) {
            String[] lKeyValue = lPair.split("=", 2);
            lQuery.put(lKeyValue[0], URLDecoder.decode(lKeyValue.length > 1 ? lKeyValue[1] : "", StandardCharsets.UTF_8));
        }
        return lQuery;
    }

    static void send(HttpExchange iExchange, int iCode, String iContentType, String iBody) throws IOException {
        byte[] lBody = iBody.getBytes(StandardCharsets.UTF_8);
        iExchange.getResponseHeaders().set("Content-Type", iContentType);
        iExchange.sendResponseHeaders(iCode, lBody.length);
        try (OutputStream lOut = iExchange.getResponseBody()) {
            lOut.write(lBody);
        }
    }

    /**
     * Starts the stand-ins in the given working folder and keeps them running.
     */
    public static void main(String[] iArgs) throws Exception {
        Path lWork = Path.of(iArgs[0]).toAbsolutePath();
        start(lWork, Path.of(System.getProperty("user.home")));
        Files.writeString(lWork.resolve("server-options.txt"), String.join(" ", serverOptions()));
        Thread.currentThread().join();
    }
}
