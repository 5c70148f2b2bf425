/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.util;

import java.security.PublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;

import kz.gov.quaberex.kalkan.util.encoders.Hex;

public final class KALKANUtils {

	private KALKANUtils() {
	}

	public static String getKeyIdFromPK(PublicKey publicKey) {
		// SHA-1 of the public key's bits, as a CA's subjectKeyIdentifier=hash
		return Hex.encodeStr(new BcX509ExtensionUtils().createSubjectKeyIdentifier(SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()))
				.getKeyIdentifier());
	}
}
