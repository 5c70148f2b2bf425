/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.xmldsig;

import java.security.Security;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.algorithms.implementations.SignatureBaseRSA;
import org.apache.xml.security.signature.XMLSignatureException;

import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;

/**
 * Sets up Apache Santuario xmlsec for the provider's algorithms: the signature and digest URIs
 * that xmlsec lacks are handed on to the provider "KALKAN".
 */
public final class KncaXS {

	private static final String MORE = "http://www.w3.org/2001/04/xmldsig-more#";
	private static boolean loaded;

	private KncaXS() {
	}

	public static synchronized void loadXMLSecurity() {
		org.apache.xml.security.Init.init();
		if (loaded) {
			return;
		}
		JCEMapper.register(MORE + "rsa-sha1", new JCEMapper.Algorithm("RSA", "SHA1WITHRSA", "Signature"));
		JCEMapper.register(MORE + "gost34310-gost34311", new JCEMapper.Algorithm("ECGOST3410", "GOST3411WITHECGOST3410", "Signature"));
		JCEMapper.register(MORE + "sha1", new JCEMapper.Algorithm("", "SHA-1", "MessageDigest"));
		JCEMapper.register(MORE + "gost34311", new JCEMapper.Algorithm("", "GOST3411", "MessageDigest"));
		try {
			SignatureAlgorithm.register(MORE + "rsa-sha1", RsaSha1.class);
			SignatureAlgorithm.register(MORE + "gost34310-gost34311", Gost.class);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		loaded = true;
	}

	/*
	 * xmlsec's plain JCE signature (the value is kept as the JCE signature gives it, which is also
	 * the GOST form), made with the provider "KALKAN" when it is installed. The URI is not kept in a
	 * field: SignatureBaseRSA's constructor asks for it.
	 */
	public static final class RsaSha1 extends SignatureBaseRSA {
		public RsaSha1() throws XMLSignatureException {
			super(Security.getProvider(KalkanProvider.PROVIDER_NAME));
		}

		@Override
		public String engineGetURI() {
			return MORE + "rsa-sha1";
		}
	}

	public static final class Gost extends SignatureBaseRSA {
		public Gost() throws XMLSignatureException {
			super(Security.getProvider(KalkanProvider.PROVIDER_NAME));
		}

		@Override
		public String engineGetURI() {
			return MORE + "gost34310-gost34311";
		}
	}
}
