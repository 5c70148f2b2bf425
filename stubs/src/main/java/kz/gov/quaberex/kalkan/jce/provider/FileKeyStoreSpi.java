/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.bouncycastle.util.io.Streams;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;

/**
 * Key store types "PKCS12" and "JKS": entries kept in memory, read from and written to a PKCS#12
 * file with every key under the one password. A key may wait for its certificate; a certificate
 * joins the key whose public key is its own, and one that fits no key is refused. Key stores that
 * keep their entries elsewhere extend this class and override engineLoad and engineStore.
 */
public class FileKeyStoreSpi extends KeyStoreSpi {

	private static final byte[] CHALLENGE = "public key check".getBytes(StandardCharsets.US_ASCII);

	protected static final class Entry {
		String alias;
		Key key;
		Certificate cert;
		final Date date = new Date();
	}

	protected final Map<String, Entry> entries = new LinkedHashMap<>();

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException {
		entries.clear();
		if (stream != null) {
			readPkcs12(stream, password);
		}
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException {
		writePkcs12(stream, password);
	}

	/** Type "JKS": also reads the JDK's own JKS files (keytool's), handing on to its key store; writes PKCS#12. */
	public static class Jks extends FileKeyStoreSpi {

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException {
			byte[] data = (stream == null) ? null : Streams.readAll(stream);
			if (data == null || data.length < 4 || ByteBuffer.wrap(data).getInt() != 0xFEEDFEED) {
				super.engineLoad((data == null) ? null : new ByteArrayInputStream(data), password);
				return;
			}
			entries.clear();
			try {
				KeyStore jks = KeyStore.getInstance("JKS", "SUN");
				jks.load(new ByteArrayInputStream(data), password);
				for (String alias : Collections.list(jks.aliases())) {
					Entry e = new Entry();
					e.key = jks.isKeyEntry(alias) ? jks.getKey(alias, password) : null;
					e.cert = jks.getCertificate(alias);
					entries.put(alias, e);
				}
			} catch (GeneralSecurityException e) {
				throw new IOException("Cannot read the JKS key store: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * The password is ignored and the key is returned as held, so a wrong password never fails
	 * here, unlike the KeyStoreSpi contract, where a key that cannot be recovered, for example
	 * under a wrong password, gives UnrecoverableKeyException.
	 */
	@Override
	public Key engineGetKey(String alias, char[] password) {
		Entry e = entries.get(alias);
		return (e == null) ? null : e.key;
	}

	/**
	 * Only the entry's own certificate is returned, as a chain of one, and null for an entry
	 * without a key, unlike the KeyStoreSpi contract, which returns the whole chain from the
	 * user's certificate up to the root.
	 */
	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		Entry e = entries.get(alias);
		return (e == null || e.key == null || e.cert == null) ? null : new Certificate[] { e.cert };
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		Entry e = entries.get(alias);
		return (e == null) ? null : e.cert;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		Entry e = entries.get(alias);
		return (e == null) ? null : e.date;
	}

	/** A chain { null } keeps the key without a certificate. */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
		// The password argument is ignored, unlike the KeyStoreSpi contract, where it protects the
		// key. Every key is written later under the one password given to store.
		Entry e = new Entry();
		e.key = key;
		e.cert = (chain == null || chain.length == 0) ? null : chain[0];
		entries.put(alias, e);
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Protected keys are not supported");
	}

	/** Joins the key under the alias when it fits, or with no key there the key that fits. */
	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		// Unlike the KeyStoreSpi contract, this never makes a trusted certificate entry under the
		// alias. The certificate only joins a key entry, possibly under another alias, and a
		// certificate that no key fits gives KeyStoreException instead of being kept.
		Entry e = entries.get(alias);
		if (e == null || e.key == null) {
			e = entries.values().stream().filter(k -> k.key != null && fits(k.key, cert.getPublicKey())).findFirst().orElse(null);
		} else if (!fits(e.key, cert.getPublicKey())) {
			e = null;
		}
		if (e == null) {
			throw new KeyStoreException("No key in the store fits the certificate set under " + alias,
					new KalkanException(PCSCCode.INAPPROPRIATE_CERT, "Inappropriate certificate"));
		}
		e.cert = cert;
	}

	@Override
	public void engineDeleteEntry(String alias) {
		entries.remove(alias);
	}

	@Override
	public Enumeration<String> engineAliases() {
		return Collections.enumeration(new ArrayList<>(entries.keySet()));
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return entries.containsKey(alias);
	}

	@Override
	public int engineSize() {
		return entries.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		Entry e = entries.get(alias);
		return (e != null) && (e.key != null);
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		Entry e = entries.get(alias);
		return (e != null) && (e.key == null);
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		for (Map.Entry<String, Entry> e : entries.entrySet()) {
			if (cert.equals(e.getValue().cert)) {
				return e.getKey();
			}
		}
		return null;
	}

	/** The key signs and the public key verifies. */
	private static boolean fits(Key key, PublicKey publicKey) {
		try {
			Signature s = Signature.getInstance("RSA".equals(key.getAlgorithm()) ? "SHA256WITHRSA" : "GOST3411WITHECGOST3410", KalkanProvider.BC);
			s.initSign((PrivateKey) key);
			s.update(CHALLENGE);
			byte[] signature = s.sign();
			s.initVerify(BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(publicKey.getEncoded())));
			s.update(CHALLENGE);
			return s.verify(signature);
		} catch (Exception e) {
			return false;
		}
	}

	/** Adds the PKCS#12 file's entries; a wrong password gives an IOException that says so. */
	protected void readPkcs12(InputStream in, char[] password) throws IOException {
		try {
			PKCS12PfxPdu pfx = new PKCS12PfxPdu(Streams.readAll(in));
			if (pfx.hasMac() && !pfx.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password)) {
				throw new IOException("PKCS12 key store MAC invalid - wrong password or corrupted file.");
			}
			InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(KalkanProvider.BC).build(password);
			Map<String, Entry> byKeyId = new LinkedHashMap<>();
			for (ContentInfo info : pfx.getContentInfos()) {
				PKCS12SafeBagFactory factory = info.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
						? new PKCS12SafeBagFactory(info, decryptor) : new PKCS12SafeBagFactory(info);
				for (PKCS12SafeBag bag : factory.getSafeBags()) {
					String name = null;
					String keyId = String.valueOf(byKeyId.size() + 1);
					for (Attribute a : (bag.getAttributes() == null) ? new Attribute[0] : bag.getAttributes()) {
						Object value = a.getAttrValues().getObjectAt(0);
						if (a.getAttrType().equals(PKCS12SafeBag.friendlyNameAttribute)) {
							name = ((ASN1String) value).getString();
						} else if (a.getAttrType().equals(PKCS12SafeBag.localKeyIdAttribute)) {
							keyId = org.bouncycastle.util.encoders.Hex.toHexString(ASN1OctetString.getInstance(value).getOctets());
						}
					}
					Entry e = byKeyId.computeIfAbsent(keyId, k -> new Entry());
					e.alias = (name != null) ? name : (e.alias != null) ? e.alias : keyId;
					Object value = bag.getBagValue();
					if (value instanceof PKCS8EncryptedPrivateKeyInfo) {
						e.key = BouncyCastleProvider.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) value).decryptPrivateKeyInfo(decryptor));
					} else if (value instanceof PrivateKeyInfo) {
						e.key = BouncyCastleProvider.getPrivateKey((PrivateKeyInfo) value);
					} else if (value instanceof X509CertificateHolder) {
						e.cert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) value);
					}
				}
			}
			for (Entry e : byKeyId.values()) {
				entries.put(e.alias, e);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot read the PKCS#12 key store: " + e.getMessage(), e);
		}
	}

	/** Writes the entries as a PKCS#12 file: keys and certificates encrypted, MAC over all, one password. */
	protected void writePkcs12(OutputStream out, char[] password) throws IOException {
		try {
			PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
			List<PKCS12SafeBag> certs = new ArrayList<>();
			for (Map.Entry<String, Entry> me : entries.entrySet()) {
				Entry e = me.getValue();
				DEROctetString keyId = new DEROctetString(me.getKey().getBytes(StandardCharsets.UTF_8));
				if (e.key != null) {
					pfx.addData(named(new PKCS12SafeBagBuilder(PrivateKeyInfo.getInstance(e.key.getEncoded()), encryptor(password)), me.getKey(), keyId));
				}
				if (e.cert != null) {
					certs.add(named(new PKCS12SafeBagBuilder(new X509CertificateHolder(e.cert.getEncoded())), me.getKey(), (e.key != null) ? keyId : null));
				}
			}
			if (!certs.isEmpty()) {
				pfx.addEncryptedData(encryptor(password), certs.toArray(new PKCS12SafeBag[0]));
			}
			out.write(pfx.build(new BcPKCS12MacCalculatorBuilder(new SHA256Digest(), new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256,
					DERNull.INSTANCE)).setIterationCount(2048), password).getEncoded(ASN1Encoding.DER));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot write the PKCS#12 key store: " + e.getMessage(), e);
		}
	}

	private static PKCS12SafeBag named(PKCS12SafeBagBuilder builder, String alias, DEROctetString keyId) {
		builder.addBagAttribute(PKCS12SafeBag.friendlyNameAttribute, new DERBMPString(alias));
		if (keyId != null) {
			builder.addBagAttribute(PKCS12SafeBag.localKeyIdAttribute, keyId);
		}
		return builder.build();
	}

	/** PBES2 with PBKDF2-HMAC-SHA256 and AES-256-CBC, as OpenSSL 3 writes. */
	private static OutputEncryptor encryptor(char[] password) throws Exception {
		return new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider(KalkanProvider.BC)
				.setPRF(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE)).setIterationCount(2048).build(password);
	}
}
