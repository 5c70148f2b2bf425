/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.tsp;

import java.io.IOException;

public class TimeStampRequest {

	final org.bouncycastle.tsp.TimeStampRequest bc;

	TimeStampRequest(org.bouncycastle.tsp.TimeStampRequest bc) {
		this.bc = bc;
	}

	public byte[] getEncoded() throws IOException {
		return bc.getEncoded();
	}
}
