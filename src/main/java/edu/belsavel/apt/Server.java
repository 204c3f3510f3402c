package edu.belsavel.apt;

import java.io.IOException;

/**
 * Implemented by every server published by the APT server.
 */
public interface Server {

    /**
     * Describes the server.
     */
    String asString() throws IOException;
}
