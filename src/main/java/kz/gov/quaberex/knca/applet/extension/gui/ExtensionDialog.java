package kz.gov.quaberex.knca.applet.extension.gui;

import java.security.Provider;

import kz.gov.quaberex.knca.applet.ResultWrapper;

public class ExtensionDialog {

    public ExtensionDialog(String extOid, Provider provider) {
    }

    public ResultWrapper gen() {
        throw new UnsupportedOperationException("Dialogs: issue 4");
    }
}
