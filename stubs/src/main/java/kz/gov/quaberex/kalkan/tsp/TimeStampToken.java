/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.tsp;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Date;

import kz.gov.quaberex.kalkan.jce.provider.cms.CMSException;

public class TimeStampToken {

	public X509CertSelector getSID() {
		throw new UnsupportedOperationException("Time stamps: issue 7");
	}

	public CertStore getCertificatesAndCRLs(String type, String provider) throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
		throw new UnsupportedOperationException("Time stamps: issue 7");
	}

	public void validate(X509Certificate cert, String provider) throws TSPException, CertificateExpiredException, CertificateNotYetValidException, NoSuchProviderException {
		throw new UnsupportedOperationException("Time stamps: issue 7");
	}

	public TimeStampInfo getTimeStampInfo() {
		throw new UnsupportedOperationException("Time stamps: issue 7");
	}

	public static class TimeStampInfo {

		public Date getGenTime() {
			throw new UnsupportedOperationException("Time stamps: issue 7");
		}
	}
}
