/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.asn1.nist;

public interface NISTObjectIdentifiers extends org.bouncycastle.asn1.nist.NISTObjectIdentifiers {
}
