package edu.belsavel.apt;

/**
 * Client of the APT server itself: ping and version.
 */
public class APTServerClient extends AptClient<APTServerImpl> {

    private static final int DEFAULT_TIMEOUT = Integer.getInteger("apt.server.timeout", 10000);
    private static final String NAME = "APT Server";

    public APTServerClient() {
        super(NAME, DEFAULT_TIMEOUT, false);
    }

    @Override
    protected APTServerImpl getServer() {
        return getAPTServer();
    }

    /**
     * Sent even while offline, so that a monitor sees the server come back.
     *
     * @return true when the server answers
     */
    public boolean ping() {
        APTResponse lResponse = sendRequest(new APTRequest("ping"), true);
        return Boolean.TRUE.equals(lResponse.getResponse());
    }

    /**
     * @return the server's version, or null when nothing answers
     */
    public Integer version() {
        APTResponse lResponse = sendRequest(new APTRequest("version"));
        return (Integer) lResponse.getResponse();
    }
}
