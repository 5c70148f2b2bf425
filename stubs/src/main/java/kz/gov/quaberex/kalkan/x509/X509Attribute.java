/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.x509;

import org.bouncycastle.asn1.ASN1Encodable;

public class X509Attribute extends org.bouncycastle.x509.X509Attribute {

	public X509Attribute(String oid, ASN1Encodable value) {
		super(oid, value);
	}
}
