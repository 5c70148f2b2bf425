/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.tsp;

import java.io.IOException;
import java.io.InputStream;

public class TimeStampResponse {

	public TimeStampResponse(InputStream in) throws TSPException, IOException {
		throw new UnsupportedOperationException("Time stamps: issue 7");
	}

	public void validate(TimeStampRequest request) throws TSPException {
		throw new UnsupportedOperationException("Time stamps: issue 7");
	}

	public TimeStampToken getTimeStampToken() {
		throw new UnsupportedOperationException("Time stamps: issue 7");
	}

	public String getStatusString() {
		throw new UnsupportedOperationException("Time stamps: issue 7");
	}

	public Object getFailInfo() {
		throw new UnsupportedOperationException("Time stamps: issue 7");
	}
}
