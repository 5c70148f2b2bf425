package kz.gov.quaberex.provider.utils;

import java.io.IOException;
import java.net.URL;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.X509Certificate;

import kz.gov.quaberex.kalkan.ocsp.CertificateStatus;
import kz.gov.quaberex.kalkan.ocsp.OCSPException;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;

public class OCSPUtil {

	public static CertificateStatus verify(X509Certificate cert, X509Certificate caCert, URL ocspUrl, KalkanHashAlgorithm hashAlg,
			KNCAServiceRequestMethod method, boolean withoutNonce, Provider provider) throws IOException, OCSPException, NoSuchProviderException,
			ProviderUtilException {
		throw new UnsupportedOperationException("OCSP: issue 6");
	}
}
