/*
 * Exercises key generation, certificate installation, password change and entry listing on file
 * key stores through one shared Applet, with a test CA issuing certificates for the generated
 * requests. Each test works in its own temporary folder. gen creates key files and returns base64
 * PKCS#10 requests, issue turns a request into a PEM certificate, install hands it back to the
 * applet, and entries or KeyStoreUtil reopen the file to check what was stored. Results are
 * checked through ResultWrapper error codes, where "NONE" means success.
 */
package kz.gov.quaberex.knca.applet;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.util.KALKANUtils;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;
import kz.gov.quaberex.provider.utils.X509Util;
import kz.gov.quaberex.reference.KNCACertificateType;
import kz.gov.quaberex.reference.KeyStoreEntry;

/** File key stores through Applet, as the server calls it (needs a display). */
public class FileKeyStoreTest {

	/**
	 * Algorithm identifiers as the applet takes them; generated files are named with the prefix
	 * RSA256_ for RSA and GOSTKNCA_ for GOST, as genKeyPairAndGetPKCS10 checks.
	 */
	private static final String RSA = "1.2.840.113549.1.1.11";
	private static final String GOST = "1.2.398.3.10.1.1.1.2";
	private static final String PW = "Qwerty12";
	/**
	 * Key usage masks for issued certificates: a SIGN certificate is later listed as a SIGNATURE
	 * entry, while an AUTH install renames the file with an AUTH_ prefix.
	 */
	private static final int SIGN = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
	private static final int AUTH = KeyUsage.digitalSignature | KeyUsage.keyEncipherment;
	/**
	 * Created once for the whole class, so every test shares the same applet and CA.
	 */
	private static Applet applet;
	private static TestPki.Ca ca;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception {
		applet = new Applet();
		ca = TestPki.root("CN=Test CA", "RSA");
	}

	/**
	 * Generates one 2048-bit key per algorithm with password PW and an array of null aliases; the
	 * email goes into each request as a subject alternative name.
	 */
	private static ResultWrapper genName(String storage, File folder, String oids, String values, String... algs) {
		int[] lengths = new int[algs.length];
		Arrays.fill(lengths, 2048);
		return applet.genKeyPairAndGetPKCS10(storage, folder.getPath(), PW, new String[algs.length], algs, lengths, oids, values, "a@b.kz");
	}

	/**
	 * Uses a two-attribute name whose OIDs and values are joined with <@>, fails the test on any
	 * error code, and splits the <@>-joined result into one base64 request per algorithm, in
	 * algorithm order.
	 */
	private static String[] gen(String storage, File folder, String... algs) {
		ResultWrapper rw = genName(storage, folder, "2.5.4.3<@>2.5.4.5", "IVANOV IVAN<@>IIN123456789012", algs);
		assertEquals("NONE", rw.getErrorCode());
		return ((String) rw.getResult()).split("<@>");
	}

	/**
	 * Decodes the base64 DER request; the BC provider is set so its public key can be extracted.
	 */
	private static JcaPKCS10CertificationRequest request(String csr) throws Exception {
		return new JcaPKCS10CertificationRequest(Base64.getDecoder().decode(csr)).setProvider(TestPki.BC);
	}

	/**
	 * Certifies the request's public key under the test CA with the given key usage and returns
	 * the certificate as PEM.
	 */
	private static String issue(String csr, int keyUsage) throws Exception {
		return TestPki.pem(new TestPki.Issue("CN=IVANOV IVAN", request(csr).getPublicKey()).keyUsage(keyUsage).sign(ca));
	}

	/**
	 * Passes the folder, not a file, and returns only the error code; the applet picks the
	 * matching file itself.
	 */
	private static String install(String storage, File folder, String password, String pem) {
		return applet.setX509CertToKeyStore(storage, folder.getPath(), password, pem).getErrorCode();
	}

	/**
	 * With no type, every entry is listed; with a type, only entries of that certificate type are
	 * listed, so an uncertified key is left out even for a null type.
	 */
	private static Map<String, KeyStoreEntry> entries(File file, String password, KNCACertificateType... type) throws Exception {
		return (type.length == 0) ? KeyStoreUtil.getKeyStoreEntries(Storage.PKCS12, file.getPath(), password.toCharArray(), applet.getProvider())
				: KeyStoreUtil.getKeyStoreEntries(Storage.PKCS12, file.getPath(), type[0], password.toCharArray(), applet.getProvider());
	}

