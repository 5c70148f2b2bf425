/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.asn1.knca;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/** Object identifiers of the national certification authority, under 1.2.398. */
public interface KNCAObjectIdentifiers {

	ASN1ObjectIdentifier gost34311_95 = new ASN1ObjectIdentifier("1.2.398.3.10.1.3.1");

	ASN1ObjectIdentifier gost34311_95_with_gost34310_2004 = new ASN1ObjectIdentifier("1.2.398.3.10.1.1.1.2");

	ASN1ObjectIdentifier tsa_gost_policy = new ASN1ObjectIdentifier("1.2.398.3.3.2.1");

	ASN1ObjectIdentifier tsa_gostgt_policy = new ASN1ObjectIdentifier("1.2.398.3.3.2.2");

	ASN1ObjectIdentifier tsa_rsa_policy = new ASN1ObjectIdentifier("1.2.398.3.3.2.3");
}
