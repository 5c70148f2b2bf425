/*
 * Constructs the extension dialog inside AccessController.doPrivileged and returns it unshown; its
 * gen() method later shows it and builds the value.
 */
package kz.gov.quaberex.knca.applet.utils;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;

import kz.gov.quaberex.knca.applet.extension.gui.ExtensionDialog;

/**
 * Builds the extension dialog inside a privileged action.
 */
public class PrivilegedExtensionDialog {

    public static ExtensionDialog doPrivilegedExtensionDialog(final String extOid, final Provider provider) throws PrivilegedActionException {
        return AccessController.doPrivileged((PrivilegedExceptionAction<ExtensionDialog>) () -> new ExtensionDialog(extOid, provider));
    }
}
