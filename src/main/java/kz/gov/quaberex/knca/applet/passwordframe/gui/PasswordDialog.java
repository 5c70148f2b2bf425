package kz.gov.quaberex.knca.applet.passwordframe.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import kz.gov.quaberex.knca.applet.ProgramSettings;

/**
 * Modal dialog asking for a password: the message, a password field, OK and Cancel.
 */
public class PasswordDialog extends JDialog {

    private final JPasswordField passwordField = new JPasswordField(20);
    private boolean okPressed = false;

    public PasswordDialog(String message) {
        ProgramSettings settings = ProgramSettings.getInstance();
        setTitle(settings.getDictionary("password.title"));
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel fields = new JPanel(new BorderLayout(5, 5));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        fields.add(new JLabel((message != null) ? message : settings.getDictionary("password.label")), BorderLayout.NORTH);
        fields.add(passwordField, BorderLayout.CENTER);

        JButton okButton = new JButton(settings.getDictionary("button.ok"));
        okButton.addActionListener(e -> {
            okPressed = true;
            setVisible(false);
        });
        JButton cancelButton = new JButton(settings.getDictionary("button.cancel"));
        cancelButton.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        add(fields, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(null);
    }

    public boolean isOkPressed() {
        return okPressed;
    }

    public char[] getPassword() {
        return passwordField.getPassword();
    }
}
