/*
 * Checks an X.509 certificate against a configurable set of rules and collects one VerifierResult
 * per check. verifyX509Certificate fills a VerifyX509CertifcateResult with fields read from the
 * certificate. It then calls the public static checks in a fixed order, each gated by a
 * VerifierFlags entry and by the result still being valid. The checks keep no shared state. The
 * chain walk and the OCSP lookup are linked through the hex authority key identifier, which
 * indexes the caller's map of CA certificates. Most failures come back as result codes rather than
 * exceptions.
 */
package kz.gov.quaberex.provider.utils.verifier;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;

import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.ocsp.CertificateStatus;
import kz.gov.quaberex.kalkan.ocsp.OCSPException;
import kz.gov.quaberex.kalkan.ocsp.RevokedStatus;
import kz.gov.quaberex.kalkan.ocsp.UnknownStatus;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.OCSPUtil;
import kz.gov.quaberex.provider.utils.X509Util;
import kz.gov.quaberex.reference.KNCACertificateType;
import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;

/**
 * Класс проверки сертификатов
 */
public class Verifier {

  /**
   * Fills the result from the certificate, then runs the checks enabled in verifierFlags. They run
   * in the fixed order below, not in the list's order. Each check runs only while result.isValid()
   * holds, so later checks are skipped once it is false. mapCaCert must be keyed by the hex
   * authority key identifier string.
   */
  public static VerifyX509CertifcateResult verifyX509Certificate(X509Certificate x509Certificate, Map<String, X509Certificate> mapCaCert, Provider provider, URL ocspUrl, VerifierFlags verifierFlags) throws CertificateParsingException, CertificateException, IOException, NoSuchAlgorithmException, NoSuchProviderException, OCSPException, ProviderUtilException {
    // результат проверки
    VerifyX509CertifcateResult result = new VerifyX509CertifcateResult();

    // The subject DN is parsed once and reused for both the string form and the RDN map.
    X509Name x509Name = X509Util.getSubjectDN(x509Certificate);
    // результат проверки заполняем значением сертификата
    result.setX509Certificate(x509Certificate);
    result.setListExtKeyUsageOid(x509Certificate.getExtendedKeyUsage());
    result.setSubjectDN(x509Name.toString());
    result.setMapRdnOidValue(X509Util.getRDNMapWithArrayValues(x509Name));
    // BigInteger.toString(16) gives lowercase hex without leading zeros; for example, serial 255
    // becomes "ff".
    result.setSerialNumber(x509Certificate.getSerialNumber().toString(16));
    // This hex string is the key later used in mapCaCert by the chain and OCSP checks. Any
    // ProviderUtilException from the lookup propagates to the caller, because nothing here catches
    // it.
    result.setAuthorityKeyIdentifier(Hex.encodeStr(X509Util.getAuthorityKeyIdentifier(x509Certificate)));
    result.setSubjectKeyIdentifier(X509Util.getKeyId(x509Certificate));
    result.setCurrentVerificationType(verifierFlags.getCurrentVerificationType());
    // The type set is computed once here and passed to both type checks, so they receive a
    // non-null set and do not rebuild it.
    result.setSetKNCACertificateType(X509Util.getKNCACertificateType(x509Certificate));


    /**
     * ИИН и БИН владельца сертификата
     */
    String iin = result.getIin();
    // Either value may be null. Below, only null counts as a missing BIN, while verifyKNCAUser
    // also treats an empty string as missing.
    String bin = result.getBin();

    /**
     * Для внешнего сертификата физическое лицо определяется по отсутствию БИН,
     * иначе - по расширению "1.2.398.3.3.4.1.1"
     */
    if (X509Util.isExCaCert(x509Certificate)) {
      // For an external-CA certificate, an empty but non-null BIN still marks the holder as a
      // non-person here.
      result.setPersonCert(bin == null);
    } else {
      result.setPersonCert(X509Util.containsExtKeyUsage(x509Certificate, "1.2.398.3.3.4.1.1"));
    }

    /**
     * Проверки выполняем по порядку
     */
    /**
     * Проверка срока действия сертификата.
     */
    if (result.isValid() && verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_TIME_VALIDITY)) {
      // After each addVerifierResult, the next guard re-reads result.isValid(), so the outcome
      // recorded here decides whether later checks run.
      result.addVerifierResult(verifyTimeValidity(x509Certificate));
    }

