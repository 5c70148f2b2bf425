/*
 * Constructs each dialog inside AccessController.doPrivileged, so work in its constructor runs
 * with this code's own permissions: the file chooser reads the home folder property and the token
 * chooser loads the reader list while being built. Only the password dialog is shown here; the
 * others are returned unshown for the caller.
 */
package kz.gov.quaberex.knca.applet.utils;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.knca.applet.filechooser.gui.FileChooserDialog;
import kz.gov.quaberex.knca.applet.passwordframe.gui.PasswordDialog;
import kz.gov.quaberex.knca.applet.signer.gui.SignerDialog;
import kz.gov.quaberex.knca.applet.tokenchooser.gui.TokenChooserDialog;

/**
 * Builds the dialogs inside privileged actions.
 */
public class Privileged {

    public static FileChooserDialog doConstructFileChooserDialog(final String fileExtension, final String currentDirectory) throws PrivilegedActionException {
        return AccessController.doPrivileged((PrivilegedExceptionAction<FileChooserDialog>) () -> new FileChooserDialog(fileExtension, currentDirectory));
    }

    public static TokenChooserDialog doConstructTokenChooserDialog(final Storage storage) throws PrivilegedActionException {
        return AccessController.doPrivileged((PrivilegedExceptionAction<TokenChooserDialog>) () -> new TokenChooserDialog(storage));
    }

    /**
     * Builds the password dialog and shows it; the answer is read when it is closed.
     */
    public static PasswordDialog doPrivilegedPasswordDialog(final String message) throws PrivilegedActionException {
        return AccessController.doPrivileged((PrivilegedExceptionAction<PasswordDialog>) () -> {
            PasswordDialog dialog = new PasswordDialog(message);
            // Modal, so this blocks inside the privileged action until the dialog closes; the
            // caller then reads isOkPressed and getPassword.
            dialog.setVisible(true);
            return dialog;
        });
    }

    public static SignerDialog doPrivilegedSignerDialog(final Storage storage, final String container, final String keyType, final String xml, final Provider provider) throws PrivilegedActionException {
        // Returned unshown: the caller shows it, then calls sign().
        return AccessController.doPrivileged((PrivilegedExceptionAction<SignerDialog>) () -> new SignerDialog(storage, container, keyType, xml, provider));
    }
}
