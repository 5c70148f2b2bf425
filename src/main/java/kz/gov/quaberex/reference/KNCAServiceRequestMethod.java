package kz.gov.quaberex.reference;

/**
 * HTTP methods for requests to the OCSP and TSP services.
 */
public enum KNCAServiceRequestMethod {
    GET,
    POST
}
