/*
 * Checked exception carrying a message and, optionally, a cause for submission failures.
 */
package edu.belsavel.apt;

public class SubmissionException extends Exception {
    
    private static final long serialVersionUID = 2L;
    public SubmissionException(String iMessage) {
        super(iMessage);
    }

    public SubmissionException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
