/*
 * Remote contract for running MOSS on one file and returning its outputs.
 */
package edu.belsavel.apt;

import jakarta.servlet.ServletException;

public interface MOSSServer extends Server {

    public char[][] runMOSS(String iFilename, char[] iFileContents) throws ServletException, MOSSException;
}
