/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.asn1.x509;

public class X509ExtensionsGenerator extends org.bouncycastle.asn1.x509.X509ExtensionsGenerator {
}
