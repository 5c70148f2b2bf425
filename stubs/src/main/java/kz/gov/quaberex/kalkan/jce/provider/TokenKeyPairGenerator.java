/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import kz.gov.quaberex.kalkan.pcsc.generators.AKAlgorithmParameterSpec;

/**
 * Key pairs by the wrapped generator; initialized with an AKAlgorithmParameterSpec, the private key
 * is made on the card opened by the last token key store load, under the spec's alias.
 */
public class TokenKeyPairGenerator extends KeyPairGeneratorSpi {

	private final KeyPairGenerator generator;
	private final boolean sized;
	private AKAlgorithmParameterSpec spec;

	TokenKeyPairGenerator(KeyPairGenerator generator, boolean sized) {
		this.generator = generator;
		this.sized = sized;
	}

	public static class Rsa extends TokenKeyPairGenerator {
		public Rsa() {
			super(new org.bouncycastle.jcajce.provider.asymmetric.rsa.KeyPairGeneratorSpi(), true);
		}
	}

	public static class Gost extends TokenKeyPairGenerator {
		public Gost() {
			super(new GostKeyPairGenerator(), false);
		}
	}

	@Override
	public void initialize(int keysize, SecureRandom random) {
		generator.initialize(keysize, random);
	}

	/** On a card an RSA key takes the spec's key length, a GOST key the default curve. */
	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		spec = (params instanceof AKAlgorithmParameterSpec) ? (AKAlgorithmParameterSpec) params : null;
		if (spec == null) {
			generator.initialize(params, random);
		} else if (sized) {
			generator.initialize(spec.getKeyLength(), random);
		} else {
			generator.initialize((AlgorithmParameterSpec) null, random);
		}
	}

	@Override
	public KeyPair generateKeyPair() {
		KeyPair pair = generator.generateKeyPair();
		if (spec != null) {
			try {
				TokenKeyStoreSpi.putKey(spec, pair.getPrivate());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return pair;
	}
}
