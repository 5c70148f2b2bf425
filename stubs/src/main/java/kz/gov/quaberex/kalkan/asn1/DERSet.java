/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

public class DERSet extends org.bouncycastle.asn1.DERSet implements ASN1Set {

	public DERSet(ASN1Encodable element) {
		super(element);
	}
}
