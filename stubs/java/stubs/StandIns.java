/*
 * Stand-in launcher: starts, on this machine, the stand-ins of the outside servers the APT server
 * talks to (SQL Server, the ProPer people directory, SMTP, SFTP, Horizons and the proposal
 * library). SMTP's stand-in is GreenMail, started here. Run by start.sh and by the tests.
 */
package stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

public final class StandIns {

    /**
     * Stands in for the SMTP host: GreenMail on localhost port 25, keeping what it receives.
     */
    public static final GreenMail MAIL = new GreenMail(new ServerSetup(25, "localhost", ServerSetup.PROTOCOL_SMTP));

    private static Path sHome;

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
    }

    public static void stop() throws Exception {
        DatabaseStandIn.stop();
        ProperStandIn.stop();
        SftpStandIn.stop();
        MAIL.stop();
    }

    /**
     * The options an APT server JVM needs to reach the stand-ins.
     */
    public static List<String> serverOptions() {
        return List.of("-Duser.home=" + sHome);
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
