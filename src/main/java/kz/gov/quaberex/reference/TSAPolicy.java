/*
 * Lists the time-stamp authority policies, each bound to its object identifier string from the
 * KNCA constants and returned by getId.
 */
package kz.gov.quaberex.reference;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;

public enum TSAPolicy {
	TSA_GOST(KNCAObjectIdentifiers.tsa_gost_policy.getId()),
    TSA_GOST_GT(KNCAObjectIdentifiers.tsa_gostgt_policy.getId()),
    TSA_RSA(KNCAObjectIdentifiers.tsa_rsa_policy.getId());

    private final String id;

    TSAPolicy(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
