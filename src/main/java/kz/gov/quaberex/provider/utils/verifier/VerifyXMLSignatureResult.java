/*
 * Mutable holder for the outcome of one signature: validity, signed element id, signed data text
 * and the certificate check result.
 */
package kz.gov.quaberex.provider.utils.verifier;

/**
 * Результат проверки одной XML-подписи.
 */
public class VerifyXMLSignatureResult {

	/**
	 * false until set, so a result that was never filled in reads as invalid.
	 */
	private boolean valid;
	private String id;
	private String xmlDataAsString;
	/**
	 * null until setVerifyX509CertifcateResult is called.
	 */
	private VerifyX509CertifcateResult verifyX509CertifcateResult;

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/** Идентификатор подписанного элемента; null для подписи всего документа. */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** Подписанные данные без подписи. */
	public String getXmlDataAsString() {
		return xmlDataAsString;
	}

	public void setXmlDataAsString(String xmlDataAsString) {
		this.xmlDataAsString = xmlDataAsString;
	}

	public VerifyX509CertifcateResult getVerifyX509CertifcateResult() {
		return verifyX509CertifcateResult;
	}

	public void setVerifyX509CertifcateResult(VerifyX509CertifcateResult verifyX509CertifcateResult) {
		this.verifyX509CertifcateResult = verifyX509CertifcateResult;
	}
}
