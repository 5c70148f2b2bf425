/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.asn1.x509;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.asn1.ASN1Encoding;

public class SubjectKeyIdentifier extends org.bouncycastle.asn1.x509.SubjectKeyIdentifier {

	public SubjectKeyIdentifier(byte[] keyId) {
		super(keyId);
	}

	public byte[] getDEREncoded() {
		try {
			return getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
