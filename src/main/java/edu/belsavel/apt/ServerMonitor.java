package edu.belsavel.apt;

import edu.belsavel.utilities.SystemProperties;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches the live server for the servers command.
 */
public class ServerMonitor {

    private static final Logger logger = Logger.getLogger(ServerMonitor.class.getName());

    private ServerMonitor() {
    }

    /**
     * Pings the server on the live port and, when nothing answers, mails the given address that
     * the live server is down.
     *
     * @param iAddress where the alert goes
     */
    public static void pingLiveServer(String iAddress) {
        int lPort = ConnectionManager.getPortLive();
        AptClient.APTResponse lResponse = ConnectionManager.sendRequest("ping", lPort);
        if (lResponse != null && Boolean.TRUE.equals(lResponse.getResponse())) {
            logger.log(Level.INFO, "Live server on port {0} is up", String.valueOf(lPort));
            return;
        }
        logger.log(Level.WARNING, "Live server on port {0} is down, alerting {1}", new Object[]{String.valueOf(lPort), iAddress});
        // The mail host and the alert's sender are server settings
        SystemProperties.loadSystemProperties("/APTServer.properties");
        Properties lProps = new Properties();
        lProps.setProperty("FROM", APTServers.getProperty("aptserver.monitor.email.from"));
        lProps.setProperty("TO", iAddress);
        MailServerImpl.getInstance().sendMail(lProps, "APT live server is down",
                String.format("The APT live server on %s:%d did not answer a ping.", ConnectionManager.getHost(), lPort));
    }
}
