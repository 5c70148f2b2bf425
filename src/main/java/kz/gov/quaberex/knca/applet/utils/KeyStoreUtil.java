package kz.gov.quaberex.knca.applet.utils;

import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.Provider;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.knca.applet.ResultWrapper;
import kz.gov.quaberex.knca.applet.exception.AppletException;

public class KeyStoreUtil {

    public static ResultWrapper checkKeyStorePassword(Storage storage, String container, char[] password, Provider provider) {
        throw new UnsupportedOperationException("File key stores: issue 3");
    }

    public static KeyStore getKeyStore(Storage storage, String container, char[] password, Provider provider) throws Exception {
        throw new UnsupportedOperationException("File key stores: issue 3");
    }

    public static ResultWrapper genKeyPairAndGetPKCS10(Storage storage, String container, char[] password, String[] aliasArray, String[] algArray, int[] keyLengthArray, String oidStr, String valueList, String subjectAlternativeNames, Provider provider) throws PrivilegedActionException, KalkanException, AppletException {
        throw new UnsupportedOperationException("File key stores: issue 3");
    }
}
