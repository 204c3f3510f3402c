import edu.belsavel.apt.APTServers;

/**
 * Asks the running APT server for its version and the HST cycles through the client library.
 */
public class ClientExample {

    public static void main(String[] iArgs) {
        System.out.println("Server answers: " + APTServers.sAPTServerClient.ping());
        System.out.println("Server version: " + APTServers.sAPTServerClient.version());
        System.out.println("HST cycles: " + APTServers.aptCycle(APTServers.Mission.HST, false).lookupAPTCycles(APTServers.Mission.HST));
    }
}
