/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.exception;

/** Error codes of tokens and key stores. */
public enum PCSCCode {
	WRONG_PIN, BLOCKED_PIN, INAPPROPRIATE_CERT,
	/** No card of the asked type in the reader. */
	TOKEN_NOT_FOUND
}
