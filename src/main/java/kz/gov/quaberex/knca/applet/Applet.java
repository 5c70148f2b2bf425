/*
 * Exposes key store operations to the hosting web page as an applet: picking a key store file or
 * token, asking for a password, listing token slots, building extensions, generating a key pair
 * with a PKCS#10 request, storing certificates, changing passwords and signing XML. Each operation
 * returns a ResultWrapper that carries either a result or an AECodes error string. Several
 * operations also have an overload that takes a JavaScript function name, runs the operation on a
 * new thread and passes the wrapper to that function through javaScriptCall. The password field is
 * shared between setPassword and the key store operations, and tryCount keeps the last reported
 * number of remaining attempts for the page to read.
 */
package kz.gov.quaberex.knca.applet;

import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.swing.JApplet;
import javax.swing.UIManager;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.xmldsig.KncaXS;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.exception.AppletException;
import kz.gov.quaberex.knca.applet.extension.gui.ExtensionDialog;
import kz.gov.quaberex.knca.applet.filechooser.gui.FileChooserDialog;
import kz.gov.quaberex.knca.applet.passwordframe.gui.PasswordDialog;
import kz.gov.quaberex.knca.applet.signer.gui.SignerDialog;
import kz.gov.quaberex.knca.applet.tokenchooser.gui.TokenChooserDialog;
import kz.gov.quaberex.knca.applet.utils.KeyStoreUtil;
import kz.gov.quaberex.knca.applet.utils.Privileged;
import kz.gov.quaberex.knca.applet.utils.PrivilegedExtensionDialog;
import kz.gov.quaberex.knca.applet.utils.TokenLoader;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.X509Util;

import netscape.javascript.JSObject;

public class Applet extends JApplet {

    /**
     * Page window handle, set only in init; javaScriptCall and so every callback overload need
     * init to have run first.
     */
    private JSObject jsObject = null;
    /**
     * Created and registered in the constructor, then passed to every key store, extension,
     * signing and certificate helper call.
     */
    private Provider provider = null;
    /**
     * Holds the password from the last confirmed setPassword dialog or from a default password;
     * genKeyPairAndGetPKCS10 and setX509CertToKeyStore set it to null before returning on every
     * path.
     */
    private char[] password = null;
    /**
     * Stays -1 until an operation reports remaining attempts after a wrong password; success never
     * resets it, so getTryCount returns the last value stored.
     */
    private int tryCount = -1;
    /**
     * When true, browseKeyStore returns a fixed path for file storages instead of opening a
     * dialog; it defaults to false.
     */
    private boolean testMode;

    @Override
    public void init() {
        jsObject = JSObject.getWindow(this);
        ProgramSettings.getInstance().setLanguage(getParameter("language"));
        javaScriptCall("AppletIsReady", null);
    }

