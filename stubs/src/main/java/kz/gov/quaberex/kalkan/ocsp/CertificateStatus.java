/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.ocsp;

/** A certificate's OCSP status; null stands for good. */
public interface CertificateStatus extends org.bouncycastle.cert.ocsp.CertificateStatus {
}
