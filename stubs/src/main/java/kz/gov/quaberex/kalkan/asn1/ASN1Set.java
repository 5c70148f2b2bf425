/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

/** An ASN.1 SET; its encoding is Bouncy Castle's. */
public interface ASN1Set extends ASN1Encodable {
}