    /**
     * Registers the provider with Security and loads XML security support, so later signing and
     * key store calls can find them; the banner lines print manifest values, which show as "null"
     * when the manifest lacks them.
     */
    public Applet() {
        provider = new KalkanProvider();
        Security.addProvider(provider);
        KncaXS.loadXMLSecurity();
        
        Package providerPkg = KalkanProvider.class.getPackage();
        Package pkg = Applet.class.getPackage();
        System.out.println("*****[" + pkg.getImplementationVendor() + "]*****");
        System.out.println("*****[" + pkg.getImplementationTitle() + " " + pkg.getImplementationVersion() + "]*****");
        System.out.println("*****[" + providerPkg.getImplementationTitle() + " " + providerPkg.getImplementationVersion() + "]*****");
        
        String osname = System.getProperty("os.name").toLowerCase();
       
        try {
            // Chooses the cross-platform look and feel when the lower-cased OS name contains "os
            // x" and the native one elsewhere; a failure is only printed to stderr and dialogs
            // keep the default look.
            if (osname.indexOf("os x") >= 0) {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            } else {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Replaces only the field; the provider registered with Security in the constructor stays
     * registered.
     */
    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    /**
     * The dialog is built in a privileged block and its selected path is read right after
     * construction, with no setVisible call here; a privileged failure becomes
     * PRIVILEGED_ACTION_EXCEPTION.
     */
    public ResultWrapper showFileChooser(final String fileExtension, final String currentDirectory) {
        ResultWrapper rw = null;
        try {
            FileChooserDialog fileChooserDialog = Privileged.doConstructFileChooserDialog(fileExtension, currentDirectory);
            // Returns keyboard focus to the applet once the dialog work is done.
            requestFocusInWindow();
            rw = new ResultWrapper();
            rw.setResult(fileChooserDialog.getSelectedFilePath());
        } catch (PrivilegedActionException e) {
            rw = new ResultWrapper(AECodes.PRIVILEGED_ACTION_EXCEPTION.toString());
            Logger.getLogger(Applet.class.getName()).log(Level.SEVERE, null, e);
        }
        return rw;
    }

    /**
     * Shows the token chooser for the given storage and returns the dialog's own ResultWrapper
     * unchanged.
     */
    public ResultWrapper showTokenChooser(Storage storage) {
        ResultWrapper rw = null;
        try {
            TokenChooserDialog dialog = Privileged.doConstructTokenChooserDialog(storage);
            dialog.setVisible(true);
            requestFocusInWindow();
            rw = dialog.getSelectedStorage();
        } catch (PrivilegedActionException e) {
            rw = new ResultWrapper(AECodes.PRIVILEGED_ACTION_EXCEPTION.toString());
            Logger.getLogger(Applet.class.getName()).log(Level.SEVERE, null, e);
        }
        return rw;
    }

    /**
     * Resolves the storage name first, so an unknown name yields UNKNOWN_STORAGE; tokens go to the
     * token chooser and file storages go to the file chooser, or to the fixed path in test mode.
     */
    public ResultWrapper browseKeyStore(final String storageName, final String fileExtension, final String currentDirectory) {
        Storage storage = null;
        try {
            storage = getStorage(storageName);
        } catch (AppletException e) {
            Logger.getLogger(Applet.class.getName()).log(Level.SEVERE, null, e);
            return new ResultWrapper(AECodes.UNKNOWN_STORAGE.toString());
        }

        ResultWrapper rw = null;
        if (storage.isToken()) {
            rw = showTokenChooser(storage);
        } else {
            if (testMode) {
                rw = new ResultWrapper();
                rw.setResult("c:/temp/testkeys");
            } else {
                rw = showFileChooser(fileExtension, currentDirectory);
            }
        }

        return rw;
    }

    public void browseKeyStore(final String storageName, final String fileExtension, final String currentDirectory, final String jsCallbackFunction) {
        // Running on a new thread lets the page's call return at once; the result reaches the page
        // as the single element of the argument array.
        Thread thread = new Thread() {

            @Override
            public void run() {
                ResultWrapper rw = browseKeyStore(storageName, fileExtension, currentDirectory);
                final Object[] rwArray = {rw};
                javaScriptCall(jsCallbackFunction, rwArray);
            }
        };
        thread.start();
    }

    /**
     * Opens the password dialog with no prompt message.
     */
    public ResultWrapper setPassword() {
        return setPassword(null);
    }

    /**
     * The result is a Boolean telling whether OK was pressed; the password field changes only on
     * OK, so after Cancel any earlier password is kept.
     */
    public ResultWrapper setPassword(String message) {
        PasswordDialog passDialog;
        try {
            passDialog = Privileged.doPrivilegedPasswordDialog(message);
        } catch (PrivilegedActionException ex) {
            Logger.getLogger(Applet.class.getName()).log(Level.SEVERE, null, ex);
            return new ResultWrapper(AECodes.PRIVILEGED_ACTION_EXCEPTION.toString());
        }
        requestFocusInWindow();
        // The dialog is disposed before its fields are read; isOkPressed and getPassword still
        // return the values entered.
        passDialog.dispose();
        boolean result = passDialog.isOkPressed();
        if (result) {
            password = passDialog.getPassword();
        }
        ResultWrapper rw = new ResultWrapper();
        rw.setResult(result);
        return rw;
    }

    /**
     * Maps the slot list text: null or empty gives EMPTY_SLOT, the literal "UNKNOWN_SMARTCARD"
     * gives UNKNOWN_SMARTCARD, and any other text is returned as the result.
     */
    public ResultWrapper loadSlotList(String storageName) {
        ResultWrapper rw = null;
        try {
            String result = TokenLoader.loadSlotList(storageName);
            if (null == result || result.isEmpty()) {
                rw = new ResultWrapper(AECodes.EMPTY_SLOT.toString());
            } else if (result.equals("UNKNOWN_SMARTCARD")) {
                rw = new ResultWrapper(AECodes.UNKNOWN_SMARTCARD.toString());
            } else {
                rw = new ResultWrapper();
                rw.setResult(result);
            }
        } catch (CardException e) {
            rw = new ResultWrapper(AECodes.LOAD_SLOT_LIST_EXCEPTION.toString());
            Logger.getLogger(Applet.class.getName()).log(Level.SEVERE, null, e);
        } catch (PrivilegedActionException e) {
            rw = new ResultWrapper(AECodes.PRIVILEGED_ACTION_EXCEPTION.toString());
            Logger.getLogger(Applet.class.getName()).log(Level.SEVERE, null, e);
        }
        return rw;
    }

    public ResultWrapper getPublicPartInfo(String container) {
        // Delegates directly; errors come back in whatever form TokenLoader builds.
        return TokenLoader.getPublicPartInfo(container);
    }

    public ResultWrapper genExt(String extOid) {
        ExtensionDialog dialog = null;
        try {
            dialog = PrivilegedExtensionDialog.doPrivilegedExtensionDialog(extOid, provider);
        } catch (PrivilegedActionException e) {
            Logger.getLogger(Applet.class.getName()).log(Level.SEVERE, null, e);
        }
        // Matching is case-insensitive; a null OID throws NullPointerException here.
        if (extOid.equalsIgnoreCase("2.5.29.14")) {
            ResultWrapper rw = new ResultWrapper();
            rw.setResult("E");
            requestFocusInWindow();
            return rw;
        } else if (extOid.equalsIgnoreCase("2.5.29.17")) {
            ResultWrapper rw = new ResultWrapper();
            rw.setResult("E");
            requestFocusInWindow();
            return rw;
        } else if (extOid.equalsIgnoreCase("2.5.29.35")) {
            ResultWrapper rw = new ResultWrapper();
            rw.setResult("G");
            requestFocusInWindow();
            return rw;
        } else if (extOid.equalsIgnoreCase("1.3.6.1.5.5.7.48.1.5")) {
            ResultWrapper rw = new ResultWrapper();
            rw.setResult("G");
            requestFocusInWindow();
            return rw;
        } else {
            requestFocusInWindow();
            return (dialog != null) ? dialog.gen() : new ResultWrapper(AECodes.PRIVILEGED_ACTION_EXCEPTION.toString());
        }
    }

    public void genExt(String extOid, String jsCallbackFunction) {
        // The anonymous thread reads the effectively final parameters extOid and
        // jsCallbackFunction.
        Thread thread = new Thread() {

            @Override
            public void run() {
                ResultWrapper rw = genExt(extOid);
                final Object[] rwArray = {rw};
                javaScriptCall(jsCallbackFunction, rwArray);
            }
        };
        thread.start();
    }

    /**
     * Runs three stages in order, each only while rw is still null: resolve the storage, settle
     * and check the password (and for KZIDCARD the alias), then generate. An unknown storage gives
     * UNKNOWN_STORAGE.
     */
    public ResultWrapper genKeyPairAndGetPKCS10(String storageName, String container, String newDefaultPassword, String[] aliasArray, String[] algArray, int[] keyLengthArray, String oidStr, String valueList, String subjectAlternativeNames) {
        ResultWrapper rw = null;
        Storage storage = null;
        try {
            storage = getStorage(storageName);
        } catch (AppletException e) {
            rw = new ResultWrapper(AECodes.UNKNOWN_STORAGE.toString());
        }

        if (rw == null) {
            try {
                // File storages take the password from newDefaultPassword, and null becomes an
                // empty password.
                if (!storage.isToken()) {
                    if (null == newDefaultPassword) {
                        newDefaultPassword = "";
                    }
                    password = newDefaultPassword.toCharArray();
                } else {
                    // Tokens reuse a password already set by setPassword; otherwise the user is
                    // prompted with a label looked up by storage name, and Cancel gives
                    // GENKEY_CANCEL.
                    if (null == password || password.length <= 0) {
                        if (!(Boolean) (setPassword(ProgramSettings.getInstance().getDictionary("label.enterPassGenKey." + storage.getName()) + ":").getResult())) {
                            password = null;
                            return new ResultWrapper(AECodes.GENKEY_CANCEL.toString());
                        }
                    }
                    // The check returns a Boolean result and may give the remaining attempt count
                    // as second result, which is stored before GENKEY_WRONG_PASSWORD is returned.
                    ResultWrapper prw = KeyStoreUtil.checkKeyStorePassword(storage, container, password, provider);
                    if (!(Boolean) prw.getResult()) {
                        if (prw.getSecondResult() != null) {
                            setTryCount((Integer) prw.getSecondResult());
                        }
                        password = null;
                        return new ResultWrapper(AECodes.GENKEY_WRONG_PASSWORD.toString());
                    }
                    // On KZIDCARD an existing alias must start with aliasArray[0]; for example
                    // prefix "A" matches alias "AB". An empty aliasArray throws, and the catch
                    // below turns that into GENKEY_COMMON.
                    if (storage.equals(Storage.KZIDCARD)) {
                        KeyStore ks = KeyStoreUtil.getKeyStore(storage, container, password, provider);
                        Enumeration<String> aliases = ks.aliases();
                        String alias;
                        boolean aliasExists = false;
                        while (aliases.hasMoreElements()) {
                            alias = aliases.nextElement();
                            if (alias.startsWith(aliasArray[0])) {
                                aliasExists = true;
                                break;
                            }
                        }
                        if (!aliasExists) {
                            // Setting rw here skips the generation stage, so ALIAS_NOT_FOUND is
                            // returned.
                            rw = new ResultWrapper(AECodes.ALIAS_NOT_FOUND.toString());
                        }
                    }
                }
            } catch (Exception e) {
                Logger.getLogger(Applet.class.getName()).log(Level.SEVERE, null, e);
                rw = new ResultWrapper(AECodes.GENKEY_COMMON.toString());
            }
        }

        if (rw == null) {
            try {
                // Generation uses the password settled above; its wrapper becomes the result as
                // returned.
                rw = KeyStoreUtil.genKeyPairAndGetPKCS10(storage, container, password, aliasArray, algArray, keyLengthArray, oidStr, valueList, subjectAlternativeNames, provider);
            } catch (PrivilegedActionException e) {
                Logger.getLogger(Applet.class.getName()).log(Level.SEVERE, null, e);
                rw = new ResultWrapper(AECodes.PRIVILEGED_ACTION_EXCEPTION.toString());
            } catch (KalkanException e) {
                Logger.getLogger(Applet.class.getName()).log(Level.SEVERE, null, e);
                // A wrong PIN gives GENKEY_WRONG_PASSWORD, and for KAZTOKEN and KZIDCARD the
                // remaining count is read from the exception's "RetryCount" value; any other
                // Kalkan error gives GENKEY_COMMON.
                if (e.getErrorCode() == PCSCCode.WRONG_PIN) {
                    if (storage.equals(Storage.KAZTOKEN) || storage.equals(Storage.KZIDCARD)) {
                        setTryCount((Integer) e.get("RetryCount"));
                    }
                    rw = new ResultWrapper(AECodes.GENKEY_WRONG_PASSWORD.toString());
                }
                if (rw == null) {
                    rw = new ResultWrapper(AECodes.GENKEY_COMMON.toString());
                }
            } catch (AppletException e) {
                // The AppletException message is used directly as the error code.
                rw = new ResultWrapper(e.getMessage());
            }
        }
        // Clearing the password here means the next token operation prompts again.
        password = null;

        return rw;
    }

    public void genKeyPairAndGetPKCS10(final String storageName, final String container, final String newDefaultPassword, final String[] aliasArray, final String[] algArray, final int[] keyLengthArray, final String oidStr, final String valueList, final String subjectAlternativeNames, final String jsCallbackFunction) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                ResultWrapper rw = genKeyPairAndGetPKCS10(storageName, container, newDefaultPassword, aliasArray, algArray, keyLengthArray, oidStr, valueList, subjectAlternativeNames);
                final Object[] rwArray = {rw};
                javaScriptCall(jsCallbackFunction, rwArray);
            }
        };
        thread.start();
    }