	@Test
	public void genKeyPairAndGetPKCS10() throws Exception {
		File folder = tmp.newFolder();
		// RSA comes first, then GOST, so index 0 is the RSA request and index 1 the GOST one.
		String[] csrs = gen("PKCS12", folder, RSA, GOST);
		assertEquals(2, csrs.length);
		for (int i = 0; i < 2; i++) {
			JcaPKCS10CertificationRequest req = request(csrs[i]);
			// Verifies each request's self-signature with the applet's provider over the DER of
			// its CertificationRequestInfo.
			Signature s = Signature.getInstance(req.getSignatureAlgorithm().getAlgorithm().getId(), applet.getProvider());
			s.initVerify(req.getPublicKey());
			s.update(req.toASN1Structure().getCertificationRequestInfo().getEncoded());
			assertTrue(s.verify(req.getSignature()));
			// The two OIDs given to gen come out as CN and SERIALNUMBER, in the order they were
			// given.
			assertEquals("CN=IVANOV IVAN,SERIALNUMBER=IIN123456789012", req.getSubject().toString());
			Extensions ext = req.getRequestedExtensions();
			assertEquals("a@b.kz", GeneralNames.fromExtensions(ext, Extension.subjectAlternativeName).getNames()[0].getName().toString());
			// The key file name is the algorithm prefix plus the hex subject key identifier
			// requested in the CSR, for example RSA256_ followed by 40 hex digits and .p12.
			String keyId = Hex.toHexString(SubjectKeyIdentifier.fromExtensions(ext).getKeyIdentifier());
			assertTrue(new File(folder, (i == 0 ? "RSA256_" : "GOSTKNCA_") + keyId + ".p12").isFile());
		}
	}

	@Test
	public void subjectNameAndAlgorithmErrors() throws Exception {
		File folder = tmp.newFolder();
		// An empty name, two OIDs with one value, a value rejected for its OID and an unknown
		// algorithm OID each fail with their own code.
		assertEquals("GENKEY_EMPTY_DN", genName("PKCS12", folder, "", "", RSA).getErrorCode());
		assertEquals("GENKEY_INCORRECT_DN_VALUE", genName("PKCS12", folder, "2.5.4.3<@>2.5.4.5", "IVANOV IVAN", RSA).getErrorCode());
		assertEquals("GENKEY_INCORRECT_DN_VALUE", genName("PKCS12", folder, "2.5.4.6", "Қазақстан", RSA).getErrorCode());
		assertEquals("GENKEY_UNKNOWN_ALG", genName("PKCS12", folder, "2.5.4.3", "IVANOV IVAN", "1.2.3.4").getErrorCode());
		// None of the failing calls may leave a file behind.
		assertEquals(0, folder.list().length);
	}