    /**
     * Проверка типа сертификата AUTHENTICATION.
     */
    if (result.isValid() && verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_TYPE_AUTHENTICATION)) {
      result.addVerifierResult(verifyKNCACertificateTypeAuthentication(x509Certificate, result.getSetKNCACertificateType()));
    }

    /**
     * Проверка типа сертификата SIGNATURE.
     */
    if (result.isValid() && verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_TYPE_SIGNATURE)) {
      result.addVerifierResult(verifyKNCACertificateTypeSignature(x509Certificate, result.getSetKNCACertificateType()));
    }

    /**
     * Проверка X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_ADMINISTRATOR
     * (KNCA_OID_PKI_ADMINISTRATOR (1.2.398.3.3.4.2.1)).
     */
    if (result.isValid() && verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_ADMINISTRATOR)) {
      result.addVerifierResult(verifyExtKeyUsageKNCAAdministrator(x509Certificate));
    }

    /**
     * Проверка X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_MANAGER
     * (KNCA_OID_PKI_MANAGER (1.2.398.3.3.4.2.2)).
     */
    if (result.isValid() && verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_MANAGER)) {
      result.addVerifierResult(verifyExtKeyUsageKNCAManager(x509Certificate));
    }

    /**
     * Проверка X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_OPERATOR
     * (KNCA_OID_PKI_OPERATOR (1.2.398.3.3.4.2.3)).
     */
    if (result.isValid() && verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_OPERATOR)) {
      result.addVerifierResult(verifyExtKeyUsageKNCAOperator(x509Certificate));
    }

    /**
     * Проверка X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_COMPANY_HEAD
     * (KNCA_OID_COMPANY_HEAD (1.2.398.3.3.4.1.2.1)).
     */
    if (result.isValid() && verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_COMPANY_HEAD)) {
      result.addVerifierResult(verifyExtKeyUsageKNCACompanyHead(x509Certificate));
    }

    /**
     * Проверка является ли сертификат - сертификат НУЦ РК.
     *
     */
    if (result.isValid() && verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_KNCA_USER)) {
      // iin and bin were captured before the checks began and are passed through unchanged.
      result.addVerifierResult(verifyKNCAUser(x509Certificate, result.getAuthorityKeyIdentifier(), iin, bin));
    }

    /**
     * Проверки валидации сертификатов по цепочке до Корневого УЦ.
     */
    if (result.isValid() && verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_CHAIN)) {
      // X509CERTIFICATE_CACERT_TIME_VALIDITY is not a check of its own. It is consumed only here,
      // as the boolean that turns on CA validity checks inside the chain walk.
      result.addVerifierResult(verifyChain(x509Certificate, mapCaCert, result.getAuthorityKeyIdentifier(), provider,
          /**
           * Проверять ли срок действия сертификатов УЦ в цепочке
           */
          verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_CACERT_TIME_VALIDITY)));
    }

    /**
     * Проверка по OCSP
     */
    if (result.isValid() && verifierFlags.containsVerifierType(VerifierType.X509CERTIFICATE_OCSP_STATUS)) {
      // Uses the same authority key identifier and map as the chain check, so the issuer found
      // here is the first issuer found by the chain walk.
      result.addVerifierResult(verifyOCSPStatus(x509Certificate, mapCaCert, result.getAuthorityKeyIdentifier(), provider, ocspUrl));
    }

    // Returned even when checks were skipped, so callers must inspect the collected results and
    // the validity flag.
    return result;
  }

  /**
   * Проверка времени действия сертификата
   *
   */
  public static VerifierResult verifyTimeValidity(X509Certificate cert) {
    VerifierResult vr;
    try {
      // Compares the current time with notBefore/notAfter. Each of the two possible exceptions
      // maps to its own result code.
      cert.checkValidity();
      vr = new VerifierResult(VerifierType.X509CERTIFICATE_TIME_VALIDITY, VerifierResultCode.SUCCESS);
    } catch (CertificateExpiredException e) {
      vr = new VerifierResult(VerifierType.X509CERTIFICATE_TIME_VALIDITY, VerifierResultCode.X509CERTIFICATE_VALIDITY_EXPIRED);
    } catch (CertificateNotYetValidException e) {
      vr = new VerifierResult(VerifierType.X509CERTIFICATE_TIME_VALIDITY, VerifierResultCode.X509CERTIFICATE_VALIDITY_NOT_YET_VALID);
    }
    return vr;
  }

  /**
   * Проверка на расширение X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_ADMINISTRATOR
   * (ADMINISTRATOR (1.2.398.3.3.4.2.1)).
   *
   */
  public static VerifierResult verifyExtKeyUsageKNCAAdministrator(X509Certificate cert) throws CertificateParsingException {
    VerifierResult vr;
    // Only the extended key usage list is consulted; chain and time are not involved.
    if (X509Util.containsExtKeyUsage(cert, "1.2.398.3.3.4.2.1")) {
      vr = new VerifierResult(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_ADMINISTRATOR, VerifierResultCode.SUCCESS);
    } else {
      vr = new VerifierResult(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_ADMINISTRATOR, VerifierResultCode.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_ADMINISTRATOR_FAIL);
    }
    return vr;
  }

  /**
   * Проверка типа сертификата SIGNATURE. Если набор типов не
   * передан, он определяется из расширений сертификата.
   *
   */
  public static VerifierResult verifyKNCACertificateTypeSignature(X509Certificate cert, Set<KNCACertificateType> types) throws IOException, ProviderUtilException, CertificateParsingException {
    // A null set is rebuilt from the certificate, and an empty set yields the FAIL code.
    if (types == null) {
      types = X509Util.getKNCACertificateType(cert);
    }
    VerifierResult vr;
    // Проверяем на типу сертификата SIGNATURE.
    if (types.contains(KNCACertificateType.SIGNATURE)) {
      vr = new VerifierResult(VerifierType.X509CERTIFICATE_TYPE_SIGNATURE, VerifierResultCode.SUCCESS);
    } else {
      vr = new VerifierResult(VerifierType.X509CERTIFICATE_TYPE_SIGNATURE, VerifierResultCode.X509CERTIFICATE_TYPE_SIGNATURE_FAIL);
    }
    return vr;
  }

  /**
   * Проверка типа сертификата AUTHENTICATION. Если набор типов не
   * передан, он определяется из расширений сертификата.
   */
  public static VerifierResult verifyKNCACertificateTypeAuthentication(X509Certificate cert, Set<KNCACertificateType> types) throws IOException, ProviderUtilException, CertificateParsingException {
    // Same fallback as the SIGNATURE check: null means the types are derived from the certificate.
    if (types == null) {
      types = X509Util.getKNCACertificateType(cert);
    }
    VerifierResult vr;
    // Проверяем на типу сертификата AUTHENTICATION.
    if (types.contains(KNCACertificateType.AUTHENTICATION)) {
      vr = new VerifierResult(VerifierType.X509CERTIFICATE_TYPE_AUTHENTICATION, VerifierResultCode.SUCCESS);
    } else {
      vr = new VerifierResult(VerifierType.X509CERTIFICATE_TYPE_AUTHENTICATION, VerifierResultCode.X509CERTIFICATE_TYPE_AUTHENTICATION_FAIL);
    }
    return vr;
  }

  /**
   * X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_MANAGER
   * (KNCA_OID_PKI_MANAGER (1.2.398.3.3.4.2.2)).
   */
  public static VerifierResult verifyExtKeyUsageKNCAManager(X509Certificate cert) throws CertificateParsingException {
    VerifierResult vr;

    if (X509Util.containsExtKeyUsage(cert, "1.2.398.3.3.4.2.2")) {
      vr = new VerifierResult(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_MANAGER, VerifierResultCode.SUCCESS);
    } else {
      vr = new VerifierResult(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_MANAGER, VerifierResultCode.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_MANAGER_FAIL);
    }
    return vr;
  }

  /**
   * X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_OPERATOR
   * (KNCA_OID_PKI_OPERATOR (1.2.398.3.3.4.2.3)).
   */
  public static VerifierResult verifyExtKeyUsageKNCAOperator(X509Certificate cert) throws CertificateParsingException {
    VerifierResult vr;

    if (X509Util.containsExtKeyUsage(cert, "1.2.398.3.3.4.2.3")) {
      vr = new VerifierResult(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_OPERATOR, VerifierResultCode.SUCCESS);
    } else {
      vr = new VerifierResult(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_OPERATOR, VerifierResultCode.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_OPERATOR_FAIL);
    }
    return vr;
  }

  /**
   * X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_COMPANY_HEAD
   * (KNCA_OID_COMPANY_HEAD (1.2.398.3.3.4.1.2.1)).
   */
  public static VerifierResult verifyExtKeyUsageKNCACompanyHead(X509Certificate cert) throws CertificateParsingException {
    VerifierResult vr;

    if (X509Util.containsExtKeyUsage(cert, "1.2.398.3.3.4.1.2.1")) {
      vr = new VerifierResult(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_COMPANY_HEAD, VerifierResultCode.SUCCESS);
    } else {
      vr = new VerifierResult(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_COMPANY_HEAD, VerifierResultCode.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_COMPANY_HEAD_FAIL);
    }
    return vr;
  }

  /**
   * Проверка сертификата, что является является ли пользователем HУЦ РК.
   *
   */
  public static VerifierResult verifyKNCAUser(X509Certificate cert, String authorityKeyIdentifier, String iin, String bin) throws CertificateParsingException {
    boolean isPerson = false;
    boolean isCompany = false;

    // For an external CA, exactly one of person or company is set, so the both/none errors below
    // cannot occur. For example, BIN "" gives isCompany false and isPerson true.
    if (X509Util.isExCaCert(cert)) {
      isCompany = ((bin != null) && (!bin.isEmpty()));
      isPerson = !isCompany;
    } else {
      if (X509Util.containsExtKeyUsage(cert, "1.2.398.3.3.4.1.1")) {
        isPerson = true;
      }
      if (X509Util.containsExtKeyUsage(cert, "1.2.398.3.3.4.1.2")) {
        isCompany = true;
      }

      // A certificate carrying both OIDs ...4.1.1 and ...4.1.2 is rejected, and so is one carrying
      // neither.
      if (isPerson && isCompany) {
        return new VerifierResult(VerifierType.X509CERTIFICATE_KNCA_USER, VerifierResultCode.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_BOTH_PERSON_COMPANY);
      }

      if (!isCompany && !isPerson) {
        return new VerifierResult(VerifierType.X509CERTIFICATE_KNCA_USER, VerifierResultCode.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_NONE_PERSON_COMPANY);
      }
    }

    // Для физических и юр. лиц поле serial number должно быть заполнено
    if ((iin == null) || (iin.isEmpty())) {
      return new VerifierResult(VerifierType.X509CERTIFICATE_KNCA_USER, VerifierResultCode.X509CERTIFICATE_CONTAINS_NONE_RDN_SERIALNUMBER);
    }

    // Юр. лицо обязано иметь поле OU == BIN
    if (isCompany && ((bin == null) || (bin.isEmpty()))) {
      return new VerifierResult(VerifierType.X509CERTIFICATE_KNCA_USER, VerifierResultCode.X509CERTIFICATE_CONTAINS_NONE_RDN_OU);
    }

    return new VerifierResult(VerifierType.X509CERTIFICATE_KNCA_USER, VerifierResultCode.SUCCESS);
  }

  /**
   * Проверки валидации сертификатов по цепочке до Корневого УЦ.
   *
   */
  public static VerifierResult verifyChain(X509Certificate cert, Map<String, X509Certificate> mapCaCert, String authorityKeyIdentifier, Provider provider, boolean caCertTimeValidity) throws IOException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, ProviderUtilException {
    X509Certificate signedCert = null;
    String signedCertAuthorityKeyIdentifier = null;
    X509Certificate caCert = null;
    String caCertAuthorityKeyIdentifier = null;
    boolean verified = false;

    do {
      // On the first pass, signedCert is null, so the end-entity certificate is used. Later passes
      // take the issuer found on the previous pass, looked up again by the same key.
      signedCert = signedCert == null ? cert : mapCaCert.get(signedCertAuthorityKeyIdentifier);
      // The key moves up one level per pass: first the given identifier, then the authority key
      // identifier of the last issuer.
      signedCertAuthorityKeyIdentifier = signedCertAuthorityKeyIdentifier == null ? authorityKeyIdentifier : caCertAuthorityKeyIdentifier;
      // сертификат издателя
      caCert = mapCaCert.get(signedCertAuthorityKeyIdentifier);
      if (caCert == null) {
        // Any missing link, including a missing root, ends the walk with CA_CERT_NOT_FOUND.
        return new VerifierResult(VerifierType.X509CERTIFICATE_CHAIN, VerifierResultCode.CA_CERT_NOT_FOUND);
      }

      try {
        // у корневого сертификата расширения AuthorityKeyIdentifier может не быть
        caCertAuthorityKeyIdentifier = Hex.encodeStr(X509Util.getAuthorityKeyIdentifier(caCert));
      } catch (ProviderUtilException pue) {
        if (pue.getCode().equals(ProviderUtilExceptionCode.EXTENSION_NOT_FOUND)) {
          // A root without the extension is treated as naming itself. The next lookup then returns
          // the same certificate, which lets the equality test below end the loop.
          caCertAuthorityKeyIdentifier = signedCertAuthorityKeyIdentifier;
        }
      }

      // проверка срока действия сертификата УЦ, если она требуется
      if (caCertTimeValidity) {
        try {
          // Applies only to CA certificates. The end-entity certificate's own validity is the
          // separate X509CERTIFICATE_TIME_VALIDITY check.
          caCert.checkValidity();
        } catch (CertificateExpiredException e) {
          return new VerifierResult(VerifierType.X509CERTIFICATE_CHAIN, VerifierResultCode.CA_CERT_VALIDITY_EXPIRED);
        } catch (CertificateNotYetValidException e) {
          return new VerifierResult(VerifierType.X509CERTIFICATE_CHAIN, VerifierResultCode.CA_CERT_VALIDITY_NOT_YET_VALID);
        }
      }

      try {
        /**
         * Проверка подписи
         */
        signedCert.verify(caCert.getPublicKey(), provider.getName());
      } catch (InvalidKeyException | SignatureException e) {
        return new VerifierResult(VerifierType.X509CERTIFICATE_CHAIN, VerifierResultCode.X509CERTIFICATE_INVALID_CHAIN);
      }
      verified = signedCert.equals(caCert);
    } while (!verified);
    return new VerifierResult(VerifierType.X509CERTIFICATE_CHAIN, VerifierResultCode.SUCCESS);
  }

  /**
   * Проверка по OCSP.
   *
   */
  public static VerifierResult verifyOCSPStatus(X509Certificate cert, Map<String, X509Certificate> mapCaCert,
      String authorityKeyIdentifier, Provider provider, URL ocspUrl) throws IOException, OCSPException, NoSuchProviderException {
    try {
      // Looks up the direct issuer by the certificate's authority key identifier; the OCSP request
      // is built against this certificate.
      X509Certificate caCert = mapCaCert.get(authorityKeyIdentifier);

      // The request uses SHA-1 for the certificate ID and HTTP GET.
      CertificateStatus status = OCSPUtil.verify(cert, caCert, ocspUrl, KalkanHashAlgorithm.HASH_SHA1, KNCAServiceRequestMethod.GET, false, provider);

      if (status == null) { // сертификат не отозван
        return new VerifierResult(VerifierType.X509CERTIFICATE_OCSP_STATUS, VerifierResultCode.SUCCESS);
      } else if (status instanceof RevokedStatus) { // сертификат отозван, с причиной или без
        return new VerifierResult(VerifierType.X509CERTIFICATE_OCSP_STATUS, VerifierResultCode.X509CERTIFICATE_OCSP_STATUS_REVOKED);
      } else if (status instanceof UnknownStatus) { // cертификат неизвестен
        return new VerifierResult(VerifierType.X509CERTIFICATE_OCSP_STATUS, VerifierResultCode.X509CERTIFICATE_OCSP_STATUS_UNKNOWN);
      } else {
        // Any status other than good, revoked or unknown is thrown as OCSPException, which the
        // catch below does not intercept.
        throw new OCSPException("Unknown status");
      }
    } catch (ProviderUtilException e) {
      // A nonce mismatch has its own result code. Every other ProviderUtilException code is
      // reported as an unverified response.
      if (e.getCode().equals(ProviderUtilExceptionCode.OCSP_NOT_EQUAL_NONCES)) { // nonce
        return new VerifierResult(VerifierType.X509CERTIFICATE_OCSP_STATUS, VerifierResultCode.X509CERTIFICATE_OCSP_NOT_EQUAL_NONCES);
      }
      return new VerifierResult(VerifierType.X509CERTIFICATE_OCSP_STATUS, VerifierResultCode.X509CERTIFICATE_OCSP_RESPONSE_NOT_VERIFIED);
    }
  }

}
