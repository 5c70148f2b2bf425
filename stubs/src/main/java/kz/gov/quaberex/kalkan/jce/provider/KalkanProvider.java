/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.nist.NISTObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.X509ObjectIdentifiers;
import standin.CardReaders;

/**
 * The JCE provider "KALKAN": its digests, signatures and key pair generators hand on to Bouncy
 * Castle's implementations, under the object identifiers the project names.
 */
public class KalkanProvider extends Provider {

	public static final String PROVIDER_NAME = "KALKAN";

	static final Provider BC = new BouncyCastleProvider();

	public KalkanProvider() {
		super(PROVIDER_NAME, "1.0", "KALKAN stand-in over Bouncy Castle");
		handOn("MessageDigest", "SHA-1", X509ObjectIdentifiers.id_SHA1.getId(), "SHA1");
		handOn("MessageDigest", "SHA-256", NISTObjectIdentifiers.id_sha256.getId(), "SHA256");
		handOn("MessageDigest", "GOST3411", CryptoProObjectIdentifiers.gostR3411_GT.getId(),
				KNCAObjectIdentifiers.gost34311_95.getId());
		handOn("Signature", "SHA1WITHRSA", PKCSObjectIdentifiers.sha1WithRSAEncryption.getId());
		handOn("Signature", "SHA256WITHRSA", PKCSObjectIdentifiers.sha256WithRSAEncryption.getId());
		handOn("Signature", "GOST3411WITHECGOST3410", CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId(),
				KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId());
		handOn("KeyPairGenerator", "RSA", PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(),
				PKCSObjectIdentifiers.sha256WithRSAEncryption.getId());
		handOn("KeyPairGenerator", "ECGOST3410", CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId(),
				KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId());
		put("KeyStore.PKCS12", FileKeyStoreSpi.class.getName());
		put("KeyStore.JKS", FileKeyStoreSpi.Jks.class.getName());
		put("TerminalFactory." + CardReaders.TYPE, CardReaders.class.getName());
		if (System.getProperty(CardReaders.DIR_PROPERTY) != null) {
			System.getProperties().putIfAbsent("javax.smartcardio.TerminalFactory.DefaultType", CardReaders.TYPE);
		}
		put("KeyPairGenerator.RSA", TokenKeyPairGenerator.Rsa.class.getName());
		put("KeyPairGenerator.ECGOST3410", TokenKeyPairGenerator.Gost.class.getName());
		for (Storage storage : Storage.values()) {
			if (storage.isToken()) {
				putService(new Service(this, "KeyStore", storage.getName(), TokenKeyStoreSpi.class.getName(), null, null) {
					@Override
					public Object newInstance(Object constructorParameter) {
						return new TokenKeyStoreSpi(getAlgorithm());
					}
				});
			}
		}
	}

	/** Registers Bouncy Castle's implementation of the algorithm under its name and the aliases. */
	private void handOn(String type, String algorithm, String... aliases) {
		put(type + "." + algorithm, BC.getService(type, algorithm).getClassName());
		for (String alias : aliases) {
			put("Alg.Alias." + type + "." + alias, algorithm);
		}
	}
}
