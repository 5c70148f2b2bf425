/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.util;

import java.security.PublicKey;

public final class KALKANUtils {

	private KALKANUtils() {
	}

	public static String getKeyIdFromPK(PublicKey publicKey) {
		throw new UnsupportedOperationException("File key stores: issue 3");
	}
}
