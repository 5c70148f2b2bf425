/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.tsp;

import java.math.BigInteger;

public class TimeStampRequestGenerator {

	public void setCertReq(boolean certReq) {
		throw new UnsupportedOperationException("Time stamps: issue 7");
	}

	public void setReqPolicy(String policy) {
		throw new UnsupportedOperationException("Time stamps: issue 7");
	}

	public TimeStampRequest generate(String digestAlgorithm, byte[] digest, BigInteger nonce) {
		throw new UnsupportedOperationException("Time stamps: issue 7");
	}
}
