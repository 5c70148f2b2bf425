/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.ocsp;

public class OCSPException extends Exception {

	public OCSPException(String message) {
		super(message);
	}

	public OCSPException(String message, Throwable cause) {
		super(message, cause);
	}
}
