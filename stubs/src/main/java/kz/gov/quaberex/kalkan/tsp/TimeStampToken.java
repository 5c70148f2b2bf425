/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.tsp;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TimeStampTokenInfo;

import kz.gov.quaberex.kalkan.jce.provider.cms.CMSException;

public class TimeStampToken {

	private final org.bouncycastle.tsp.TimeStampToken bc;

	TimeStampToken(org.bouncycastle.tsp.TimeStampToken bc) {
		this.bc = bc;
	}

	/** Selects the TSA's certificate: the token signer's issuer and serial number. */
	public X509CertSelector getSID() {
		return new JcaX509CertSelectorConverter().getCertSelector(bc.getSID());
	}

	/** The certificates and CRLs carried in the token; the store only holds them, the JDK's CertStore of that type does. */
	public CertStore getCertificatesAndCRLs(String type, String provider) throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
		try {
			return new JcaCertStoreBuilder().setType(type).addCertificates(bc.getCertificates()).addCRLs(bc.getCRLs()).build();
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new CMSException(e.getMessage(), e);
		}
	}

	/** Checks the token's signature with the certificate, the certificate's validity at the stamp's time and its timeStamping usage. */
	public void validate(X509Certificate cert, String provider) throws TSPException, CertificateExpiredException, CertificateNotYetValidException, NoSuchProviderException {
		try {
			bc.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(cert));
		} catch (OperatorCreationException | org.bouncycastle.tsp.TSPException e) {
			throw new TSPException(e.getMessage(), e);
		}
	}

	public TimeStampTokenInfo getTimeStampInfo() {
		return bc.getTimeStampInfo();
	}
}
