/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.ocsp;

public class UnknownStatus extends org.bouncycastle.cert.ocsp.UnknownStatus implements CertificateStatus {
}
