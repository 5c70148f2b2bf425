/*
 * Collects a password in a modal dialog; once it closes, isOkPressed tells whether OK was used,
 * since the base class sets okPressed only in its OK handler, and getPassword returns the typed
 * characters.
 */
package kz.gov.quaberex.knca.applet.passwordframe.gui;

import javax.swing.JPasswordField;

import kz.gov.quaberex.knca.applet.ProgramSettings;
import kz.gov.quaberex.knca.applet.utils.OkCancelDialog;

/**
 * Modal dialog asking for a password: the message, a password field, OK and Cancel.
 */
public class PasswordDialog extends OkCancelDialog {

    private final JPasswordField passwordField = new JPasswordField(20);

    public PasswordDialog(String message) {
        super("password.title");
        // A null message falls back to the dictionary's default label.
        layOut((message != null) ? message : ProgramSettings.getInstance().getDictionary("password.label"), passwordField);
    }

    public boolean isOkPressed() {
        return okPressed;
    }

    public char[] getPassword() {
        return passwordField.getPassword();
    }
}
