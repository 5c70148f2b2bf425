/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.pcsc.generators;

import java.security.spec.AlgorithmParameterSpec;

public class AKAlgorithmParameterSpec implements AlgorithmParameterSpec {

	public AKAlgorithmParameterSpec(String readerName, String alias) {
		throw new UnsupportedOperationException("Tokens and ID cards: issue 5");
	}

	public void setKeyLength(int keyLength) {
		throw new UnsupportedOperationException("Tokens and ID cards: issue 5");
	}
}
