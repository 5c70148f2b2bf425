/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.util.encoders;

public final class Hex {

	private Hex() {
	}

	/** Lowercase hex. */
	public static String encodeStr(byte[] data) {
		return org.bouncycastle.util.encoders.Hex.toHexString(data);
	}

	public static byte[] decode(String data) {
		return org.bouncycastle.util.encoders.Hex.decode(data);
	}
}
