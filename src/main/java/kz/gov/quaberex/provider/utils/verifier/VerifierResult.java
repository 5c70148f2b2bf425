package kz.gov.quaberex.provider.utils.verifier;

/**
 * Результат одной проверки сертификата: тип проверки и код результата.
 */
public class VerifierResult {

  private final VerifierType type;
  private final VerifierResultCode code;

  public VerifierResult(VerifierType type, VerifierResultCode code) {
    this.type = type;
    this.code = code;
  }

  public VerifierResultCode getCode() {
    return code;
  }

  @Override
  public String toString() {
    return type + ": " + code;
  }
}
