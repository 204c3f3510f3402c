package edu.belsavel.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads properties resources into the system properties. Each resource is loaded once; a later
 * resource overrides an earlier one, but a property set before the first load (on the command
 * line) is never replaced.
 */
public final class SystemProperties {

    private static final Logger logger = Logger.getLogger(SystemProperties.class.getName());

    private static final Set<String> sCommandLine = new HashSet<>(System.getProperties().stringPropertyNames());
    private static final Set<String> sLoaded = new HashSet<>();

    private SystemProperties() {
    }

    public static synchronized void loadSystemProperties(String iResource) {
        if (!sLoaded.add(iResource)) {
            return;
        }
        try (InputStream lStream = SystemProperties.class.getResourceAsStream(iResource)) {
            if (lStream == null) {
                logger.log(Level.WARNING, "Properties resource {0} not found", iResource);
                return;
            }
            Properties lProps = new Properties();
            lProps.load(lStream);
            for (String lKey : lProps.stringPropertyNames()) {
                if (!sCommandLine.contains(lKey)) {
                    System.setProperty(lKey, lProps.getProperty(lKey));
                }
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Error loading " + iResource, ex);
        }
    }
}