	@Test
	public void setX509CertToKeyStore() throws Exception {
		File folder = tmp.newFolder();
		// The JKS store is generated, certified for AUTH and installed with the same password.
		String pem = issue(gen("JKS", folder, RSA)[0], AUTH);
		assertEquals("NONE", install("JKS", folder, PW, pem));
		File[] files = folder.listFiles();
		// A single file remains after install, named with the AUTH_ prefix, the RSA256_ algorithm
		// part and a 40-hex key id.
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches("AUTH_RSA256_[0-9a-f]{40}\\.jks"));
		// The stored certificate must equal the one installed.
		assertEquals(X509Util.getX509Certificate(pem, null), entries(files[0], PW).values().iterator().next().getCertificate());
	}

	@Test
	public void changePassword() throws Exception {
		File folder = tmp.newFolder();
		String csr = gen("PKCS12", folder, GOST)[0];
		String file = folder.listFiles()[0].getPath();
		// The change needs a certified key: it is refused while the file holds only the bare key,
		// and it succeeds on the same path after the SIGN install.
		assertEquals("CHANGEPASS_CONTAINS_EMPTY_ALIAS", applet.changePassword("PKCS12", file, PW, "New12345").getErrorCode());
		assertEquals("NONE", install("PKCS12", folder, PW, issue(csr, SIGN)));
		assertEquals("NONE", applet.changePassword("PKCS12", file, PW, "New12345").getErrorCode());
		// PW is now the wrong old password.
		assertEquals("CHANGEPASS_WRONG_PASSWORD", applet.changePassword("PKCS12", file, PW, "Abc123").getErrorCode());
		KeyStore ks = KeyStoreUtil.getKeyStore(Storage.PKCS12, file, "New12345".toCharArray(), applet.getProvider());
		// Reopening with the new password shows the GOST private key survived the rewrite.
		assertEquals("ECGOST3410", ks.getKey(ks.aliases().nextElement(), "New12345".toCharArray()).getAlgorithm());
	}

	/** A file in the JDK's own JKS format, as keytool makes it. */
	@Test
	public void keytoolJksFile() throws Exception {
		File file = tmp.newFile("keytool.jks");
		// Built with the JDK's SUN provider rather than the applet's, so the applet must read that
		// format too.
		KeyStore jks = KeyStore.getInstance("JKS", "SUN");
		jks.load(null);
		jks.setKeyEntry("mykey", ca.keys.getPrivate(), PW.toCharArray(), new Certificate[] { ca.cert });
		try (FileOutputStream out = new FileOutputStream(file)) {
			jks.store(out, PW.toCharArray());
		}
		assertEquals("CHANGEPASS_WRONG_PASSWORD", applet.changePassword("JKS", file.getPath(), "Wrong123", "New12345").getErrorCode());
		assertEquals("NONE", applet.changePassword("JKS", file.getPath(), PW, "New12345").getErrorCode());
		// Reopened through the applet provider with the new password, the entry keeps its alias
		// and certificate.
		KeyStore ks = KeyStoreUtil.getKeyStore(Storage.JKS, file.getPath(), "New12345".toCharArray(), applet.getProvider());
		assertEquals(ca.cert, ks.getCertificate("mykey"));
	}

	/** A key waits without certificate and is later joined to it. */
	@Test
	public void getKeyStoreEntries() throws Exception {
		File folder = tmp.newFolder();
		String csr = gen("PKCS12", folder, RSA)[0];
		File file = folder.listFiles()[0];
		// Characters 7 to 46 of the name are the key id, following the 7-character RSA256_ prefix;
		// entries are keyed by it.
		String keyId = file.getName().substring(7, 47);
		KeyStoreEntry entry = entries(file, PW).get(keyId);
		// While uncertified, the entry reports the key algorithm RSA and has no certificate.
		assertEquals("RSA", entry.getAlgorithm());
		assertNull(entry.getCertificate());
		assertTrue(entries(file, PW, (KNCACertificateType) null).isEmpty());

		assertEquals("NONE", install("PKCS12", folder, PW, issue(csr, SIGN)));
		// After a SIGN install, the same file and key id hold the issued certificate, and its
		// public key matches the request's.
		assertEquals(request(csr).getPublicKey(), entries(file, PW).get(keyId).getCertificate().getPublicKey());
		// Once certified, the entry reports the signature algorithm and is listed only under
		// SIGNATURE.
		assertEquals("SHA256withRSA", entries(file, PW, KNCACertificateType.SIGNATURE).get(keyId).getAlgorithm());
		assertTrue(entries(file, PW, KNCACertificateType.AUTHENTICATION).isEmpty());
	}

	@Test
	public void certificateThatDoesNotFitIsRefused() throws Exception {
		File folder = tmp.newFolder();
		gen("PKCS12", folder, RSA);
		File file = folder.listFiles()[0];
		KeyPair other = TestPki.keyPair("RSA");
		// the file keeps this key also under the other key's id
		KeyStore ks = KeyStoreUtil.getKeyStore(Storage.PKCS12, file.getPath(), PW.toCharArray(), applet.getProvider());
		// Null key password and a one-element null chain, so an alias matches the foreign
		// certificate while the key behind it does not.
		ks.setKeyEntry(KALKANUtils.getKeyIdFromPK(other.getPublic()), ks.getKey(ks.aliases().nextElement(), null), null, new Certificate[] { null });
		try (FileOutputStream out = new FileOutputStream(file)) {
			ks.store(out, PW.toCharArray());
		}
		String pem = TestPki.pem(new TestPki.Issue("CN=OTHER", other.getPublic()).keyUsage(SIGN).sign(ca));
		// A matching alias with a non-matching key gives INAPPROPRIATE_CERT; a certificate whose
		// key id is in no file gives KEYSTORE_FILE_NOT_FOUND.
		assertEquals("INAPPROPRIATE_CERT", install("PKCS12", folder, PW, pem));
		assertEquals("KEYSTORE_FILE_NOT_FOUND", install("PKCS12", folder, PW, TestPki.pem(ca.cert)));
	}

	@Test
	public void wrongPasswordIsRecognised() throws Exception {
		File folder = tmp.newFolder();
		String csr = gen("PKCS12", folder, RSA)[0];
		String file = folder.listFiles()[0].getPath();
		// A wrong password and a null password are both reported as SETCERT_WRONG_PASSWORD.
		assertEquals("SETCERT_WRONG_PASSWORD", install("PKCS12", folder, "Wrong123", issue(csr, AUTH)));
		assertEquals("SETCERT_WRONG_PASSWORD", install("PKCS12", folder, null, issue(csr, AUTH)));
		assertEquals("CHANGEPASS_WRONG_PASSWORD", applet.changePassword("PKCS12", file, "Wrong123", "New12345").getErrorCode());
		ResultWrapper rw = kz.gov.quaberex.knca.applet.utils.KeyStoreUtil.checkKeyStorePassword(Storage.PKCS12, file, "Wrong123".toCharArray(),
				applet.getProvider());
		// The lower-level check gives false with -1 as second result for a wrong file password,
		// and true for the right one.
		assertEquals(false, rw.getResult());
		assertEquals(-1, rw.getSecondResult());
		assertEquals(true, kz.gov.quaberex.knca.applet.utils.KeyStoreUtil.checkKeyStorePassword(Storage.PKCS12, file, PW.toCharArray(),
				applet.getProvider()).getResult());
		// beside it a key under another password: each certificate finds its own file
		String other = (String) applet.genKeyPairAndGetPKCS10("PKCS12", folder.getPath(), "Other123", new String[1], new String[] { RSA },
				new int[] { 2048 }, "2.5.4.3", "X", "").getResult();
		// Two files with different passwords share the folder; each certificate goes to the file
		// holding its key and opens with that file's password.
		assertEquals("NONE", install("PKCS12", folder, "Other123", issue(other, SIGN)));
		assertEquals("NONE", install("PKCS12", folder, PW, issue(csr, SIGN)));
	}

	@Test
	public void passwordPatternPerStorage() throws Exception {
		// The key file lies in the rule's root folder, and every storage name below is tried
		// against it.
		gen("PKCS12", tmp.getRoot(), RSA);
		String file = tmp.getRoot().listFiles()[0].getPath();
		String pattern = "CHANGEPASS_INCORRECT_NEWPASS_PATTERN";
		// Each pair is a storage and a password it accepts; one more character, or the same length
		// with the first letter dropped and an underscore added, must fail. For example, PKCS12
		// accepts Abc12345 but not Abc123459 or bc12345_.
		String[][] cases = { { "PKCS12", "Abc12345" }, { "JKS", "Abc12345" }, { "JACARTA", "Abc1234567" }, { "KAZTOKEN", "A234567890123456789012345678901b" } };
		for (String[] c : cases) {
			// Only the pattern outcome is checked here; any other error code is allowed.
			assertNotEquals(c[0], pattern, applet.changePassword(c[0], file, PW, c[1]).getErrorCode());
			assertEquals(c[0], pattern, applet.changePassword(c[0], file, PW, c[1] + "9").getErrorCode());
			assertEquals(c[0], pattern, applet.changePassword(c[0], file, PW, c[1].substring(1) + "_").getErrorCode());
		}
		// Password change is not offered for the ID card storage.
		assertEquals("UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION", applet.changePassword("KZIDCARD", file, PW, "Abc123").getErrorCode());
	}
}
