/*
 * Signs an XML document in two steps inside one modal dialog. The first OK opens the key store
 * with the typed password and lists the keys of the requested type; one key is chosen at once,
 * while several lock the password field and show a key list for a second OK. The caller shows the
 * dialog and, once it is hidden, calls sign(), which reopens the store and signs with the chosen
 * alias or returns the error recorded on the way.
 */
package kz.gov.quaberex.knca.applet.signer.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.security.KeyStore;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.knca.applet.ProgramSettings;
import kz.gov.quaberex.knca.applet.ResultWrapper;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.utils.OkCancelDialog;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;
import kz.gov.quaberex.provider.utils.XMLUtil;
import kz.gov.quaberex.reference.KNCACertificateType;
import kz.gov.quaberex.reference.KeyStoreEntry;

/**
 * Modal dialog asking for the key store's password and, where the store holds more than one key of
 * the type, for the key (by its certificate's subject); sign() then signs the XML with it.
 */
public class SignerDialog extends OkCancelDialog {

    private final Storage storage;
    private final String container;
    private final String keyType;
    private final String xml;
    private final Provider provider;
    private final JPasswordField passwordField = new JPasswordField(20);
    private final JComboBox<String> keyBox = new JComboBox<String>();
    private final JPanel keyPanel = new JPanel(new GridLayout(2, 1, 5, 5));
    private final List<String> aliases = new ArrayList<String>();
    /**
     * Stays SIGN_CANCEL unless loading keys fails, so cancelling or closing at either step without
     * a chosen key reads as a cancel.
     */
    private ResultWrapper error = new ResultWrapper(AECodes.SIGN_CANCEL.toString());
    /**
     * Null until the store has opened; onOk uses it to tell the password step from the key step.
     */
    private char[] password;
    private String alias;

    public SignerDialog(Storage storage, String container, String keyType, String xml, Provider provider) {
        super("signer.title");
        this.storage = storage;
        this.container = container;
        this.keyType = keyType;
        this.xml = xml;
        this.provider = provider;
        ProgramSettings settings = ProgramSettings.getInstance();
        keyPanel.add(new JLabel(settings.getDictionary("signer.key")));
        keyPanel.add(keyBox);
        keyPanel.setVisible(false);
        // The key panel sits hidden below the field before layOut adds the label and password
        // field; it only takes space once shown and packed again.
        fields.add(keyPanel, BorderLayout.SOUTH);
        layOut(settings.getDictionary("signer.password"), passwordField);
    }

    /** OK after the password opens the key store; OK after the key list takes the chosen key. */
    @Override
    protected void onOk() {
        if (password == null) {
            loadKeys();
        } else {
            // aliases and keyBox are filled in the same order, so the selected index picks the
            // matching alias.
            alias = aliases.get(keyBox.getSelectedIndex());
            setVisible(false);
        }
    }

    /** Opens the key store with the password typed; one key is taken at once, several are offered. */
    private void loadKeys() {
        try {
            // A null or empty type means no filter; an unknown name makes valueOf throw, which
            // ends as SIGN_COMMON.
            KNCACertificateType type = keyType == null || keyType.isEmpty() ? null : KNCACertificateType.valueOf(keyType);
            char[] typed = passwordField.getPassword();
            for (KeyStoreEntry entry : KeyStoreUtil.getKeyStoreEntries(storage, container, type, typed, provider).values()) {
                aliases.add(entry.getAlias());
                keyBox.addItem(entry.getCertificate().getSubjectX500Principal().toString());
            }
            // Saved only after the store opened, so a wrong password leaves it null.
            password = typed;
            if (aliases.size() > 1) {
                passwordField.setEnabled(false);
                keyPanel.setVisible(true);
                pack();
                return;
            }
            if (aliases.isEmpty()) {
                error = new ResultWrapper(AECodes.EMPTY_KEY_LIST.toString());
            } else {
                alias = aliases.get(0);
            }
        } catch (ProviderUtilException e) {
            Logger.getLogger(SignerDialog.class.getName()).log(Level.SEVERE, null, e);
            // A wrong password closes the dialog with SIGN_WRONG_PASSWORD and the tries left as
            // second result; there is no retry within the same dialog.
            if (e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
                error = new ResultWrapper(AECodes.SIGN_WRONG_PASSWORD.toString());
                error.setSecondResult(e.getTryCount());
            } else {
                error = new ResultWrapper(AECodes.SIGN_COMMON.toString());
            }
        } catch (Exception e) {
            Logger.getLogger(SignerDialog.class.getName()).log(Level.SEVERE, null, e);
            error = new ResultWrapper(AECodes.SIGN_COMMON.toString());
        }
        // Reached for one key, no key or any failure: hiding the dialog unblocks the caller.
        setVisible(false);
    }

    /**
     * The XML with an enveloped signature made with the chosen key, or the error met.
     */
    public ResultWrapper sign() {
        // Disposed first so the window is released on every path, including the error return.
        dispose();
        if (alias == null) {
            return error;
        }
        try {
            KeyStore keyStore = KeyStoreUtil.getKeyStore(storage, container, password, provider);
            ResultWrapper rw = new ResultWrapper();
            rw.setResult(XMLUtil.createXmlSignature(xml, keyStore, alias, password, null, null, provider));
            return rw;
        } catch (ProviderUtilException e) {
            Logger.getLogger(SignerDialog.class.getName()).log(Level.SEVERE, null, e);
            // Only an XML parse failure gets its own code; every other failure is SIGN_COMMON.
            if (e.getCode().equals(ProviderUtilExceptionCode.UNABLE_TO_PARSE_XML)) {
                return new ResultWrapper(AECodes.XML_PARSE_EXCEPTION.toString());
            }
            return new ResultWrapper(AECodes.SIGN_COMMON.toString());
        } catch (Exception e) {
            Logger.getLogger(SignerDialog.class.getName()).log(Level.SEVERE, null, e);
            return new ResultWrapper(AECodes.SIGN_COMMON.toString());
        }
    }
}
