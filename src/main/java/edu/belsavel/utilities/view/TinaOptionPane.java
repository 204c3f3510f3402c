package edu.belsavel.utilities.view;

import javax.swing.JOptionPane;

/**
 * The option pane the dialogs are shown with.
 */
public class TinaOptionPane extends JOptionPane {

    private static final long serialVersionUID = 1L;
}
