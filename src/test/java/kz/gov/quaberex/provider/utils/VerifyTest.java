/*
 * Exercises XMLUtil, Verifier and OCSPUtil against a certificate tree built once per class with
 * TestPki. A root CA issues several user certificates that all share one key pair, plus an
 * OCSP-signing certificate with a key of its own. An HttpServer on a free loopback port decodes
 * OCSP requests sent in a POST body or in a GET path. It answers through respond, which chooses
 * good, revoked or unknown by serial number. The static fields ocspKey, ocspCerts and echoNonce
 * steer that responder; ocspOutcomes changes them and restores the defaults in finally, so the
 * other tests sharing the server see the defaults.
 */
package kz.gov.quaberex.provider.utils;

import static kz.gov.quaberex.provider.utils.verifier.VerifierResultCode.*;
import static kz.gov.quaberex.provider.utils.verifier.VerifierType.*;
import static org.junit.Assert.*;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.*;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.*;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.kalkan.ocsp.RevokedStatus;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;
import kz.gov.quaberex.provider.utils.verifier.*;

/** XML signature and certificate checks against a test PKI and an in-test OCSP responder. */
public class VerifyTest {
	/**
	 * KNCA is put on certificates as a policy; PERSON and COMPANY are put on them as extended key
	 * usages.
	 */
	static final String KNCA = "1.2.398.3.3.2.1", PERSON = "1.2.398.3.3.4.1.1", COMPANY = "1.2.398.3.3.4.1.2";
	static final int SIGN = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
	/**
	 * Two elements carry the ids x1 and x2, so the id-based tests can sign and look up each one on
	 * its own.
	 */
	static final String XML = "<doc><a id=\"x1\">one</a><b><c id=\"x2\">two</c></b></doc>";
	static Provider provider;
	static TestPki.Ca root;
	static KeyPair keys, responderKeys;
	static X509Certificate person, revoked, noReason, unknown, responder;
	/**
	 * Keyed by the hex authority key identifier of an issued certificate, the form that aki
	 * returns.
	 */
	static Map<String, X509Certificate> cas = new HashMap<>();
	static HttpServer server;
	static URL ocspUrl;
	// what the responder does: sign with this key (and send these certificates), echo the nonce or not
	static PrivateKey ocspKey;
	/**
	 * By default the response carries no certificates.
	 */
	static X509CertificateHolder[] ocspCerts = {};
	static boolean echoNonce = true;

