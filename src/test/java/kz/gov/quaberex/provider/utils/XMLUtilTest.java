/*
 * Signs a small document with RSA-SHA1, RSA-SHA256 and GOST keys, each under a certificate from a
 * fresh TestPki root. It then checks that the signature method URI names the algorithm and that
 * the signature directly follows the signed content. Verification must pass on the signed text and
 * fail once one word is changed.
 */
package kz.gov.quaberex.provider.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;

import org.junit.Test;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.xmldsig.KncaXS;

/** Enveloped XML signatures made and checked through the URIs that KncaXS registers. */
public class XMLUtilTest {

	@Test
	public void rsaSha1RsaSha256AndGostSignaturesVerifyUntilChanged() throws Exception {
		Provider provider = new KalkanProvider();
		// The provider is added to Security and KncaXS is loaded before signing; both stay for the
		// rest of the JVM.
		Security.addProvider(provider);
		KncaXS.loadXMLSecurity();
		// Each case is a key algorithm, a certificate signature algorithm, and the suffix of the
		// xmldsig-more URI.
		for (String c : new String[] { "RSA SHA1withRSA rsa-sha1", "RSA SHA256withRSA rsa-sha256", "GOST GOST3411withECGOST3410 gost34310-gost34311" }) {
			String[] alg = c.split(" ");
			KeyPair keys = TestPki.keyPair(alg[0]);
			KeyStore ks = KeyStore.getInstance("PKCS12", TestPki.BC);
			ks.load(null, null);
			ks.setKeyEntry("k", keys.getPrivate(), null, new Certificate[] {
					new TestPki.Issue("CN=Signer", keys.getPublic()).signatureAlgorithm(alg[1]).sign(TestPki.root("CN=CA", alg[0])) });
			String signed = XMLUtil.createXmlSignature("<!--c--><doc><a>hello</a></doc>", ks, "k", null, null, null, provider);
			// The Signature element must sit inside doc right after a.
			assertTrue(signed, signed.contains("xmldsig-more#" + alg[2]) && signed.contains("<a>hello</a><ds:Signature"));
			for (String xml : new String[] { signed, signed.replace("hello", "hallo") }) {
				// xml == signed compares references, so it is true only for the unchanged string;
				// validity must be true exactly then and false for the changed text.
				assertEquals(c, xml == signed, XMLUtil.verifyXmlSignature(XMLUtil.getDocument(xml), null, null, null, null, provider).iterator().next().isValid());
			}
		}
	}
}
