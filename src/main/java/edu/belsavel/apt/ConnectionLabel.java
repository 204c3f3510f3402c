/*
 * A label that starts with the offline icon, text and tooltip; its CoSI constraint sets it visible
 * only while ConnectionManager reports offline.
 */
package edu.belsavel.apt;

import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiConstraint;

import javax.swing.JLabel;

public class ConnectionLabel extends JLabel {

    public ConnectionLabel() {
        super();

        setIcon(ConnectionManager.OFFLINE_ICON);
        setText("Offline");
        setToolTipText(ConnectionManager.OFFLINE_TEXT);

        // Called last, after icon, text and tooltip are set.
        Cosi.completeInitialization(this, ConnectionLabel.class);
    }

    @CosiConstraint
    private void constrainOnLine() {
        setVisible(!ConnectionManager.isOnLine());
    }

}
