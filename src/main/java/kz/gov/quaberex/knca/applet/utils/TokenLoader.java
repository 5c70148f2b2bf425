package kz.gov.quaberex.knca.applet.utils;

import java.security.PrivilegedActionException;

import javax.smartcardio.CardException;

import kz.gov.quaberex.knca.applet.ResultWrapper;

public class TokenLoader {

    public static String loadSlotList(String storageName) throws CardException, PrivilegedActionException {
        throw new UnsupportedOperationException("Tokens and ID cards: issue 5");
    }

    public static ResultWrapper getPublicPartInfo(String container) {
        throw new UnsupportedOperationException("Tokens and ID cards: issue 5");
    }
}
