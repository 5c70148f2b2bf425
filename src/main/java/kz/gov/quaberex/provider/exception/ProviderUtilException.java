/*
 * Carries a library error code and the number of password attempts left. Every shorter constructor
 * passes -1 (unknown) for that number to the four-argument one. Those without a message use the
 * code's constant name as the message.
 */
package kz.gov.quaberex.provider.exception;

/**
 * Ошибка библиотеки: код, число оставшихся попыток ввода пароля (-1, если неизвестно), сообщение и
 * причина.
 */
public class ProviderUtilException extends Exception {

	private final ProviderUtilExceptionCode code;
	private final int tryCount;

	public ProviderUtilException(ProviderUtilExceptionCode code) {
		this(code, -1, code.name(), null);
	}

	public ProviderUtilException(ProviderUtilExceptionCode code, String message) {
		this(code, -1, message, null);
	}

	public ProviderUtilException(ProviderUtilExceptionCode code, Throwable cause) {
		this(code, -1, code.name(), cause);
	}

	public ProviderUtilException(ProviderUtilExceptionCode code, String message, Throwable cause) {
		this(code, -1, message, cause);
	}

	public ProviderUtilException(ProviderUtilExceptionCode code, int tryCount, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
		this.tryCount = tryCount;
	}

	public ProviderUtilExceptionCode getCode() {
		return code;
	}

	public int getTryCount() {
		return tryCount;
	}
}
