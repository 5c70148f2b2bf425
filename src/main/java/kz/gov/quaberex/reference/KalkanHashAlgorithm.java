/*
 * Names the supported hash algorithms, each bound to its object identifier string, which is read
 * from the library's identifier constants and returned by getId.
 */
package kz.gov.quaberex.reference;

import kz.gov.quaberex.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.nist.NISTObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.X509ObjectIdentifiers;

public enum KalkanHashAlgorithm {
    /**
     * The two GOST 34.311 variants draw on different identifier sets: CryptoPro constants for the
     * GT one and KNCA constants for the plain one.
     */
    HASH_GOST34311GT(CryptoProObjectIdentifiers.gostR3411_GT.getId()),
    HASH_GOST34311(KNCAObjectIdentifiers.gost34311_95.getId()),
    HASH_SHA256(NISTObjectIdentifiers.id_sha256.getId()),
    HASH_SHA1(X509ObjectIdentifiers.id_SHA1.getId());

    private final String id;

    KalkanHashAlgorithm(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
