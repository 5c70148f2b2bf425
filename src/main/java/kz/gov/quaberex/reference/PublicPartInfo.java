package kz.gov.quaberex.reference;

/**
 * Values of the ID card's public part.
 */
public enum PublicPartInfo {
    IIN,
    LASTNAME,
    FIRSTNAME,
    MIDDLENAME
}
