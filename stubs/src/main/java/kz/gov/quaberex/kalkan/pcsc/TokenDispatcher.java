/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.pcsc;

import java.io.File;
import java.io.IOException;
import java.security.Provider;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;
import standin.CardReaders;

/** Opens the card in a reader of the card reader stand-in (standin.CardReaders). */
public enum TokenDispatcher {
	INSTANCE;

	/** The token in the reader when its card is of that storage type. */
	public AKToken instantiateToken(String storageName, String readerName, Provider provider) throws KalkanException {
		File folder = CardReaders.folder(String.valueOf(readerName));
		AKToken token = null;
		try {
			token = new File(folder, AKToken.PROPERTIES).isFile() ? new AKToken(folder) : null;
		} catch (IOException e) {
			token = null;
		}
		if (token == null || !token.getType().equals(storageName)) {
			throw new KalkanException(PCSCCode.TOKEN_NOT_FOUND, "No " + storageName + " card in the reader " + readerName);
		}
		return token;
	}

	/** The stand-in holds no connection to the card: nothing to close. */
	public void removeToken(AKToken token) {
	}
}
