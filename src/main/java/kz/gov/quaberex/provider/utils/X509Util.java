/*
 * Reads values out of X.509 certificates: parsing from PEM or bare Base64, key identifiers, KNCA
 * types from key usage bits, subject name attributes, extended key usage and issuer policies.
 * Extension lookups go through getExtension, which throws EXTENSION_NOT_FOUND when the extension
 * is absent and otherwise parses the value inside its wrapper.
 */
package kz.gov.quaberex.provider.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.util.encoders.Base64;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.reference.KNCACertificateType;

/**
 * Методы для работы с сертификатами X.509.
 */
public class X509Util {

	/**
	 * The trailing dot limits the prefix test to OIDs below this arc: 1.2.398.3.3.2.1 matches,
	 * while 1.2.398.3.30 does not.
	 */
	private static final String KNCA_POLICY_PREFIX = "1.2.398.3.3.";

	/** Сертификат из PEM или из DER в Base64. */
	public static X509Certificate getX509Certificate(String pem, Provider provider) throws CertificateException {
		// Removes the armour lines and all whitespace so that PEM text and a bare Base64 string
		// reduce to the same Base64 body; the default X.509 factory parses the decoded bytes.
		String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.decode(base64)));
	}

	/** Идентификатор ключа субъекта сертификата в шестнадцатеричном виде (строчные буквы). */
	public static String getKeyId(X509Certificate cert) throws IOException, ProviderUtilException {
		// The parsed extension value is an OCTET STRING holding the identifier bytes, and those
		// bytes are hex-encoded.
		return Hex.encodeStr(ASN1OctetString.getInstance(getExtension(cert, Extension.subjectKeyIdentifier)).getOctets());
	}

	/** Идентификатор ключа издателя сертификата. */
	public static byte[] getAuthorityKeyIdentifier(X509Certificate cert) throws IOException, ProviderUtilException {
		// An authority key identifier may hold only an issuer name and serial; then the key
		// identifier is null and is reported as not found.
		byte[] keyId = AuthorityKeyIdentifier.getInstance(getExtension(cert, Extension.authorityKeyIdentifier)).getKeyIdentifier();
		if (keyId == null) {
			throw new ProviderUtilException(ProviderUtilExceptionCode.EXTENSION_NOT_FOUND, "Сертификат не содержит идентификатор ключа издателя.");
		}
		return keyId;
	}

	/**
	 * Типы сертификата НУЦ РК: SIGNATURE (nonRepudiation), AUTHENTICATION (keyEncipherment).
	 */
	public static Set<KNCACertificateType> getKNCACertificateType(X509Certificate cert) throws ProviderUtilException {
		Set<KNCACertificateType> types = EnumSet.noneOf(KNCACertificateType.class);
		// getKeyUsage returns null when the extension is absent. Index 1 is nonRepudiation and
		// index 2 keyEncipherment, so a certificate with both bits gets both types, and one with
		// only digitalSignature (index 0) gets none and fails.
		boolean[] keyUsage = cert.getKeyUsage();
		if (keyUsage != null) {
			if (keyUsage[1]) {
				types.add(KNCACertificateType.SIGNATURE);
			}
			if (keyUsage[2]) {
				types.add(KNCACertificateType.AUTHENTICATION);
			}
		}
		if (types.isEmpty()) {
			throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_KNCA_CERTIFICATE_TYPE, "Неизвестный тип сертификата.");
		}
		return types;
	}

	public static X509Name getSubjectDN(X509Certificate cert) {
		return new X509Name(ASN1Sequence.getInstance(cert.getSubjectX500Principal().getEncoded()));
	}

	/** Значение атрибута имени с указанным номером, либо null. */
	public static String getRdn(X509Name name, ASN1ObjectIdentifier oid, int index) {
		Vector<?> values = name.getValues(oid);
		// index counts repeats of the same attribute, e.g. index 1 of a name with two OU values
		// gives the second one; an index past the end gives null.
		return (index < values.size()) ? values.get(index).toString() : null;
	}

	/** OID атрибута имени -> его значения. */
	public static Map<String, String[]> getRDNMapWithArrayValues(X509Name name) {
		Map<String, String[]> result = new LinkedHashMap<String, String[]>();
		// getOIDs lists one entry per attribute, so a repeated OID comes up again. containsKey
		// skips it, because getValues already gathered all its values on the first visit. Keys
		// keep the order in which they first appear.
		for (Object oid : name.getOIDs()) {
			if (!result.containsKey(oid.toString())) {
				Vector<?> values = name.getValues((ASN1ObjectIdentifier) oid);
				String[] array = new String[values.size()];
				for (int i = 0; i < array.length; i++) {
					array[i] = values.get(i).toString();
				}
				result.put(oid.toString(), array);
			}
		}
		return result;
	}

	public static boolean containsExtKeyUsage(X509Certificate cert, String oid) throws CertificateParsingException {
		List<String> extKeyUsage = cert.getExtendedKeyUsage();
		return (extKeyUsage != null) && extKeyUsage.contains(oid);
	}

	/**
	 * Сертификат выпущен не НУЦ РК: его политики не содержат OID под 1.2.398.3.3.
	 */
	public static boolean isExCaCert(X509Certificate cert) throws CertificateParsingException {
		byte[] value = cert.getExtensionValue(Extension.certificatePolicies.getId());
		// Without a policies extension, the certificate counts as not issued by the KNCA.
		if (value == null) {
			return true;
		}
		try {
			for (PolicyInformation policy : CertificatePolicies.getInstance(JcaX509ExtensionUtils.parseExtensionValue(value)).getPolicyInformation()) {
				if (policy.getPolicyIdentifier().getId().startsWith(KNCA_POLICY_PREFIX)) {
					return false;
				}
			}
		} catch (IOException e) {
			// An unparsable policies value is reported as a parsing error rather than as either
			// answer.
			throw new CertificateParsingException(e);
		}
		return true;
	}

	private static org.bouncycastle.asn1.ASN1Primitive getExtension(X509Certificate cert, ASN1ObjectIdentifier oid) throws IOException,
			ProviderUtilException {
		byte[] value = cert.getExtensionValue(oid.getId());
		if (value == null) {
			throw new ProviderUtilException(ProviderUtilExceptionCode.EXTENSION_NOT_FOUND, "Сертификат не содержит расширение " + oid + ".");
		}
		// getExtensionValue returns the value wrapped in an OCTET STRING; parseExtensionValue
		// unwraps and parses it.
		return JcaX509ExtensionUtils.parseExtensionValue(value);
	}
}
