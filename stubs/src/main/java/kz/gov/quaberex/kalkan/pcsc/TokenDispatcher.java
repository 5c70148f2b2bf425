/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.pcsc;

import java.security.Provider;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

public enum TokenDispatcher {
	INSTANCE;

	public AKToken instantiateToken(String storageName, String readerName, Provider provider) throws KalkanException {
		throw new UnsupportedOperationException("Tokens and ID cards: issue 5");
	}

	public void removeToken(AKToken token) {
		throw new UnsupportedOperationException("Tokens and ID cards: issue 5");
	}
}
