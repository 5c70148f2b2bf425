package kz.gov.quaberex.reference;

import java.security.cert.X509Certificate;

/**
 * An entry of a key store: its alias, an algorithm name and its certificate (null when the key has
 * none yet).
 */
public class KeyStoreEntry {

    private final String alias;
    private final String algorithm;
    private final X509Certificate certificate;

    public KeyStoreEntry(String alias, String algorithm, X509Certificate certificate) {
        this.alias = alias;
        this.algorithm = algorithm;
        this.certificate = certificate;
    }

    public String getAlias() {
        return alias;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
