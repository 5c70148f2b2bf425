/*
 * Builds a PKCS#10 certificate request from KALKAN ASN.1 objects using Bouncy Castle structures.
 * The subject name, public key and attributes are re-parsed into Bouncy Castle types. The encoded
 * request info is signed through the KALKAN provider, and the request is returned as Base64 of its
 * DER.
 */
package kz.gov.quaberex.provider.utils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import kz.gov.quaberex.kalkan.asn1.ASN1Set;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.util.encoders.Base64;

public class CSRUtil {

	/**
	 * Запрос на сертификат PKCS#10, подписанный алгоритмом signatureAlgorithmId провайдера KALKAN, в
	 * Base64 (DER). Идентификатор алгоритма RSA содержит параметр NULL.
	 */
	public static String genPKCS10CertificationRequest(String signatureAlgorithmId, X509Name subjectDN, PublicKey publicKey, ASN1Set attributes,
			PrivateKey privateKey) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, IOException {
		// The KALKAN name and attribute set are carried over by encoding and re-parsing, so both
		// must be valid ASN.1; the key's getEncoded must give a SubjectPublicKeyInfo encoding.
		CertificationRequestInfo info = new CertificationRequestInfo(X500Name.getInstance(subjectDN.toASN1Primitive()),
				SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()), org.bouncycastle.asn1.ASN1Set.getInstance(attributes.toASN1Primitive().getEncoded()));

		Signature signature = Signature.getInstance(signatureAlgorithmId, KalkanProvider.PROVIDER_NAME);
		signature.initSign(privateKey);
		// The signature covers exactly the DER of the info that is embedded in the request below.
		signature.update(info.getEncoded(ASN1Encoding.DER));

		// signatureAlgorithmId must be a dotted OID string, because the same value is parsed as an
		// OID here and passed to the provider as the algorithm name above.
		ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(signatureAlgorithmId);
		// OIDs under the PKCS#1 arc get an explicit NULL parameter; any other OID gets an
		// identifier with no parameters.
		AlgorithmIdentifier algorithm = oid.on(PKCSObjectIdentifiers.pkcs_1) ? new AlgorithmIdentifier(oid, DERNull.INSTANCE)
				: new AlgorithmIdentifier(oid);
		CertificationRequest request = new CertificationRequest(info, algorithm, new DERBitString(signature.sign()));
		return new String(Base64.encode(request.getEncoded(ASN1Encoding.DER)));
	}
}
