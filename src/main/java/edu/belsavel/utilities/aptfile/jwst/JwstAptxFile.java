package edu.belsavel.utilities.aptfile.jwst;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A JWST .aptx file: a zip archive holding the proposal XML.
 */
public class JwstAptxFile {

    private final byte[] fContents;

    public JwstAptxFile(byte[] iContents) {
        fContents = iContents;
    }

    /**
     * @return the stream of the archive's proposal XML entry, or null when it has none
     */
    public InputStream getProposalFile() throws IOException {
        ZipInputStream lZip = new ZipInputStream(new ByteArrayInputStream(fContents));
        for (ZipEntry lEntry = lZip.getNextEntry(); lEntry != null; lEntry = lZip.getNextEntry()) {
            if (!lEntry.isDirectory() && lEntry.getName().endsWith(".xml")) {
                return lZip;
            }
        }
        lZip.close();
        return null;
    }
}
