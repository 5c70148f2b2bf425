/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.pcsc.generators;

import java.security.spec.AlgorithmParameterSpec;

/** Key generation on the card in the reader, under the alias. */
public class AKAlgorithmParameterSpec implements AlgorithmParameterSpec {

	private final String readerName;
	private final String alias;
	private int keyLength;

	public AKAlgorithmParameterSpec(String readerName, String alias) {
		this.readerName = readerName;
		this.alias = alias;
	}

	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	public String getReaderName() {
		return readerName;
	}

	public String getAlias() {
		return alias;
	}

	public int getKeyLength() {
		return keyLength;
	}
}
