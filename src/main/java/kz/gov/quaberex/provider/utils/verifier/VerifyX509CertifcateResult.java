/*
 * Gathers what is learned while checking one X.509 certificate: the certificate itself, its parsed
 * subject fields and key identifiers, and the list of individual check results. Callers fill it
 * through setters and addVerifierResult, which also keeps the overall valid flag in step with
 * those results. The map of subject RDN values, keyed by OID string, feeds getBin, getIin and
 * getEmail. The tab field is shared indentation state that toString reads and that toString(int)
 * widens for one call and then resets.
 */
package kz.gov.quaberex.provider.utils.verifier;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.reference.KNCACertificateType;

public class VerifyX509CertifcateResult {
	/**
	 * Starts true and, after construction, is changed only by addVerifierResult, since there is no
	 * setter.
	 */
	private boolean valid = true;
	/**
	 * Stays null until the first addVerifierResult call, so getListVerifierResult can return null.
	 */
	private List<VerifierResult> listVerifierResult;
	private String currentVerificationType;
	private X509Certificate x509Certificate;
	private String serialNumber;
	private Map<String, String[]> mapRdnOidValue;
	private String subjectDN;
	private Set<KNCACertificateType> setKNCACertificateType;
	private List<String> listExtKeyUsageOid;
	private String subjectKeyIdentifier;
	private String authorityKeyIdentifier;
	private boolean personCert;
	/**
	 * Indent prefix for each field line in toString; the header and closing brace use it with one
	 * tab removed.
	 */
	private String tab="\t";

