package kz.gov.quaberex;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test helper: a small PKI made with Bouncy Castle (RSA and GOST keys, CAs, certificates with the
 * extensions the checks read).
 */
public final class TestPki {

	public static final Provider BC = new BouncyCastleProvider();
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** A key pair and its certificate. */
	public static final class Ca {
		public final KeyPair keys;
		public final X509Certificate cert;

		Ca(KeyPair keys, X509Certificate cert) {
			this.keys = keys;
			this.cert = cert;
		}
	}

	/** "RSA" (2048 bits) or "GOST" (GOST R 34.10-2001 CryptoPro-A curve). */
	public static KeyPair keyPair(String algorithm) throws Exception {
		if ("GOST".equals(algorithm)) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("ECGOST3410", BC);
			g.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
			return g.generateKeyPair();
		}
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	/** A self-signed root CA with a key of that algorithm ("RSA" or "GOST"). */
	public static Ca root(String dn, String algorithm) throws Exception {
		KeyPair keys = keyPair(algorithm);
		return new Ca(keys, new Issue(dn, keys.getPublic()).ca().sign(new Ca(keys, null)));
	}

	public static String pem(X509Certificate cert) throws Exception {
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
	}

	/** A certificate to be issued: subject, key and the extensions asked for. */
	public static final class Issue {
		private final String subject;
		private final PublicKey key;
		private int keyUsage;
		private boolean ca;
		private final List<KeyPurposeId> extKeyUsage = new ArrayList<>();
		private final List<PolicyInformation> policies = new ArrayList<>();
		private Date notBefore = new Date(System.currentTimeMillis() - DAY);
		private Date notAfter = new Date(System.currentTimeMillis() + 365 * DAY);
		private String signatureAlgorithm;
		private byte[] keyId;

		public Issue(String subject, PublicKey key) {
			this.subject = subject;
			this.key = key;
		}

		/** KeyUsage bits, such as {@code KeyUsage.digitalSignature | KeyUsage.nonRepudiation}. */
		public Issue keyUsage(int bits) {
			keyUsage = bits;
			return this;
		}

		public Issue ca() {
			ca = true;
			keyUsage |= KeyUsage.keyCertSign | KeyUsage.cRLSign;
			return this;
		}

		public Issue extKeyUsage(String... oids) {
			for (String oid : oids) {
				extKeyUsage.add(KeyPurposeId.getInstance(new ASN1ObjectIdentifier(oid)));
			}
			return this;
		}

		public Issue policies(String... oids) {
			for (String oid : oids) {
				policies.add(new PolicyInformation(new ASN1ObjectIdentifier(oid)));
			}
			return this;
		}

		/** Validity in days from now (negative: in the past). */
		public Issue validity(int fromDays, int toDays) {
			notBefore = new Date(System.currentTimeMillis() + fromDays * DAY);
			notAfter = new Date(System.currentTimeMillis() + toDays * DAY);
			return this;
		}

		/** The subject key identifier copied from the request, as a CA does; by default the key's hash. */
		public Issue keyId(byte[] keyId) {
			this.keyId = keyId;
			return this;
		}

		/** By default SHA256withRSA for an RSA issuer and GOST3411withECGOST3410 for a GOST one. */
		public Issue signatureAlgorithm(String name) {
			signatureAlgorithm = name;
			return this;
		}

		/** Signs with the issuer's key; an issuer without certificate makes it self-signed. */
		public X509Certificate sign(Ca issuer) throws Exception {
			JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
			X500Name subjectName = new X500Name(subject);
			X500Name issuerName = (issuer.cert == null) ? subjectName : X500Name.getInstance(issuer.cert.getSubjectX500Principal().getEncoded());
			X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(SERIAL.incrementAndGet()), notBefore,
					notAfter, subjectName, key);
			b.addExtension(Extension.subjectKeyIdentifier, false, (keyId != null) ? new SubjectKeyIdentifier(keyId) : utils.createSubjectKeyIdentifier(key));
			if (issuer.cert != null) {
				b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuer.keys.getPublic()));
			}
			if (ca) {
				b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			}
			if (keyUsage != 0) {
				b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
			}
			if (!extKeyUsage.isEmpty()) {
				b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(extKeyUsage.toArray(new KeyPurposeId[0])));
			}
			if (!policies.isEmpty()) {
				b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(policies.toArray(new PolicyInformation[0])));
			}
			String algorithm = (signatureAlgorithm != null) ? signatureAlgorithm
					: "RSA".equals(issuer.keys.getPrivate().getAlgorithm()) ? "SHA256withRSA" : "GOST3411withECGOST3410";
			return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder(algorithm).setProvider(BC)
					.build(issuer.keys.getPrivate())));
		}
	}
}
