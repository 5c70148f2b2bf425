/*
 * Wraps the provider's key store helpers, which share the simple name KeyStoreUtil and so are
 * called by full name, turning their failures into ResultWrapper codes. checkKeyStorePassword
 * tests a password by opening the store. genKeyPairAndGetPKCS10 first builds one subject DN from
 * paired OID and value lists, checking each value against its ASN.1 string type, then for each
 * algorithm makes a key pair and certificate request inside a privileged action, joining the
 * requests with "<@>".
 */
package kz.gov.quaberex.knca.applet.utils;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1PrintableString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509DefaultEntryConverter;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extensions;
import kz.gov.quaberex.kalkan.asn1.x509.X509ExtensionsGenerator;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.knca.applet.ResultWrapper;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.exception.AppletException;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;

public class KeyStoreUtil {

    private static final String SEPARATOR = "<@>";

    /**
     * Encodes name values as Bouncy Castle does, refusing a value its string type cannot hold.
     */
    private static final X509DefaultEntryConverter CHECKING_CONVERTER = new X509DefaultEntryConverter() {
        @Override
        public ASN1Primitive getConvertedValue(ASN1ObjectIdentifier oid, String value) {
            ASN1Primitive converted = super.getConvertedValue(oid, value);
            // The base converter picks the type by OID, for example PrintableString for country or
            // serial number and IA5 for email, without checking characters; a value the type
            // cannot hold, such as a country containing '@', is refused here.
            if ((converted instanceof ASN1PrintableString && !ASN1PrintableString.isPrintableString(value))
                    || (converted instanceof ASN1IA5String && !ASN1IA5String.isIA5String(value))) {
                throw new IllegalArgumentException("Value not allowed for " + oid + ": " + value);
            }
            return converted;
        }
    };

    /**
     * Result: true when the password opens the key store, else false with the tries left as second result.
     */
    public static ResultWrapper checkKeyStorePassword(Storage storage, String container, char[] password, Provider provider) {
        ResultWrapper rw = new ResultWrapper();
        try {
            // The store itself is discarded; only whether opening throws matters.
            getKeyStore(storage, container, password, provider);
            rw.setResult(true);
        } catch (ProviderUtilException e) {
            rw = new ResultWrapper(AECodes.WRONG_PASSWORD.toString());
            rw.setResult(false);
            rw.setSecondResult(e.getTryCount());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return rw;
    }

    public static KeyStore getKeyStore(Storage storage, String container, char[] password, Provider provider) throws Exception {
        return kz.gov.quaberex.provider.utils.KeyStoreUtil.getKeyStore(storage, container, password, provider);
    }

    /**
     * Makes a key pair per algorithm and returns their certificate requests, separated by "<@>".
     */
    public static ResultWrapper genKeyPairAndGetPKCS10(final Storage storage, final String container, final char[] password, String[] aliasArray, String[] algArray, int[] keyLengthArray, String oidStr, String valueList, String subjectAlternativeNames, final Provider provider) throws PrivilegedActionException, KalkanException, AppletException {
        // A missing OID or value list stops before parsing with GENKEY_EMPTY_DN.
        if (oidStr == null || oidStr.isEmpty() || valueList == null || valueList.isEmpty()) {
            return new ResultWrapper(AECodes.GENKEY_EMPTY_DN.toString());
        }
        String[] oids = oidStr.split(SEPARATOR);
        String[] values = valueList.split(SEPARATOR);
        final X509Name subjectDN;
        try {
            if (oids.length != values.length) {
                throw new IllegalArgumentException("OIDs and values do not pair");
            }
            Vector<ASN1ObjectIdentifier> oidVector = new Vector<ASN1ObjectIdentifier>();
            Vector<String> valueVector = new Vector<String>();
            for (int i = 0; i < oids.length; i++) {
                // OIDs are trimmed but values are kept as given; a malformed OID throws
                // IllegalArgumentException.
                oidVector.add(new ASN1ObjectIdentifier(oids[i].trim()));
                valueVector.add(values[i]);
            }
            // Built with the checking converter as a Bouncy Castle name, then re-read from its
            // ASN.1 sequence as the provider's X509Name.
            subjectDN = new X509Name(ASN1Sequence.getInstance(new org.bouncycastle.asn1.x509.X509Name(oidVector, valueVector, CHECKING_CONVERTER).toASN1Primitive()));
        } catch (RuntimeException e) {
            Logger.getLogger(KeyStoreUtil.class.getName()).log(Level.SEVERE, null, e);
            return new ResultWrapper(AECodes.GENKEY_INCORRECT_DN_VALUE.toString());
        }

        StringBuilder csrs = new StringBuilder();
        // aliasArray and keyLengthArray are read at the same index, so they must be at least as
        // long as algArray; a shorter one throws and gives GENKEY_COMMON.
        for (int i = 0; i < algArray.length; i++) {
            // A new generator per key pair, so the alternative names are added once to each
            // request.
            final X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
            try {
                if (subjectAlternativeNames != null && !subjectAlternativeNames.isEmpty()) {
                    String[] emails = subjectAlternativeNames.split(SEPARATOR);
                    GeneralName[] names = new GeneralName[emails.length];
                    for (int j = 0; j < emails.length; j++) {
                        // Each trimmed "<@>" piece becomes an email name.
                        names[j] = new GeneralName(GeneralName.rfc822Name, emails[j].trim());
                    }
                    extensions.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(names));
                }
                final String alias = aliasArray[i];
                final String alg = algArray[i];
                final int keyLength = keyLengthArray[i];
                // The separator goes before every request but the first: two algorithms give
                // "csr1<@>csr2". Final locals let the lambda use this pass's values.
                csrs.append((i == 0) ? "" : SEPARATOR).append(AccessController.doPrivileged((PrivilegedExceptionAction<String>) () ->
                        kz.gov.quaberex.provider.utils.KeyStoreUtil.genKeyPairAndGetCSR(storage, container, alias, password, alg, keyLength, subjectDN, extensions, provider)));
            } catch (PrivilegedActionException e) {
                Logger.getLogger(KeyStoreUtil.class.getName()).log(Level.SEVERE, null, e.getException());
                // A failure on any key returns at once, discarding requests already built; this
                // exception type is rethrown, two provider codes get their own results, and the
                // rest give GENKEY_COMMON.
                if (e.getException() instanceof KalkanException) {
                    throw (KalkanException) e.getException();
                }
                if (e.getException() instanceof ProviderUtilException) {
                    ProviderUtilExceptionCode code = ((ProviderUtilException) e.getException()).getCode();
                    if (code.equals(ProviderUtilExceptionCode.UNKNOWN_ALGORITHM)) {
                        return new ResultWrapper(AECodes.GENKEY_UNKNOWN_ALG.toString());
                    }
                    if (code.equals(ProviderUtilExceptionCode.INCORRECT_SUBJECTDN_VALUE)) {
                        return new ResultWrapper(AECodes.GENKEY_KZIDCARD_INCORRECT_PERSONALINFO.toString());
                    }
                }
                return new ResultWrapper(AECodes.GENKEY_COMMON.toString());
            } catch (RuntimeException e) {
                Logger.getLogger(KeyStoreUtil.class.getName()).log(Level.SEVERE, null, e);
                return new ResultWrapper(AECodes.GENKEY_COMMON.toString());
            }
        }
        ResultWrapper rw = new ResultWrapper();
        rw.setResult(csrs.toString());
        return rw;
    }
}
