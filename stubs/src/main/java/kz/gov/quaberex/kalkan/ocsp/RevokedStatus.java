/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.ocsp;

import org.bouncycastle.asn1.ocsp.RevokedInfo;

public class RevokedStatus extends org.bouncycastle.cert.ocsp.RevokedStatus implements CertificateStatus {

	public RevokedStatus(RevokedInfo info) {
		super(info);
	}
}
