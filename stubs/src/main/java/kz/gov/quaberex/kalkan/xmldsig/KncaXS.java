/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.xmldsig;

/** Sets up Apache Santuario xmlsec for the provider's algorithms. */
public final class KncaXS {

	private KncaXS() {
	}

	public static synchronized void loadXMLSecurity() {
		org.apache.xml.security.Init.init();
	}
}
