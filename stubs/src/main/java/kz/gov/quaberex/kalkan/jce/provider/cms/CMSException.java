/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.jce.provider.cms;

public class CMSException extends Exception {

	public CMSException(String message, Throwable cause) {
		super(message, cause);
	}
}
