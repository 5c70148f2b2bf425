package kz.gov.quaberex.reference;

/**
 * Types of KNCA certificates: for signing and for authentication.
 */
public enum KNCACertificateType {
    SIGNATURE,
    AUTHENTICATION
}
