/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.tsp;

import java.io.IOException;

public class TimeStampRequest {

	public byte[] getEncoded() throws IOException {
		throw new UnsupportedOperationException("Time stamps: issue 7");
	}
}