    /**
     * certPems holds PEM certificates joined by "<@>"; for example "A<@>B" gives two entries,
     * stored in order. A null certPems throws before the try block.
     */
    public ResultWrapper setX509CertToKeyStore(String storageName, String container, String newDefaultPassword, String certPems) {
        Storage storage = null;
        ResultWrapper rw = null;
        String[] certPemArray = certPems.split("<@>");
        try {
            storage = getStorage(storageName);
        } catch (AppletException e) {
            rw = new ResultWrapper(e.getMessage());
        }

        if (rw == null) {
            if (storage.isToken()) {
                // Unlike genKeyPairAndGetPKCS10, token storages always prompt here, even if a
                // password is already held; Cancel gives SETCERT_CANCEL.
                if (!(Boolean) (setPassword(ProgramSettings.getInstance().getDictionary("label.enterPassGenKey." + storage.getName()) + ":").getResult())) {
                    rw = new ResultWrapper(AECodes.SETCERT_CANCEL.toString());
                }
            } else {
                // File storages use newDefaultPassword, and null becomes an empty password.
                password = (newDefaultPassword != null) ? newDefaultPassword.toCharArray() : new char[0];
            }
        }
        if (rw == null) {
            try {
                // The first failing certificate stops the loop; the ones before it have already
                // been written.
                for (String certPem : certPemArray) {
                    X509Certificate cert = X509Util.getX509Certificate(certPem, provider);
                    kz.gov.quaberex.provider.utils.KeyStoreUtil.setX509Certificate(storage, container, password, cert, provider);
                }
                rw = new ResultWrapper();
            } catch (ProviderUtilException e) {
                Logger.getLogger(Applet.class.getName()).log(Level.SEVERE, null, e);
                // The code checks are separate ifs, so a later match would replace an earlier one;
                // a code not listed falls through to SETCERT_COMMON. Only the wrong password case
                // records the remaining attempt count.
                if (e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
                    setTryCount(e.getTryCount());
                    rw = new ResultWrapper(AECodes.SETCERT_WRONG_PASSWORD.toString());
                }
                if (e.getCode().equals(ProviderUtilExceptionCode.INAPPROPRIATE_CERT)) {
                    rw = new ResultWrapper(AECodes.INAPPROPRIATE_CERT.toString());
                }
                if (e.getCode().equals(ProviderUtilExceptionCode.UNKNOWN_KNCA_CERTIFICATE_TYPE)) {
                    rw = new ResultWrapper(AECodes.UNKNOWN_KNCA_CERTIFICATE_TYPE.toString());
                }
                if (e.getCode().equals(ProviderUtilExceptionCode.KEYSTORE_FILE_NOT_FOUND)) {
                    rw = new ResultWrapper(AECodes.KEYSTORE_FILE_NOT_FOUND.toString());
                }

                if (e.getCode().equals(ProviderUtilExceptionCode.BLOCKED_KEYSTORE_PASSWORD)) {
                    rw = new ResultWrapper(AECodes.BLOCKED_KEYSTORE_PASSWORD.toString());
                }
                if (rw == null) {
                    rw = new ResultWrapper(AECodes.SETCERT_COMMON.toString());
                }
            } catch (Exception e) {
                Logger.getLogger(Applet.class.getName()).log(Level.SEVERE, null, e);
                rw = new ResultWrapper(AECodes.SETCERT_COMMON.toString());
            }
        }
        password = null;
        return rw;
    }

