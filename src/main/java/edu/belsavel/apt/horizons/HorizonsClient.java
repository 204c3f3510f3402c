package edu.belsavel.apt.horizons;

import edu.belsavel.apt.AptClient;
import edu.belsavel.apt.horizons.client.HorizonsOrbitalElements;
import edu.belsavel.apt.horizons.client.HorizonsOrbitalElementsClient;
import edu.belsavel.apt.horizons.client.HorizonsSpkId;
import edu.belsavel.apt.horizons.client.HorizonsTelnetClient;
import edu.belsavel.utilities.view.TinaOptionPane;

import java.awt.Component;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class HorizonsClient extends AptClient<HorizonsServerImpl> {

    public static final String HORIZONS_ERROR_SUMMARY_LABEL = "<html><b>Error connecting to Horizons SBDB API</b></html>";

    /**
     * The timeout is 60 seconds when apt.horizons.timeout is unset or not an integer.
     */
    public HorizonsClient() {
        super("Horizons",
                Integer.getInteger("apt.horizons.timeout", 60000),
                true);
    }

    @Override
    protected HorizonsServerImpl getServer() {
        return getAPTServer().getHorizonsServer(getPropertiesForServer());
    }

    public static void horizonsFailure(HorizonsClient iClient, String iHorizonsOutput) {
        // With warnings off, the Horizons output is dropped without any message.
        if (iClient.getWarnsOnFailure()) {
            showHorizonsError(iHorizonsOutput);
        }
    }

    public static synchronized void showHorizonsError(String iHorizonsErrorText) {
        // The summary is already shown in bold by the label, so it is cut here to avoid showing it
        // twice.
        String lHorizonsModifiedText = iHorizonsErrorText.replace(HorizonsOrbitalElementsClient.HORIZONS_API_EXCEPTION_MESSAGE, "");

        // Split the text into lines
        String[] lErrorLines = lHorizonsModifiedText.split(System.lineSeparator());

        // Build a new message without the lines starting with the label "Query URL: "
        StringBuilder lErrorStringBuilder = new StringBuilder();
        // With the newline removed, the prefix compared is "Query URL: ". Lines are split on the
        // platform separator, not on "\n".
        String lUrlLabelString = HorizonsOrbitalElementsClient.URL_LABEL_STRING.replace("\n", "");
        for (String lLine : lErrorLines) {
            if (!lLine.startsWith(lUrlLabelString)) {
                // Every kept line, the last included, gets a separator appended, so the text ends
                // with one.
                lErrorStringBuilder.append(lLine).append(System.lineSeparator());
            }
        }
        lHorizonsModifiedText = lErrorStringBuilder.toString();

        // Instantiate a panel to hold the error message
        final JPanel lHorizonsMessagePanel = new JPanel();
        // Lay out the panel vertically
        lHorizonsMessagePanel.setLayout(new BoxLayout(lHorizonsMessagePanel, BoxLayout.Y_AXIS));
        // Format the error label
        JLabel lErrorSummaryLabel = new JLabel(HORIZONS_ERROR_SUMMARY_LABEL);
        // Center the label horizontally
        lErrorSummaryLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Instantiate a text area for the error message
        JTextArea lErrorMessageText = new JTextArea(lHorizonsModifiedText);
        lErrorMessageText.setEditable(false);
        // Not opaque, so the text area takes the panel's background and reads like label text.
        lErrorMessageText.setOpaque(false);
        lHorizonsMessagePanel.add(lErrorSummaryLabel);
        // The text is empty only when every line was a Query URL line. Empty input still yields
        // one separator and shows the text area.
        if (!lHorizonsModifiedText.isEmpty()) {
            lHorizonsMessagePanel.add(lErrorMessageText);
        }

        // The dialog is shown later on the event dispatch thread, so this returns before the user
        // closes it. The lock covers only building the panel.
        SwingUtilities.invokeLater(() -> TinaOptionPane.showMessageDialog(null, lHorizonsMessagePanel, "Horizons Error", JOptionPane.ERROR_MESSAGE));
    }

    /**
     * Queries Horizons for the SPK-IDs matching the given text
     * @return List of SPK-IDs (HorizonsSpkId) that correspond to query
     */
    @SuppressWarnings("unchecked")
    public List<HorizonsSpkId> queryHorizonsCgi(String iQuery) {
        // The method name and parameter types identify the server method to call, so they must
        // match its signature exactly.
        final APTRequest lRequest = new APTRequest("queryHorizonsCgi",
                new Object[]{iQuery}, new Class<?>[]{String.class});
        final APTResponse lResponse = sendRequest(lRequest);
        // Because of erasure this cast is unchecked. A wrong element type only fails later, when
        // an element is used.
        return (List<HorizonsSpkId>) lResponse.getResponse();
    }

    /**
     * Queries Horizons SBDB API
     * @return Map of orbital elements corresponding to given SPK-ID
     */
    @SuppressWarnings("unchecked")
    public Map<HorizonsOrbitalElements, String> queryOrbitalElements(String iSpkId) {
        final APTRequest lRequest = new APTRequest("queryOrbitalElements",
                new Object[]{iSpkId}, new Class<?>[]{String.class});
        final APTResponse lResponse = sendRequest(lRequest);
        return (Map<HorizonsOrbitalElements, String>) lResponse.getResponse();
    }

    /**
     * Queries Horizons via the telnet port
     * @return Map of orbital elements corresponding to given SPK-ID
     */
    @SuppressWarnings("unchecked")
    public Map<HorizonsTelnetClient.HorizonsOrbitalElements, String> queryHorizonsTelnet(String iSpkId, HorizonsTelnetClient.HorizonsMinorBodyType iType) {
        final APTRequest lRequest = new APTRequest("queryHorizonsTelnet",
                new Object[]{iSpkId, iType},
                new Class<?>[]{String.class, HorizonsTelnetClient.HorizonsMinorBodyType.class});
        final APTResponse lResponse = sendRequest(lRequest);
        return (Map<HorizonsTelnetClient.HorizonsOrbitalElements, String>) lResponse.getResponse();
    }

}
