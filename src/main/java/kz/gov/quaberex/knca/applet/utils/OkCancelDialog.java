/*
 * Base for the applet's modal dialogs: the constructor titles the dialog from the dictionary, a
 * subclass adds its components and calls layOut last, and showing it blocks the caller until OK or
 * Cancel hides it, after which okPressed tells which was used.
 */
package kz.gov.quaberex.knca.applet.utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kz.gov.quaberex.knca.applet.ProgramSettings;

/**
 * Modal dialog of the applet: a label over a field, then OK and Cancel.
 */
public class OkCancelDialog extends JDialog {

    protected final JPanel fields = new JPanel(new BorderLayout(5, 5));
    protected boolean okPressed = false;

    protected OkCancelDialog(String titleKey) {
        setTitle(ProgramSettings.getInstance().getDictionary(titleKey));
        setModal(true);
        // Closing the window disposes it without setting okPressed, so it reads as a cancel.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /** Lays the dialog out; called at the end of the subclass's constructor. */
    protected void layOut(String label, JComponent field) {
        ProgramSettings settings = ProgramSettings.getInstance();
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        fields.add(new JLabel(label), BorderLayout.NORTH);
        fields.add(field, BorderLayout.CENTER);

        JButton okButton = new JButton(settings.getDictionary("button.ok"));
        // OK goes through onOk so a subclass can override it to keep the dialog open for another
        // step.
        okButton.addActionListener(e -> onOk());
        JButton cancelButton = new JButton(settings.getDictionary("button.cancel"));
        cancelButton.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        add(fields, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        // Enter presses OK.
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(null);
    }

    /** OK closes the dialog as accepted. */
    protected void onOk() {
        okPressed = true;
        setVisible(false);
    }
}