    public void setX509CertToKeyStore(final String storageName, final String container, final String newDefaultPassword, final String certPems, final String jsCallbackFunction) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                ResultWrapper rw = setX509CertToKeyStore(storageName, container, newDefaultPassword, certPems);
                final Object[] rwArray = {rw};
                javaScriptCall(jsCallbackFunction, rwArray);
            }
        };
        thread.start();
    }

    /**
     * Passwords come straight from the caller, not from the password field; a null password throws
     * at toCharArray and the last catch turns it into CHANGEPASS_COMMON.
     */
    public ResultWrapper changePassword(String storageName, String container, String oldPassword, String newPassword) {
        try {
            Storage storage = getStorage(storageName);
            kz.gov.quaberex.provider.utils.KeyStoreUtil.changePassword(storage, container, oldPassword.toCharArray(), newPassword.toCharArray(), provider);
            return new ResultWrapper();
        } catch (ProviderUtilException e) {
            Object[] params = {e.getCode(), e.getMessage(), e.getTryCount()};
            // The message uses MessageFormat placeholders, filled from params in order: code,
            // message, try count.
            Logger.getLogger(Applet.class.getName()).log(Level.SEVERE, "\nCode = {0}\nMessage = {1}\nTryCount = {2}", params);
            // Each mapped code returns at once; any other provider code gives CHANGEPASS_COMMON.
            if (e.getCode().equals(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION)) {
                return new ResultWrapper(AECodes.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION.toString());
            }
            if (e.getCode().equals(ProviderUtilExceptionCode.WRONG_PASSWORD_PATTERN)) {
                return new ResultWrapper(AECodes.CHANGEPASS_INCORRECT_NEWPASS_PATTERN.toString());
            }
            if (e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
                setTryCount(e.getTryCount());
                return new ResultWrapper(AECodes.CHANGEPASS_WRONG_PASSWORD.toString());
            }
            if (e.getCode().equals(ProviderUtilExceptionCode.CHANGE_PASSWORD_CONSTRAINT)) {
                return new ResultWrapper(AECodes.CHANGEPASS_CONTAINS_EMPTY_ALIAS.toString());
            }
            return new ResultWrapper(AECodes.CHANGEPASS_COMMON.toString());
        } catch (AppletException e) {
            Logger.getLogger(Applet.class.getName()).log(Level.SEVERE, e.getMessage(), e);
            // An unknown storage comes back with the AppletException message, which is the
            // UNKNOWN_STORAGE code.
            return new ResultWrapper(e.getMessage());
        } catch (Exception e) {
            Logger.getLogger(Applet.class.getName()).log(Level.SEVERE, e.getMessage(), e);
            return new ResultWrapper(AECodes.CHANGEPASS_COMMON.toString());
        }
    }

    public void changePassword(final String storageName, final String container, final String oldPassword, final String newPassword, final String jsCallbackFunction) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                ResultWrapper rw = changePassword(storageName, container, oldPassword, newPassword);
                final Object[] rwArray = {rw};
                javaScriptCall(jsCallbackFunction, rwArray);
            }
        };
        thread.start();
    }

    public void signXml(final String storageName, final String container, final String keyType, final String xmlString, final String jsCallbackFunction) {
        // Runs signXml on a new thread and passes its wrapper to the named page function.
        Thread thread = new Thread() {

            @Override
            public void run() {
                ResultWrapper rw = signXml(storageName, container, keyType, xmlString);
                final Object[] rwArray = {rw};
                javaScriptCall(jsCallbackFunction, rwArray);
            }
        };
        thread.start();
    }

    /**
     * Shows the signer dialog for the storage, container, key type and XML, then signs; an unknown
     * storage gives UNKNOWN_STORAGE through the AppletException message.
     */
    public ResultWrapper signXml(String storageName, String container, String keyType, String xmlString) {
        ResultWrapper rw = null;
        try {
            Storage storage = getStorage(storageName);
            SignerDialog signerDialog = Privileged.doPrivilegedSignerDialog(storage, container, keyType, xmlString, provider);
            signerDialog.setVisible(true);
            rw = signerDialog.sign();
            // For a wrong password, the remaining count is moved into tryCount and removed from
            // the wrapper, so the page reads it only through getTryCount.
            if (rw.getErrorCode().equals(AECodes.SIGN_WRONG_PASSWORD.toString()) && rw.getSecondResult() != null) {
                setTryCount((Integer) rw.getSecondResult());
                rw.setSecondResult(null);
            }
        } catch (AppletException e) {
            rw = new ResultWrapper(e.getMessage());
        } catch (PrivilegedActionException ex) {
            Logger.getLogger(Applet.class.getName()).log(Level.SEVERE, null, ex);
            rw = new ResultWrapper(AECodes.PRIVILEGED_ACTION_EXCEPTION.toString());
        }

        return rw;
    }

    public Provider getProvider() {
        return provider;
    }

    /**
     * Calls the named page function with the given arguments through the window handle captured in
     * init.
     */
    public void javaScriptCall(String functionName, Object[] arguments) {
        jsObject.call(functionName, arguments);
    }

    /**
     * Wraps the stored count as the result; it is -1 when no count has been reported yet.
     */
    public ResultWrapper getTryCount() {
        ResultWrapper rw = new ResultWrapper();
        rw.setResult(tryCount);
        return rw;
    }

    private void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }

    /**
     * Looks the name up with Storage.get; a null lookup is printed to stderr and thrown as an
     * AppletException whose message is the UNKNOWN_STORAGE code, which several callers return as
     * their error code.
     */
    private Storage getStorage(String storageName) throws AppletException {
        Storage storage = Storage.get(storageName);
        if (storage == null) {
            System.err.println("Unknown storage name : " + storageName);
            throw new AppletException(AECodes.UNKNOWN_STORAGE.toString());
        }
        return storage;
    }
}
