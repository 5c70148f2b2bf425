/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.pcsc.tokens;

import kz.gov.quaberex.kalkan.exception.KalkanException;

public class AKToken {

	public String getTokenId() throws KalkanException {
		throw new UnsupportedOperationException("Tokens and ID cards: issue 5");
	}

	public String getPublicPartInfo(String name) throws KalkanException {
		throw new UnsupportedOperationException("Tokens and ID cards: issue 5");
	}
}
