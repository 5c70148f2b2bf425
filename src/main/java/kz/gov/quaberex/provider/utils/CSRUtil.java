package kz.gov.quaberex.provider.utils;

import java.security.PrivateKey;
import java.security.PublicKey;

import kz.gov.quaberex.kalkan.asn1.ASN1Set;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;

public class CSRUtil {

	public static String genPKCS10CertificationRequest(String signatureAlgorithmId, X509Name subjectDN, PublicKey publicKey, ASN1Set attributes,
			PrivateKey privateKey) {
		throw new UnsupportedOperationException("File key stores: issue 3");
	}
}
