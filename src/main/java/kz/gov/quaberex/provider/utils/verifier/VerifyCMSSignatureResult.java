/*
 * Holds the outcome of a CMS signature check along with its certificate check result; the
 * constructor combines the two validity flags, but the setters later overwrite either value
 * without combining them again.
 */
package kz.gov.quaberex.provider.utils.verifier;

public class VerifyCMSSignatureResult {
	
	private boolean valid = true;
	private VerifyX509CertifcateResult verifyX509CertifcateResult;
	
	public VerifyCMSSignatureResult(VerifyX509CertifcateResult verifyX509CertifcateResult, boolean valid) {
		this.verifyX509CertifcateResult = verifyX509CertifcateResult;
		// A null certificate result leaves the passed flag as it is; otherwise both must be true,
		// so valid=true with an invalid certificate gives false.
		this.valid=verifyX509CertifcateResult!=null ? valid && verifyX509CertifcateResult.isValid() : valid;
	}
	
	public boolean isValid() {
		return valid;
	}
	public void setValid(boolean valid) {
		this.valid = valid;
	}	

	public VerifyX509CertifcateResult getVerifyX509CertifcateResult() {
		return verifyX509CertifcateResult;
	}
	public void setVerifyX509CertifcateResult(VerifyX509CertifcateResult verifyX509CertifcateResult) {
		this.verifyX509CertifcateResult = verifyX509CertifcateResult;
	}	
	
}
