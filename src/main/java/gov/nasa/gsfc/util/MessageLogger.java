package gov.nasa.gsfc.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes messages to the log of the class they concern.
 */
public final class MessageLogger {

    private static final MessageLogger sINSTANCE = new MessageLogger();

    private MessageLogger() {
    }

    public static MessageLogger getInstance() {
        return sINSTANCE;
    }

    public void writeError(Class<?> iSource, String iMessage) {
        Logger.getLogger(iSource.getName()).log(Level.SEVERE, iMessage);
    }
}