	@BeforeClass
	public static void setUp() throws Exception {
		provider = ProviderUtil.loadKalkanProvider();
		root = TestPki.root("CN=Root CA", "RSA");
		keys = TestPki.keyPair("RSA");
		// All users share the same public key, so sign's single private key matches person.
		// revoked, noReason and unknown differ from person only in subject and serial, and respond
		// decides by serial.
		person = user("CN=Person,SERIALNUMBER=IIN123456789012", PERSON).policies(KNCA).sign(root);
		revoked = user("CN=Revoked,SERIALNUMBER=IIN123456789013", PERSON).policies(KNCA).sign(root);
		noReason = user("CN=NoReason,SERIALNUMBER=IIN123456789015", PERSON).policies(KNCA).sign(root);
		unknown = user("CN=Unknown,SERIALNUMBER=IIN123456789014", PERSON).policies(KNCA).sign(root);
		responderKeys = TestPki.keyPair("RSA");
		// 1.3.6.1.5.5.7.3.9 is the OCSP-signing extended key usage; the responder signs with this
		// key only after ocspOutcomes switches ocspKey to it.
		responder = new TestPki.Issue("CN=OCSP", responderKeys.getPublic()).extKeyUsage("1.3.6.1.5.5.7.3.9").sign(root);
		// Every user certificate is signed by root, so they all share this authority key
		// identifier and this single entry serves each of them.
		cas.put(aki(person), root.cert);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			try {
				// POST carries the DER request in the body; GET carries it base64-encoded and
				// URL-encoded in the path after the leading slash.
				byte[] req = "POST".equals(ex.getRequestMethod()) ? ex.getRequestBody().readAllBytes()
						: Base64.getDecoder().decode(URLDecoder.decode(ex.getRequestURI().getRawPath().substring(1), "UTF-8"));
				byte[] resp = respond(new OCSPReq(req));
				ex.sendResponseHeaders(200, resp.length);
				ex.getResponseBody().write(resp);
				ex.close();
			} catch (Exception e) {
				// Wrapped in IOException, the only checked exception an HttpHandler may throw.
				throw new java.io.IOException(e);
			}
		});
		server.start();
		ocspUrl = new URL("http://127.0.0.1:" + server.getAddress().getPort());
		// By default the responder signs with the root's own key.
		ocspKey = root.keys.getPrivate();
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	static byte[] respond(OCSPReq req) throws Exception {
		// Every answer names its responder as CN=OCSP, whichever key signs it.
		BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(new X500Name("CN=OCSP")));
		for (Req r : req.getRequestList()) {
			BigInteger serial = r.getCertID().getSerialNumber();
			// Status by serial: revoked with reason keyCompromise, revoked with no reason,
			// unknown, or good for any other serial. Revocation times are the moment of the
			// answer.
			b.addResponse(r.getCertID(), serial.equals(revoked.getSerialNumber()) ? new org.bouncycastle.cert.ocsp.RevokedStatus(new Date(), CRLReason.keyCompromise)
					: serial.equals(noReason.getSerialNumber()) ? new org.bouncycastle.cert.ocsp.RevokedStatus(new Date())
					: serial.equals(unknown.getSerialNumber()) ? new UnknownStatus() : CertificateStatus.GOOD);
		}
		// A nonce is returned only if the request had one. With echoNonce false, a fixed 16-byte
		// octet string replaces it under the same OID, so the two nonces differ.
		Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null) {
			b.setResponseExtensions(new Extensions(echoNonce ? nonce : Extension.create(nonce.getExtnId(), false, new DEROctetString(new byte[16]))));
		}
		// Signed with SHA256withRSA by whatever ocspKey holds, and carrying ocspCerts.
		BasicOCSPResp basic = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(ocspKey), ocspCerts, new Date());
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
	}

	/**
	 * Each call starts a new issue with the shared public key and signing key usage; a caller may
	 * override the key usage before sign.
	 */
	static TestPki.Issue user(String dn, String... eku) {
		return new TestPki.Issue(dn, keys.getPublic()).keyUsage(SIGN).extKeyUsage(eku);
	}

	static String aki(X509Certificate c) throws Exception {
		// Hex text of the authority key identifier, the key form used in cas.
		return Hex.encodeStr(X509Util.getAuthorityKeyIdentifier(c));
	}

	/** Runs only the given checks; the code of the last one run. */
	static VerifierResultCode check(X509Certificate c, Map<String, X509Certificate> caCerts, VerifierType... types) throws Exception {
		// Starts from the flag string "-" and adds each requested type. The code returned is the
		// last entry in the result list, which is the check that ran last.
		VerifierFlags flags = new VerifierFlags("-");
		for (VerifierType t : types) {
			flags.addVerifyerType(t);
		}
		List<VerifierResult> results = Verifier.verifyX509Certificate(c, caCerts, provider, ocspUrl, flags).getListVerifierResult();
		return results.get(results.size() - 1).getCode();
	}

	static String sign(String xml, String tbs, String parent) throws Exception {
		// An in-memory PKCS12 store holding the shared private key under alias k, with password pw
		// and person as its chain.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("k", keys.getPrivate(), "pw".toCharArray(), new Certificate[] { person });
		// tbs and parent are passed through as XPath strings; null for both is the form
		// verifyXmlSignatureEnveloped signs with.
		return XMLUtil.createXmlSignature(xml, ks, "k", "pw".toCharArray(), tbs, parent, provider);
	}

	@Test
	public void verifyXmlSignatureEnveloped() throws Exception {
		String signed = sign(XML, null, null);
		// Flags SIGNATURE also run certificate checks, and the test expects five results from
		// them.
		Set<VerifyXMLSignatureResult> results = XMLUtil.verifyXmlSignature(XMLUtil.getDocument(signed), null, new VerifierFlags("SIGNATURE"), cas, ocspUrl, provider);
		VerifyXMLSignatureResult r = results.iterator().next();
		assertEquals(1, results.size());
		assertTrue(r.isValid());
		assertEquals("123456789012", r.getVerifyX509CertifcateResult().getIin());
		assertEquals(5, r.getVerifyX509CertifcateResult().getListVerifierResult().size());
		assertTrue(r.getXmlDataAsString().endsWith(XML));
		// Changing one text node after signing must make the same signature invalid, here with
		// null flags.
		String changed = signed.replace(">one<", ">One<");
		assertFalse(XMLUtil.verifyXmlSignature(XMLUtil.getDocument(changed), null, null, cas, ocspUrl, provider).iterator().next().isValid());
	}

	@Test
	public void verifyXmlSignatureById() throws Exception {
		// Signs twice: first /doc/a, then //c in the already signed text, both under /doc. The id
		// of c is changed to x'2, so it holds a quote character.
		String signed = sign(sign(XML.replace("x2", "x'2"), "/doc/a", "/doc"), "//c", "/doc");
		Map<String, String> texts = new HashMap<>();
		// Verified from /doc, giving one result per signature, which are collected by id.
		for (VerifyXMLSignatureResult r : XMLUtil.verifyXmlSignature(XMLUtil.getDocument(signed), "/doc", new VerifierFlags("SIGNATURE"), cas, ocspUrl, provider)) {
			assertTrue(r.isValid());
			texts.put(r.getId(), r.getXmlDataAsString());
		}
		assertEquals(2, texts.size());
		assertTrue(texts.get("x1").contains("<a id=\"x1\">one</a>"));
		assertTrue(texts.get("x'2").contains("<c id=\"x'2\">two</c>"));
	}

	@Test
	public void getX509Certificates() throws Exception {
		var doc = XMLUtil.getDocument(sign(XML, null, null));
		// Only the signer certificate, person, comes back.
		assertArrayEquals(new X509Certificate[] { person }, XMLUtil.getX509Certificates(doc, null, provider));
		// the document keeps its signature
		assertTrue(XMLUtil.verifyXmlSignature(doc, null, null, cas, ocspUrl, provider).iterator().next().isValid());
	}

	@Test
	public void getTbsElementXPathes() throws Exception {
		// One XPath for each element with an id, in document order, with the id as the predicate.
		assertEquals(Arrays.asList("/doc/a[@id='x1']", "/doc/b/c[@id='x2']"), XMLUtil.getTbsElementXPathes(XMLUtil.getDocument(XML)));
	}

	@Test
	public void verifyX509Certificate() throws Exception {
		VerifyX509CertifcateResult r = Verifier.verifyX509Certificate(person, cas, provider, ocspUrl, new VerifierFlags("SIGNATURE"));
		assertTrue(r.toString(), r.isValid());
		assertTrue(r.isPersonCert());
		// Same IIN as person, but with key usage digitalSignature and keyEncipherment and no
		// nonRepudiation. The SIGNATURE type check therefore fails while the AUTH flags pass.
		X509Certificate auth = user("CN=Auth,SERIALNUMBER=IIN123456789012", PERSON).keyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment)
				.policies(KNCA).sign(root);
		assertEquals(X509CERTIFICATE_TYPE_SIGNATURE_FAIL, check(auth, cas, X509CERTIFICATE_TYPE_SIGNATURE));
		assertTrue(Verifier.verifyX509Certificate(auth, cas, provider, ocspUrl, new VerifierFlags("AUTH")).isValid());
		// Under SETUP_ADMIN, the second result is the administrator key usage check, which person
		// fails.
		assertEquals(X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_ADMINISTRATOR_FAIL,
				Verifier.verifyX509Certificate(person, cas, provider, ocspUrl, new VerifierFlags("SETUP_ADMIN")).getListVerifierResult().get(1).getCode());
		// A certificate whose validity period ended before now.
		assertEquals(X509CERTIFICATE_VALIDITY_EXPIRED, check(user("CN=Old", PERSON).validity(-10, -1).sign(root), cas, X509CERTIFICATE_TIME_VALIDITY));
	}

	@Test
	public void ocspUtilVerify() throws Exception {
		assertNull(OCSPUtil.verify(person, root.cert, ocspUrl, KalkanHashAlgorithm.HASH_SHA256, KNCAServiceRequestMethod.POST, false, provider));
		RevokedStatus status = (RevokedStatus) OCSPUtil.verify(revoked, root.cert, ocspUrl, KalkanHashAlgorithm.HASH_SHA1, KNCAServiceRequestMethod.GET, true, provider);
		assertEquals(CRLReason.keyCompromise, status.getRevocationReason());
	}

	@Test
	public void kncaUserRules() throws Exception {
		String[][] cases = { // subject, ext key usages, KNCA policy or none, expected
				{ "CN=P,SERIALNUMBER=IIN123456789012", PERSON, KNCA, "SUCCESS" },
				{ "CN=C,SERIALNUMBER=IIN123456789012,OU=BIN123456789012", COMPANY, KNCA, "SUCCESS" },
				{ "CN=B,SERIALNUMBER=IIN123456789012,OU=BIN123456789012", PERSON + " " + COMPANY, KNCA, "X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_BOTH_PERSON_COMPANY" },
				{ "CN=N,SERIALNUMBER=IIN123456789012", "1.3.6.1.5.5.7.3.4", KNCA, "X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_NONE_PERSON_COMPANY" },
				{ "CN=P", PERSON, KNCA, "X509CERTIFICATE_CONTAINS_NONE_RDN_SERIALNUMBER" },
				{ "CN=C,SERIALNUMBER=IIN123456789012", COMPANY, KNCA, "X509CERTIFICATE_CONTAINS_NONE_RDN_OU" },
				{ "CN=Ext,SERIALNUMBER=IIN123456789012", "1.3.6.1.5.5.7.3.4", "1.2.3.4", "SUCCESS" },
				{ "CN=Ext", "1.3.6.1.5.5.7.3.4", "1.2.3.4", "X509CERTIFICATE_CONTAINS_NONE_RDN_SERIALNUMBER" } };
		for (String[] c : cases) {
			// c[1] is split on spaces, so a row can give several extended key usages.
			X509Certificate cert = user(c[0], c[1].split(" ")).policies(c[2]).sign(root);
			assertEquals(c[0], c[3], check(cert, cas, X509CERTIFICATE_KNCA_USER).name());
		}
	}

	@Test
	public void chainWalk() throws Exception {
		assertEquals(SUCCESS, check(person, cas, X509CERTIFICATE_CHAIN, X509CERTIFICATE_CACERT_TIME_VALIDITY));
		// With an empty map no issuer can be found for person.
		assertEquals(CA_CERT_NOT_FOUND, check(person, new HashMap<>(), X509CERTIFICATE_CHAIN));
		// the root's key in a certificate that has expired
		X509Certificate expired = new TestPki.Issue("CN=Root CA", root.keys.getPublic()).ca().validity(-30, -1).sign(root);
		// The chain check passes with this certificate and the CA time check then fails, giving
		// its code as the last result.
		assertEquals(CA_CERT_VALIDITY_EXPIRED, check(person, Map.of(aki(person), expired), X509CERTIFICATE_CHAIN, X509CERTIFICATE_CACERT_TIME_VALIDITY));
		// A fresh root with the same name but a new key cannot verify person's signature.
		assertEquals(X509CERTIFICATE_INVALID_CHAIN, check(person, Map.of(aki(person), TestPki.root("CN=Root CA", "RSA").cert), X509CERTIFICATE_CHAIN));
	}

	@Test
	public void ocspOutcomes() throws Exception {
		try {
			assertEquals(SUCCESS, check(person, cas, X509CERTIFICATE_OCSP_STATUS));
			assertEquals(X509CERTIFICATE_OCSP_STATUS_REVOKED, check(revoked, cas, X509CERTIFICATE_OCSP_STATUS));
			assertEquals(X509CERTIFICATE_OCSP_STATUS_REVOKED, check(noReason, cas, X509CERTIFICATE_OCSP_STATUS));
			assertEquals(X509CERTIFICATE_OCSP_STATUS_UNKNOWN, check(unknown, cas, X509CERTIFICATE_OCSP_STATUS));
			echoNonce = false;
			// The response nonce now differs from the request's nonce.
			assertEquals(X509CERTIFICATE_OCSP_NOT_EQUAL_NONCES, check(person, cas, X509CERTIFICATE_OCSP_STATUS));
			echoNonce = true;
			// Signed by the responder's key but sent without its certificate, so the signature
			// cannot be checked.
			ocspKey = responderKeys.getPrivate();
			assertEquals(X509CERTIFICATE_OCSP_RESPONSE_NOT_VERIFIED, check(person, cas, X509CERTIFICATE_OCSP_STATUS));
			// Adding the responder certificate, issued by root with the OCSP-signing usage, makes
			// the same answer verify.
			ocspCerts = new X509CertificateHolder[] { new JcaX509CertificateHolder(responder) };
			assertEquals(SUCCESS, check(person, cas, X509CERTIFICATE_OCSP_STATUS));
		} finally {
			// Restores the defaults even after a failed assertion, since the server and these
			// fields are shared by the whole class.
			echoNonce = true;
			ocspKey = root.keys.getPrivate();
			ocspCerts = new X509CertificateHolder[0];
		}
	}
}
