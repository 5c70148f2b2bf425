/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.tsp;

import java.io.IOException;
import java.io.InputStream;

public class TimeStampResponse {

	private final org.bouncycastle.tsp.TimeStampResponse bc;

	public TimeStampResponse(InputStream in) throws TSPException, IOException {
		try {
			bc = new org.bouncycastle.tsp.TimeStampResponse(in);
		} catch (org.bouncycastle.tsp.TSPException e) {
			throw new TSPException(e.getMessage(), e);
		}
	}

	/** Checks that the response is granted and its token answers the request (imprint, nonce, policy, certificate). */
	public void validate(TimeStampRequest request) throws TSPException {
		try {
			bc.validate(request.bc);
		} catch (org.bouncycastle.tsp.TSPException e) {
			throw new TSPException(e.getMessage(), e);
		}
	}

	public TimeStampToken getTimeStampToken() {
		org.bouncycastle.tsp.TimeStampToken token = bc.getTimeStampToken();
		return token == null ? null : new TimeStampToken(token);
	}

	public String getStatusString() {
		return bc.getStatusString();
	}

	public Object getFailInfo() {
		return bc.getFailInfo();
	}
}
