package kz.gov.quaberex.knca.applet.tokenchooser.gui;

import javax.swing.JDialog;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.knca.applet.ResultWrapper;

public class TokenChooserDialog extends JDialog {

    public TokenChooserDialog(Storage storage) {
        throw new UnsupportedOperationException("Tokens and ID cards: issue 5");
    }

    public ResultWrapper getSelectedStorage() {
        throw new UnsupportedOperationException("Tokens and ID cards: issue 5");
    }
}
