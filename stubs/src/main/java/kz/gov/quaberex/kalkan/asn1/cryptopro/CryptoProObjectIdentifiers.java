/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.asn1.cryptopro;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface CryptoProObjectIdentifiers extends org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers {

	/** GOST R 34.11-94 with GOST R 34.10-2001 (1.2.643.2.2.3). */
	ASN1ObjectIdentifier gostR3411_94_with_gostR34310_2004 = gostR3411_94_with_gostR3410_2001;

	/** GOST R 34.11-94 (1.2.643.2.2.9). */
	ASN1ObjectIdentifier gostR3411_GT = gostR3411;
}
