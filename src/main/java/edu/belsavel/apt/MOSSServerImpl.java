/*
 * Server side of MOSS. runMOSS writes the client's file into a new folder under mossfiles, runs
 * the run_percy script on that folder, and returns up to three output files as char arrays.
 * runPercy logs each line the script writes to standard output and throws MOSSException, carrying
 * that output, when the script exits non-zero or prints a line starting with "error". I/O and
 * interruption failures become ServletException. AptServlet passes a MOSSException message to the
 * client and replaces other failures with a generic error.
 */
package edu.belsavel.apt;

import jakarta.servlet.ServletException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MOSSServerImpl extends AptServlet implements MOSSServer {

    private static final Logger logger = Logger.getLogger(MOSSServer.class.getName());

    /**
     * Relative path, so it resolves against the server process's working directory.
     */
    private final File fMossDir = new File("mossfiles");
    public static final String MOSS_ERROR_TEXT = "Solar System Target Processing failed on server.";

    /**
     * mkdir makes only this one level and its result is not checked.
     */
    public MOSSServerImpl() {
        writeLogEntry("Starting MOSS Server");

        if (!fMossDir.exists()) {
            fMossDir.mkdir();
        }
    }

    @Override
    public char[][] runMOSS(String iFilename, char[] iFileContents) throws ServletException, MOSSException {

        FileWriter lWriter;

        try {
            // Prep for running Percy
            writeLogEntry("Running MOSS. Filename " + iFilename);
            // Assumes a four-character extension: "comet.sst" gives root "comet". A name shorter
            // than four characters throws StringIndexOutOfBoundsException, which is not an
            // IOException and so passes through this method's catch.
            String lFilenameRoot = iFilename.substring(0, iFilename.length() - 4);
            // The file and its folder stay inside the MOSS folder
            if (!iFilename.equals(new File(iFilename).getName())) {
                throw new MOSSException(MOSS_ERROR_TEXT + "\n\nInvalid file name: " + iFilename, -1);
            }

            // The millisecond suffix gives each run its own folder, e.g. "comet.sst.<millis>", so
            // earlier runs' files are never overwritten unless two runs land in the same
            // millisecond.
            File lFolder = new File(fMossDir, iFilename + "." + Calendar.getInstance().getTimeInMillis());
            writeLogEntry("Folder: " + lFolder.getAbsolutePath());
            if (!lFolder.exists()) {
                lFolder.mkdir();
            }

            File lPercyFile = new File(lFolder, iFilename);
            writeLogEntry("Percy File: " + lPercyFile.getAbsolutePath());

            // FileWriter encodes with the platform default charset, matching the default charset
            // used to read the outputs back.
            lWriter = new FileWriter(lPercyFile);
            lWriter.write(iFileContents);
            lWriter.close();

            // Run Percy and retrieve the output files
            writeLogEntry("Running Percy");
            // If Percy fails, runPercy throws MOSSException and no output files are read.
            runPercy(lFolder.getAbsolutePath(), iFilename);

            writeLogEntry("Reading output products");
            File lOutputFile1 = new File(lFolder, lFilenameRoot + ".trh");
            // A missing output file leaves an empty array, so the result always has three entries
            // in a fixed order.
            char[] lFile1Contents = new char[0];

            if (lOutputFile1.exists()) {
                lFile1Contents = new String(Files.readAllBytes(lOutputFile1.toPath()), Charset.defaultCharset()).toCharArray();
                writeLogEntry("Read output file: " + lOutputFile1);
            } else {
                writeLogEntry("File not found: " + lOutputFile1);
            }

            File lOutputFile2 = new File(lFolder, lFilenameRoot + ".wnd");
            char[] lFile2Contents = new char[0];

            if (lOutputFile2.exists()) {
                lFile2Contents = new String(Files.readAllBytes(lOutputFile2.toPath()), Charset.defaultCharset()).toCharArray();
                writeLogEntry("Read output file: " + lOutputFile2);
            } else {
                writeLogEntry("File not found: " + lOutputFile2);
            }

            File lOutputFile3 = new File(lFolder, lFilenameRoot + "_position.rpt");
            char[] lFile3Contents = new char[0];

            if (lOutputFile3.exists()) {
                lFile3Contents = new String(Files.readAllBytes(lOutputFile3.toPath()), Charset.defaultCharset()).toCharArray();
                writeLogEntry("Read output file: " + lOutputFile3);
            } else {
                writeLogEntry("File not found: " + lOutputFile3);
            }

            return new char[][]{lFile1Contents, lFile2Contents, lFile3Contents};

        } catch (IOException e) {
            writeLogEntry("Error: " + e.getMessage());
            throw new ServletException(e.getMessage());
        }
    }

    @Override
    public String asString() {
        return toString();
    }

    private void runPercy(String iFolder, String iFilename) throws ServletException, MOSSException {
        try {
            // Run Percy on the temporary folder
            String lCommand = "./run_percy " + iFolder + " " + iFilename;
            writeLogEntry("Running: " + lCommand);
            // Pass arguments separately so a filename cannot inject extra arguments
            // Its error output goes to the server's, so that a full pipe cannot block it
            Process lServer = new ProcessBuilder("./run_percy", iFolder, iFilename).redirectError(ProcessBuilder.Redirect.INHERIT).start();

            // Log output of Percy execution
            InputStream lOutput = lServer.getInputStream();
            // Standard output is read to the end before waitFor, so the script cannot block on a
            // full output pipe.
            InputStreamReader lOutputReader = new InputStreamReader(lOutput);
            BufferedReader lOutputBuffer = new BufferedReader(lOutputReader);
            StringBuilder lErrorLog = new StringBuilder(MOSS_ERROR_TEXT);
            lErrorLog.append("\n\n");
            boolean lErrorFound = false;
            String lLine;
            while ((lLine = lOutputBuffer.readLine()) != null) {
                writeLogEntry("<output>: " + lLine);
                lErrorLog.append(lLine);
                lErrorLog.append("\n");
                // Checked after trim and lower-casing, so "  ERROR: no ephemeris" counts as an
                // error even when the exit code is 0.
                if (lLine.trim().toLowerCase().startsWith("error")) {
                    lErrorFound = true;
                }
            }
            lServer.waitFor();
            // Either condition fails the run, and the exception carries MOSS_ERROR_TEXT followed
            // by every output line, which the client shows in its MOSS error dialog.
            if (lServer.exitValue() != 0 || lErrorFound) {
                writeLogEntry("Error: MOSS exit code " + lServer.exitValue());
                throw new MOSSException(lErrorLog.toString(), lServer.exitValue());
            }

        } catch (IOException e) {
            writeLogEntry("Error: " + e);
            throw new ServletException(e.getMessage());
        } catch (InterruptedException e) {
            writeLogEntry("Error: " + e);
            throw new ServletException(e.getMessage());
        }

    }

    private void writeLogEntry(String iLogEntry) {
        logger.log(Level.INFO, iLogEntry);
    }

    @Override
    public String toString() {
        return "MOSS Server: Moss Dir " + fMossDir.getPath();
    }
}
