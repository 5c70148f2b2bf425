/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.asn1.x509;

/** The extension OIDs; the extensions themselves are Bouncy Castle's. */
public class X509Extensions extends org.bouncycastle.asn1.x509.X509Extensions {

	private X509Extensions() {
		super(new java.util.Hashtable<Object, Object>());
	}
}
