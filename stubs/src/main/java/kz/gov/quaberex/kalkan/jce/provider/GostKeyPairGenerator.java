/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

/**
 * GOST 34.10 key pairs by Bouncy Castle's generator: no parameters take the default curve, and the
 * KNCA curve names map onto Bouncy Castle's GOST R 34.10-2001 CryptoPro curves.
 */
public class GostKeyPairGenerator extends org.bouncycastle.jcajce.provider.asymmetric.ecgost.KeyPairGeneratorSpi {

	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		if (params == null) {
			params = new ECGenParameterSpec("GostR3410-2001-CryptoPro-A");
		} else if (params instanceof ECGenParameterSpec) {
			params = new ECGenParameterSpec(((ECGenParameterSpec) params).getName().replace("Gost34310-2004-PKIGOVKZ-", "GostR3410-2001-CryptoPro-"));
		}
		super.initialize(params, random);
	}
}
