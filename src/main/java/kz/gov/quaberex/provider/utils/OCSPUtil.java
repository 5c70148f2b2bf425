/*
 * Asks an OCSP responder for the revocation status of one certificate and checks the answer.
 * verify builds a request for the certificate's ID, optionally with a random nonce, and sends it
 * by POST or GET. It then requires a successful response that isSignedBy accepts, a matching nonce
 * and an entry for the same ID before mapping that entry's status. Bouncy Castle checked errors
 * are rethrown as the KALKAN OCSPException.
 */
package kz.gov.quaberex.provider.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import kz.gov.quaberex.kalkan.ocsp.CertificateStatus;
import kz.gov.quaberex.kalkan.ocsp.OCSPException;
import kz.gov.quaberex.kalkan.ocsp.RevokedStatus;
import kz.gov.quaberex.kalkan.ocsp.UnknownStatus;
import kz.gov.quaberex.kalkan.util.encoders.Base64;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;

/**
 * Проверка статуса сертификата по OCSP.
 */
public class OCSPUtil {

	/**
	 * Запрашивает статус сертификата cert, выданного caCert, у OCSP-сервера ocspUrl.
	 *
	 * @return null, если сертификат действителен, иначе RevokedStatus или UnknownStatus
	 * @throws ProviderUtilException ответ неуспешен или не подписан caCert (либо выданным им сертификатом
	 *             OCSP-сервера), в нём нет статуса сертификата, или nonce не совпал
	 */
	public static CertificateStatus verify(X509Certificate cert, X509Certificate caCert, URL ocspUrl, KalkanHashAlgorithm hashAlg,
			KNCAServiceRequestMethod method, boolean withoutNonce, Provider provider) throws IOException, OCSPException, NoSuchProviderException,
			ProviderUtilException {
		try {
			// The ID hashes the issuer's name and key with hashAlg plus the serial number; the
			// responder's entry must use the same hash, because the lookup below compares IDs by
			// equality.
			CertificateID certId = new CertificateID(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build()
					.get(new AlgorithmIdentifier(new ASN1ObjectIdentifier(hashAlg.getId()))), new JcaX509CertificateHolder(caCert),
					cert.getSerialNumber());
			OCSPReqBuilder reqBuilder = new OCSPReqBuilder().addRequest(certId);
			Extension nonce = null;
			if (!withoutNonce) {
				// A 16-byte random nonce ties the reply to this request; the extension is kept so
				// its value can be compared with the responder's copy.
				byte[] nonceBytes = new byte[16];
				new SecureRandom().nextBytes(nonceBytes);
				nonce = Extension.create(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonceBytes));
				reqBuilder.setRequestExtensions(new Extensions(nonce));
			}
			byte[] reqData = reqBuilder.build().getEncoded();

			HttpURLConnection con;
			if (method.equals(KNCAServiceRequestMethod.POST)) {
				con = (HttpURLConnection) ocspUrl.openConnection();
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/ocsp-request");
				try (OutputStream out = con.getOutputStream()) {
					out.write(reqData);
				}
			} else {
				String url = ocspUrl.toString();
				url += (url.endsWith("/") ? "" : "/") + URLEncoder.encode(new String(Base64.encode(reqData), "US-ASCII"), "UTF-8");
				con = (HttpURLConnection) new URL(url).openConnection();
			}
			OCSPResp resp;
			// For an HTTP error status, HttpURLConnection.getInputStream throws IOException, which
			// reaches the caller unwrapped.
			try (InputStream in = con.getInputStream()) {
				resp = new OCSPResp(in);
			}

			// A non-successful status has no signed body to check, so only its number is reported.
			if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
				throw new ProviderUtilException(ProviderUtilExceptionCode.OCSP_RESPONSE_NOT_VERIFIED, "Статус ответа OCSP: " + resp.getStatus());
			}
			BasicOCSPResp basicResp = (BasicOCSPResp) resp.getResponseObject();
			if (!isSignedBy(basicResp, caCert, provider)) {
				throw new ProviderUtilException(ProviderUtilExceptionCode.OCSP_RESPONSE_NOT_VERIFIED, "Подпись ответа OCSP не прошла проверку.");
			}
			// Compared only when a nonce was sent, and after the signature check, so the value
			// compared is one the verified signature covers; a reply without a nonce counts as a
			// mismatch.
			if (nonce != null) {
				Extension respNonce = basicResp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
				if (respNonce == null || !nonce.getExtnValue().equals(respNonce.getExtnValue())) {
					throw new ProviderUtilException(ProviderUtilExceptionCode.OCSP_NOT_EQUAL_NONCES);
				}
			}

			// Of several entries, the first whose ID equals the requested one decides the result.
			for (SingleResp singleResp : basicResp.getResponses()) {
				if (singleResp.getCertID().equals(certId)) {
					org.bouncycastle.cert.ocsp.CertificateStatus status = singleResp.getCertStatus();
					if (status instanceof org.bouncycastle.cert.ocsp.RevokedStatus) {
						org.bouncycastle.cert.ocsp.RevokedStatus revoked = (org.bouncycastle.cert.ocsp.RevokedStatus) status;
						return new RevokedStatus(new RevokedInfo(new ASN1GeneralizedTime(revoked.getRevocationTime()),
								revoked.hasRevocationReason() ? CRLReason.lookup(revoked.getRevocationReason()) : null));
					}
					// Bouncy Castle represents a good status as null, which maps to this method's
					// null for valid; any other non-revoked status becomes UnknownStatus.
					return (status == null) ? null : new UnknownStatus();
				}
			}
			throw new ProviderUtilException(ProviderUtilExceptionCode.OCSP_RESPONSE_NOT_VERIFIED, "В ответе OCSP нет статуса сертификата.");
		} catch (org.bouncycastle.cert.ocsp.OCSPException | OperatorCreationException | CertException | CertificateException e) {
			throw new OCSPException(e.getMessage(), e);
		}
	}

	/** Ответ подписан caCert или сертификатом из ответа, который выдан caCert. */
	private static boolean isSignedBy(BasicOCSPResp resp, X509Certificate caCert, Provider provider)
			throws OperatorCreationException, org.bouncycastle.cert.ocsp.OCSPException, CertException, CertificateException {
		// Accepts a direct signature by the CA key, or delegation: a certificate in the response
		// that the CA key verifies and whose own key verifies the response. A certificate failing
		// either test is skipped and the next one is tried.
		JcaContentVerifierProviderBuilder verifier = new JcaContentVerifierProviderBuilder().setProvider(provider);
		if (resp.isSignatureValid(verifier.build(caCert.getPublicKey()))) {
			return true;
		}
		for (X509CertificateHolder responderCert : resp.getCerts()) {
			if (responderCert.isSignatureValid(verifier.build(caCert.getPublicKey()))
					&& resp.isSignatureValid(verifier.build(new JcaX509CertificateConverter().getCertificate(responderCert)))) {
				return true;
			}
		}
		return false;
	}
}
