package edu.belsavel.apt;

/**
 * Thrown when Percy fails; the message carries Percy's output.
 */
public class MOSSException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int fExitCode;

    public MOSSException(String iMessage, int iExitCode) {
        super(iMessage);
        fExitCode = iExitCode;
    }

    public int getExitCode() {
        return fExitCode;
    }
}
