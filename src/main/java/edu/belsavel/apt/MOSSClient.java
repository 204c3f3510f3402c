/*
 * Client side of MOSS. runMOSS sends a file name and its contents to the MOSS server and returns
 * its output files. mossFailure and showMossError show the server's MOSS output in an error
 * dialog, but only for a client that warns on failure. getServer hands AptClient the server object
 * from the APT server.
 */
package edu.belsavel.apt;

import edu.belsavel.utilities.view.TinaOptionPane;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class MOSSClient extends AptClient<MOSSServerImpl> {

    private static final String MOSS_ERROR_MESSAGE_TEXT = "<html>MOSS was unable to process the moving target. Below is the MOSS output containing the error.<br/>\n"
            + "Please contact your Program Coordinator if you need further assistance.</html>\n";

    public MOSSClient() {
        super("MOSS", 0, true);
    }

    @Override
    protected MOSSServerImpl getServer() {
        return getAPTServer().getMossServer();
    }

    /**
     * Does nothing for a client whose getWarnsOnFailure is false.
     */
    public static void mossFailure(MOSSClient iClient, String iMossOutput) {
        if (iClient.getWarnsOnFailure()) {
            showMossError(iMossOutput);
        }
    }

    /**
     * Builds the panel on the calling thread and shows it on the Swing event thread. Both parts
     * are 610 wide; the output area's height is capped at 500, so output preferring 800 pixels
     * gets 500 and scrolls, while 120 stays 120.
     */
    private static synchronized void showMossError(String iMossOutput) {
        JPanel lMossMessagePanel = new JPanel();
        lMossMessagePanel.setLayout(new BoxLayout(lMossMessagePanel, BoxLayout.Y_AXIS));

        JLabel lErrorMessage = new JLabel(MOSS_ERROR_MESSAGE_TEXT);
        lErrorMessage.setAlignmentX(Component.LEFT_ALIGNMENT);
        lErrorMessage.setPreferredSize(new Dimension(610, 50));

        JTextArea lErrorOutput = new JTextArea(iMossOutput);
        JScrollPane lErrorOutputScrollPane = new JScrollPane(lErrorOutput);
        lErrorOutputScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);

        int lHeight = Math.min(lErrorOutputScrollPane.getPreferredSize().height, 500);
        lErrorOutputScrollPane.setPreferredSize(new Dimension(610, lHeight));

        lMossMessagePanel.add(lErrorMessage);
        lMossMessagePanel.add(lErrorOutputScrollPane);


        SwingUtilities.invokeLater(() -> TinaOptionPane.showMessageDialog(null,
                lMossMessagePanel,
                "MOSS Error",
                JOptionPane.ERROR_MESSAGE));
    }

    /**
     * Sends a runMOSS request to the server and returns the contents of the output files.
     */
    public char[][] runMOSS(String iFilename, char[] iFileContents) {
        // The argument types must match runMOSS(String, char[]) exactly, because the server finds
        // the method with getMethod on these classes.
        APTRequest lRequest = new APTRequest("runMOSS", new Object[]{iFilename, iFileContents}, new Class<?>[]{String.class, char[].class});

        APTResponse lResponse = sendRequest(lRequest);
        // On success the array holds the .trh, .wnd and _position.rpt contents in that order.
        return (char[][]) lResponse.getResponse();
    }

}
