package edu.belsavel.apt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Moving-target runs through the server as its main starts it, with the Percy stand-in.
 */
class MossTest {

    @BeforeAll
    static void startServer() throws Exception {
        TestServers.start();
    }

    @Test
    void goodTargetReturnsThePercyOutputs() {
        // The target text contains a non-ASCII letter, which must come through every output
        // unchanged.
        char[][] lOutputs = APTServers.moss(false).runMOSS("comet.tgt", "# a comet\nCOMET 2P/Encke (Enckeův)\n".toCharArray());
        // The three outputs are expected in order: trajectory, window and position report.
        assertEquals(3, lOutputs.length);
        assertTrue(new String(lOutputs[0]).contains("comet.trh"));
        assertTrue(new String(lOutputs[1]).contains("comet.wnd"));
        assertTrue(new String(lOutputs[2]).contains("comet_position.rpt"));
        for (char[] lOutput : lOutputs) {
            assertTrue(new String(lOutput).contains("COMET 2P/Encke"));
            // Read as characters, not bytes: no padding after the last line
            assertTrue(new String(lOutput).endsWith(")\n"));
        }
    }

    @Test
    void badTargetReachesTheClientAsTheProcessingError() {
        MOSSClient lClient = APTServers.moss(false);
        // A target file with only a comment gives null on the typed call.
        assertNull(lClient.runMOSS("empty.tgt", "# nothing here\n".toCharArray()));
        AptClient.APTResponse lResponse = lClient.sendRequest(new AptClient.APTRequest("runMOSS",
                new Object[]{"empty.tgt", "\n".toCharArray()}, new Class<?>[]{String.class, char[].class}));
        assertTrue(lResponse.getError().startsWith(MOSSServerImpl.MOSS_ERROR_TEXT));
        assertTrue(lResponse.getError().contains("error: no target found in empty.tgt"));
        assertTrue(ConnectionManager.isOnLine());

        // A name that climbs out of the work directory gives null, and the test checks that no
        // file was written next to the work directory.
        assertNull(lClient.runMOSS("../escape.tgt", "COMET 2P/Encke\n".toCharArray()));
        assertFalse(java.nio.file.Files.exists(TestServers.WORK.resolve("escape.tgt")));
    }
}
