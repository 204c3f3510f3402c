/*
 * Command-line tool for the APT servers known to ConnectionManager: it lists them, reports whether
 * a version is running, stops one, pings the live server or prints a free test port. main
 * dispatches on the first argument, ignoring case. Each command may set the shared exitStatus,
 * which is passed to System.exit at the end: 0 normally, 1 when a stop or a port search fails, 2
 * when status finds the server dead.
 */
package edu.belsavel.apt;

import java.util.HashMap;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerManagement {

	private static final Logger logger = Logger.getLogger(ServerManagement.class.getName());

	private static int exitStatus = 0;

	private static void listServers() {
		HashMap<String, String[]> running = ConnectionManager.findRunningServers();

		String lFormat = "    %4s  %-8s  %-5s  %s";
		System.out.println(String.format(lFormat, "Live", "Version", "Port", "Note"));
		System.out.println("    ----  --------  -----  -------");
		for (String version : running.keySet()) {
			// An entry holds the port first and a note second. A server is marked LIVE when its
			// port string equals the live port.
			boolean live = running.get(version)[0].equals(String.valueOf(ConnectionManager.getPortLive()));
			System.out.println(String.format(lFormat, (live ? "LIVE" : ""), version, running.get(version)[0], running.get(version)[1]));
		}
	}

	private static void serverStatus(String iVersion) {
		Optional<String> port = ConnectionManager.findServerPortForVersion(iVersion);
		System.out.println(String.format("Server %s is %s", iVersion, port.isPresent() ? "alive" : "dead"));
		// Sets the status both ways, so 0 means alive and 2 means dead.
		exitStatus = port.isPresent() ? 0 : 2;
	}

	private static void stopServer(String iVersion) {
		Optional<String> lPort = ConnectionManager.findServerPortForVersion(iVersion);
		if (lPort.isPresent()) {
			ConnectionManager.sendRequest("stop", Integer.valueOf(lPort.get()));
		} else {
			logger.log(Level.WARNING, "Server version {0} is not running and cannot therefore be stopped.", iVersion);
			exitStatus = 1;
		}
	}

	private static void findNextTestPort() {
		// Scans the inclusive port range and skips the live port. The first port whose ping gets
		// no response (null) is printed as free.
		for (int port = ConnectionManager.getPortMin(); port <= ConnectionManager.getPortMax(); port++) {
			if (port != ConnectionManager.getPortLive()) {
				AptClient.APTResponse lResponse = ConnectionManager.sendRequest("ping", port);
				if (lResponse == null) {
					System.out.println(port);
					return;
				}
			}
		}

		logger.log(Level.WARNING, "Couldn't find open port between {0} and {1}.", new Object[] { ConnectionManager.getPortMin(), ConnectionManager.getPortMax() });
		exitStatus = 1;
	}

	private static void showUsage() {
		System.out.println("Usage: servers <command> [version]");
		System.out.println("");
		System.out.println("   Commands:");
		System.out.println("      list               lists the registered servers");
		System.out.println("      status  [version]  pings the server, exit status = 2 if down");
		System.out.println("      ping    [email]    pings the server, sending to email if it fails");
		System.out.println("      stop    [version]  stops the server of the given version");
		System.out.println("      nextPort           prints the next port available for a test server");
	}

	public static void main(String[] iArgs) {
		try {
			if (iArgs.length == 0) {
				showUsage();
			} else {
				String command = iArgs[0];
				if ("list".equalsIgnoreCase(command)) {
					listServers();
				} else if ("status".equalsIgnoreCase(command)) {
					// A command that needs a second argument throws when it is missing. The catch
					// below logs the error, and the exit status stays as it was.
					serverStatus(iArgs[1]);
				} else if ("ping".equalsIgnoreCase(command)) {
					String address = iArgs[1];
					ServerMonitor.pingLiveServer(address);
				} else if ("stop".equalsIgnoreCase(command)) {
					stopServer(iArgs[1]);
				} else if ("nextPort".equalsIgnoreCase(command)) {
					findNextTestPort();
				} else {
					showUsage();
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, null, ex);
		}

		System.exit(exitStatus);
	}
}
