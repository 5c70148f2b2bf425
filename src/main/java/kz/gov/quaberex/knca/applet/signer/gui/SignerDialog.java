package kz.gov.quaberex.knca.applet.signer.gui;

import java.security.Provider;

import javax.swing.JDialog;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.knca.applet.ResultWrapper;

public class SignerDialog extends JDialog {

    public SignerDialog(Storage storage, String container, String keyType, String xml, Provider provider) {
        throw new UnsupportedOperationException("Dialogs: issue 4");
    }

    public ResultWrapper sign() {
        throw new UnsupportedOperationException("Dialogs: issue 4");
    }
}
