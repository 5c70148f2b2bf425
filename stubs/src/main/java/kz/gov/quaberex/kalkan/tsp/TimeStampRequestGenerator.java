/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.tsp;

import java.math.BigInteger;

public class TimeStampRequestGenerator {

	private final org.bouncycastle.tsp.TimeStampRequestGenerator bc = new org.bouncycastle.tsp.TimeStampRequestGenerator();

	public void setCertReq(boolean certReq) {
		bc.setCertReq(certReq);
	}

	public void setReqPolicy(String policy) {
		bc.setReqPolicy(policy);
	}

	public TimeStampRequest generate(String digestAlgorithm, byte[] digest, BigInteger nonce) {
		return new TimeStampRequest(bc.generate(digestAlgorithm, digest, nonce));
	}
}