	public List<VerifierResult> getListVerifierResult() {
		return listVerifierResult;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * A result whose code is neither SUCCESS nor NOT_VERIFIED makes valid false for good; a later
	 * SUCCESS does not set it back. NOT_VERIFIED results are stored but leave valid unchanged.
	 */
	public void addVerifierResult(VerifierResult verifierResult) {
		if (listVerifierResult == null) {
			listVerifierResult = new ArrayList<VerifierResult>();
		}
		listVerifierResult.add(verifierResult);

		// verifierResult and its code must be non-null, or this throws NullPointerException.
		if (!verifierResult.getCode().equals(VerifierResultCode.NOT_VERIFIED)) {
			valid = valid && verifierResult.getCode().equals(VerifierResultCode.SUCCESS);
		}

	}

	public String getAuthorityKeyIdentifier() {
		return authorityKeyIdentifier;
	}

	public void setAuthorityKeyIdentifier(String authorityKeyIdentifier) {
		this.authorityKeyIdentifier = authorityKeyIdentifier;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSubjectDN() {
		return subjectDN;
	}

	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	public List<String> getListExtKeyUsageOid() {
		return listExtKeyUsageOid;
	}

	public void setListExtKeyUsageOid(List<String> listExtKeyUsageOid) {
		this.listExtKeyUsageOid = listExtKeyUsageOid;
	}

	public Map<String, String[]> getMapRdnOidValue() {
		return mapRdnOidValue;
	}

	public void setMapRdnOidValue(Map<String, String[]> mapRdnOidValue) {
		this.mapRdnOidValue = mapRdnOidValue;
	}

	public String getCurrentVerificationType() {
		return currentVerificationType;
	}

	public void setCurrentVerificationType(String currentVerificationType) {
		this.currentVerificationType = currentVerificationType;
	}

	public X509Certificate getX509Certificate() {
		return x509Certificate;
	}

	public void setX509Certificate(X509Certificate x509Certificate) {
		this.x509Certificate = x509Certificate;
	}

	public Set<KNCACertificateType> getSetKNCACertificateType() {
		return setKNCACertificateType;
	}

	public void setSetKNCACertificateType(Set<KNCACertificateType> setKNCACertificateType) {
		this.setKNCACertificateType = setKNCACertificateType;
	}

	public boolean isPersonCert() {
		return personCert;
	}

	public void setPersonCert(boolean personCert) {
		this.personCert = personCert;
	}

	public String getSubjectKeyIdentifier() {
		return subjectKeyIdentifier;
	}

	public void setSubjectKeyIdentifier(String subjectKeyIdentifier) {
		this.subjectKeyIdentifier = subjectKeyIdentifier;
	}
	
	public String getBin(){
		if( getMapRdnOidValue()==null ) 
			return null;
		// Looks at the organisational unit values, keyed by the OU object identifier string; a
		// missing entry gives null.
		String[] valuesArray=getMapRdnOidValue().get(X509Name.OU.getId());
		if( valuesArray!=null ){
			
			for(String value:valuesArray){
				// Takes the first value that contains BIN or bin anywhere and is exactly 15
				// characters long, then drops its first three characters, so BIN123456789012 gives
				// 123456789012.
				if( (value.contains("BIN") || value.contains("bin"))&& value.length()==15 ){
					return value.substring(3);
				}
			}
			
		}else{
			return null;
		}
		
		// Reached when OU values exist but none of them matches.
		return null;
	}
	
	public String getIin(){
		if( getMapRdnOidValue()==null ) 
			return null;
		String[] valuesArray=getMapRdnOidValue().get(X509Name.SERIALNUMBER.getId());
		// Uses only the first SERIALNUMBER value and drops its first three characters, so
		// IIN123456789012 gives 123456789012; a value shorter than three characters throws
		// StringIndexOutOfBoundsException.
		if( valuesArray!=null && valuesArray.length>0){
			return valuesArray[0].substring(3);
		}else{
			return null;
		}
		
		
	}

	public String getEmail(){
		if( getMapRdnOidValue()==null ) 
			return null;
		String[] valuesArray=getMapRdnOidValue().get(X509Name.E.getId());
		// Returns the first E value unchanged and ignores any further values.
		if( valuesArray!=null && valuesArray.length>0){
			return valuesArray[0];
		}else{
			return null;
		}
		
		
	}
	
	@Override
	public String toString() {
		// Null or empty fields are skipped, while personCert and valid are always printed;
		// x509Certificate and mapRdnOidValue are never printed.
		StringBuilder sb= new StringBuilder();
		final String NEW_LINE = System.getProperty("line.separator");
		// With the default single tab, the header has no indent and each field line has one tab.
		sb.append(tab.replaceFirst("\t", "")).append(this.getClass().getName() ).append(" Object {").append(NEW_LINE);
		if( serialNumber!=null && !serialNumber.isEmpty())
			sb.append(tab).append("serialNumber: ").append(serialNumber).append(NEW_LINE);
		if( subjectKeyIdentifier!=null && !subjectKeyIdentifier.isEmpty())
			sb.append(tab).append("subjectKeyIdentifier: ").append(subjectKeyIdentifier).append(NEW_LINE);
		if( authorityKeyIdentifier!=null && !authorityKeyIdentifier.isEmpty())
			sb.append(tab).append("authorityKeyIdentifier: ").append(authorityKeyIdentifier).append(NEW_LINE);		
		if( subjectDN!=null && !subjectDN.isEmpty())
			sb.append(tab).append("subjectDN: ").append(subjectDN).append(NEW_LINE);
		if( setKNCACertificateType!=null && !setKNCACertificateType.isEmpty())
			sb.append(tab).append("setKNCACertificateType: ").append(setKNCACertificateType.toString()).append(NEW_LINE);
		if( listExtKeyUsageOid!=null && !listExtKeyUsageOid.isEmpty())
			sb.append(tab).append("listExtKeyUsageOid: ").append(listExtKeyUsageOid.toString()).append(NEW_LINE);
		sb.append(tab).append("personCert: ").append(personCert).append(NEW_LINE);
		if( currentVerificationType!=null && !currentVerificationType.isEmpty())
			sb.append(tab).append("currentVerificationType: ").append(currentVerificationType).append(NEW_LINE);
		if( listVerifierResult!=null && !listVerifierResult.isEmpty())	
			sb.append(tab).append("listVerifierResult: ").append(listVerifierResult.toString()).append(NEW_LINE);
		
		sb.append(tab).append("valid x509certificate: ").append(valid).append(NEW_LINE);
		
		sb.append(tab.replaceFirst("\t", "")).append("}");
		return sb.toString();
	}

	public String toString(int tabs) {
		if (tabs>0) {
			for (int i = 0; i < tabs; i++) {
				// Doubles the prefix on each pass, so tabs=2 turns one tab into four for the
				// fields and three for the header; zero or a negative number keeps one tab.
				tab = (tab + tab);
			}
			
		}
		String s = toString();
		// Restores the default so that later plain toString calls indent by one tab.
		tab="\t";

		return s;
	}

	
	
}
