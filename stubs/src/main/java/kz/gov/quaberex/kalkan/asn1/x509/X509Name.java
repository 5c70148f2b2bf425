/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.asn1.x509;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

/** A distinguished name, as Bouncy Castle's X509Name. */
public class X509Name extends org.bouncycastle.asn1.x509.X509Name {

	/** Given name; KNCA certificates hold the patronymic in it. */
	public static final ASN1ObjectIdentifier G = GIVENNAME;

	public X509Name(String dirName) {
		super(dirName);
	}

	public X509Name(ASN1Sequence seq) {
		super(seq);
	}

	public X509Name(Vector<ASN1ObjectIdentifier> oids, Vector<String> values) {
		super(oids, values);
	}
}
