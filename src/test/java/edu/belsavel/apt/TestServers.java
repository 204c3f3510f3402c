package edu.belsavel.apt;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubs.StandIns;

/**
 * Starts the stand-ins in this JVM and the APT server, through its main, in a JVM of its own, once
 * for all tests; also runs the servers command.
 */
final class TestServers {

    static final int PORT = 18080;
    static final Path WORK;
    private static Process sServer;

    static {
        try {
            WORK = Files.createTempDirectory("apt-test");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private TestServers() {
    }

    /**
     * Starts the stand-ins and the live server unless they run already.
     */
    static synchronized void start() throws Exception {
        if (sServer == null) {
            StandIns.start(WORK, WORK.resolve("home"));
            startLive();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> sServer.destroy()));
        }
    }

    static void startLive() throws Exception {
        sServer = launch(PORT, APTServers.version());
    }

    static void stopLive() throws InterruptedException {
        sServer.destroy();
        sServer.waitFor();
    }

    /**
     * Starts APTServerImpl.main on the port, as the given version, and waits until it answers.
     */
    static Process launch(int iPort, int iVersion) throws Exception {
        Process lProcess = java(List.of("-Daptserver.server.port=" + iPort, "-Daptserver.version=" + iVersion),
                APTServerImpl.class, new String[0]).redirectOutput(WORK.resolve("server-" + iPort + ".log").toFile())
                .redirectErrorStream(true).start();
        for (int i = 0; i < 600 && ConnectionManager.sendRequest("ping", iPort) == null; i++) {
            if (!lProcess.isAlive()) {
                throw new IllegalStateException("Server on port " + iPort + " exited; see " + WORK);
            }
            Thread.sleep(100);
        }
        return lProcess;
    }

    /**
     * Runs the servers command; returns its exit status and output.
     */
    static String[] servers(String... iArgs) throws Exception {
        Process lProcess = java(List.of(), ServerManagement.class, iArgs).start();
        String lOutput = new String(lProcess.getInputStream().readAllBytes());
        return new String[]{String.valueOf(lProcess.waitFor()), lOutput};
    }

    private static ProcessBuilder java(List<String> iOptions, Class<?> iMain, String[] iArgs) {
        List<String> lCommand = new ArrayList<>();
        lCommand.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        lCommand.add("-cp");
        lCommand.add(System.getProperty("java.class.path"));
        lCommand.addAll(StandIns.serverOptions());
        lCommand.addAll(iOptions);
        lCommand.add(iMain.getName());
        lCommand.addAll(List.of(iArgs));
        return new ProcessBuilder(lCommand).directory(WORK.toFile());
    }
}
