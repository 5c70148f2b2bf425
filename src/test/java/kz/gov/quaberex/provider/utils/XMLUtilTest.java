package kz.gov.quaberex.provider.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.Test;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.xmldsig.KncaXS;
import kz.gov.quaberex.provider.utils.verifier.VerifyXMLSignatureResult;

/** Enveloped XML signatures made and checked through the URIs that KncaXS registers. */
public class XMLUtilTest {

	@Test
	public void rsaSha1RsaSha256AndGostSignaturesVerifyUntilChanged() throws Exception {
		Provider provider = new KalkanProvider();
		Security.addProvider(provider);
		KncaXS.loadXMLSecurity();
		String[][] cases = { { "RSA", "SHA1withRSA", "xmldsig-more#rsa-sha1" }, { "RSA", "SHA256withRSA", "xmldsig-more#rsa-sha256" },
				{ "GOST", "GOST3411withECGOST3410", "xmldsig-more#gost34310-gost34311" } };
		for (String[] c : cases) {
			KeyPair keys = TestPki.keyPair(c[0]);
			X509Certificate cert = new TestPki.Issue("CN=Signer", keys.getPublic()).signatureAlgorithm(c[1]).sign(TestPki.root("CN=CA", c[0]));
			KeyStore ks = KeyStore.getInstance("PKCS12", TestPki.BC);
			ks.load(null, null);
			ks.setKeyEntry("k", keys.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });
			String signed = XMLUtil.createXmlSignature("<doc><a>hello</a></doc>", ks, "k", "pw".toCharArray(), null, null, provider);
			assertTrue(signed, signed.contains(c[2]) && signed.contains("<a>hello</a><ds:Signature"));
			assertEquals(c[1], true, valid(signed, provider));
			assertEquals(c[1], false, valid(signed.replace("hello", "hallo"), provider));
		}
	}

	private static boolean valid(String xml, Provider provider) throws Exception {
		boolean valid = true;
		for (VerifyXMLSignatureResult r : XMLUtil.verifyXmlSignature(XMLUtil.getDocument(xml), null, null, null, null, provider)) {
			valid &= r.isValid();
		}
		return valid;
	}
}
