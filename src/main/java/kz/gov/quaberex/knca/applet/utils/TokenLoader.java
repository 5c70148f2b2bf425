package kz.gov.quaberex.knca.applet.utils;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.knca.applet.ResultWrapper;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;
import kz.gov.quaberex.reference.PublicPartInfo;

/**
 * Token readers and ID card data for the applet.
 */
public class TokenLoader {

    /**
     * The readers holding a card of that storage type, separated by "<@>"; "UNKNOWN_SMARTCARD" for a
     * name that is not a token storage.
     */
    public static String loadSlotList(String storageName) throws CardException, PrivilegedActionException {
        final Storage storage = Storage.get(storageName);
        if (storage == null || !storage.isToken()) {
            return AECodes.UNKNOWN_SMARTCARD.toString();
        }
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<String>) () -> String.join("<@>", KeyStoreUtil.loadSlotList(storage)));
        } catch (PrivilegedActionException e) {
            if (e.getException() instanceof CardException) {
                throw (CardException) e.getException();
            }
            throw e;
        }
    }

    /**
     * The public part of the ID card in the reader: IIN, LASTNAME, FIRSTNAME, MIDDLENAME.
     */
    public static ResultWrapper getPublicPartInfo(String container) {
        Map<String, String> info = new LinkedHashMap<String, String>();
        try {
            for (PublicPartInfo name : PublicPartInfo.values()) {
                info.put(name.name(), KeyStoreUtil.getPublicPartInfo(Storage.KZIDCARD, container, name));
            }
        } catch (Exception e) {
            Logger.getLogger(TokenLoader.class.getName()).log(Level.SEVERE, null, e);
            return new ResultWrapper(AECodes.GETPUBLICPART_EXCEPTION.toString());
        }
        ResultWrapper rw = new ResultWrapper();
        rw.setResult(info);
        return rw;
    }
}
