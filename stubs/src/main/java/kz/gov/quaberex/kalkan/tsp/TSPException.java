/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.tsp;

public class TSPException extends Exception {

	public TSPException(String message) {
		super(message);
	}

	public TSPException(String message, Throwable cause) {
		super(message, cause);
	}
}
