package kz.gov.quaberex.knca.applet.passwordframe.gui;

import javax.swing.JDialog;

public class PasswordDialog extends JDialog {

    public PasswordDialog(String message) {
        throw new UnsupportedOperationException("Dialogs: issue 4");
    }

    public boolean isOkPressed() {
        throw new UnsupportedOperationException("Dialogs: issue 4");
    }

    public char[] getPassword() {
        throw new UnsupportedOperationException("Dialogs: issue 4");
    }
}
