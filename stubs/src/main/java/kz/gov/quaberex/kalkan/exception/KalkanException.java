/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.exception;

import java.util.HashMap;
import java.util.Map;

/** An error with its code and named values such as "RetryCount" and "SW". */
public class KalkanException extends Exception {

	private final PCSCCode errorCode;
	private final Map<String, Object> values = new HashMap<>();

	public KalkanException(PCSCCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public PCSCCode getErrorCode() {
		return errorCode;
	}

	public Object get(String name) {
		return values.get(name);
	}

	public KalkanException put(String name, Object value) {
		values.put(name, value);
		return this;
	}
}
