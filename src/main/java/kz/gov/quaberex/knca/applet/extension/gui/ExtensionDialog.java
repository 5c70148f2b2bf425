/*
 * Turns lines typed by a person into the DER value of one certificate extension, Base64 encoded.
 * The constructor lays out a text area under a label naming the OID. gen() checks that the OID is
 * supported, shows the modal dialog, collects the non-blank trimmed lines and passes them to
 * encode(), which picks the extension by OID. An encoding failure is logged and reported with the
 * error code paired with that OID.
 */
package kz.gov.quaberex.knca.applet.extension.gui;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.Provider;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;

import kz.gov.quaberex.knca.applet.ProgramSettings;
import kz.gov.quaberex.knca.applet.ResultWrapper;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.utils.OkCancelDialog;

/**
 * Modal dialog asking for a certificate extension's values, one per line; gen() gives the
 * extension value as Base64 DER.
 */
public class ExtensionDialog extends OkCancelDialog {

    /** The extensions made here and the error code of each. */
    private static final List<String> OIDS = Arrays.asList("2.5.29.15", "2.5.29.37", "2.5.29.19", "2.5.29.31", "2.5.29.46", "2.5.29.32",
            "1.3.6.1.5.5.7.1.1");
    /**
     * Paired by position with OIDS: gen() reports a failure with CODES[OIDS.indexOf(oid)], so both
     * lists must keep the same order and length.
     */
    private static final AECodes[] CODES = {AECodes.EXTENSIONS_KEY_USAGE_COMMON, AECodes.EXTENSIONS_EXTENDED_KEY_USAGE_COMMON,
        AECodes.EXTENSIONS_BASIC_CONSTRAINTS_COMMON, AECodes.EXTENSIONS_CRL_DISTRIBUTION_POINT_COMMON, AECodes.EXTENSIONS_FRESHEST_CRL_COMMON,
        AECodes.EXTENSIONS_CERTIFICATE_POLICY_COMMON, AECodes.EXTENSIONS_AUTHORITY_INFORMATION_ACCESS_COMMON};
    /** Key usage bits in their order (decipherOnly is bit 8). */
    private static final List<String> KEY_USAGES = Arrays.asList("digitalSignature", "nonRepudiation", "keyEncipherment",
            "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly");

    private final String extOid;
    private final JTextArea valuesArea = new JTextArea(6, 40);

    public ExtensionDialog(String extOid, Provider provider) {
        super("extension.title");
        this.extOid = extOid;
        layOut(MessageFormat.format(ProgramSettings.getInstance().getDictionary("extension.label"), extOid), new JScrollPane(valuesArea));
    }

    public ResultWrapper gen() {
        // An OID outside the list returns COMMON at once, without showing the dialog.
        int index = OIDS.indexOf(extOid);
        if (index < 0) {
            return new ResultWrapper(AECodes.COMMON.toString());
        }
        // The dialog is modal, so this blocks until OK or Cancel hides it; okPressed is set only
        // by the base class's OK handler, so Cancel or closing the window gives
        // GENEXTENSION_CANCEL.
        setVisible(true);
        dispose();
        if (!okPressed) {
            return new ResultWrapper(AECodes.GENEXTENSION_CANCEL.toString());
        }
        List<String> values = new ArrayList<String>();
        // Trimming also strips a trailing carriage return; blank lines are dropped, so an empty
        // area gives an empty list, which only basic constraints accepts.
        for (String line : valuesArea.getText().split("\n")) {
            if (!line.trim().isEmpty()) {
                values.add(line.trim());
            }
        }
        try {
            ResultWrapper rw = new ResultWrapper();
            // The encodable is turned into its primitive and DER encoded before Base64, so the
            // result is the extension's inner value, without the OID or critical flag.
            rw.setResult(Base64.getEncoder().encodeToString(encode(extOid, values).toASN1Primitive().getEncoded(ASN1Encoding.DER)));
            return rw;
        } catch (Exception e) {
            Logger.getLogger(ExtensionDialog.class.getName()).log(Level.SEVERE, null, e);
            // Any exception from encode, such as NumberFormatException or URISyntaxException, maps
            // to the code for this extension.
            return new ResultWrapper(CODES[index].toString());
        }
    }

    /** The extension's value made from the lines typed. */
    private static ASN1Encodable encode(String oid, List<String> values) throws Exception {
        // Basic constraints comes before the empty check because no lines is valid and means not a
        // CA. One line "CA" (any case) gives a CA with no path length; "CA" then "2" gives path
        // length 2; anything else is refused.
        if (oid.equals("2.5.29.19")) {
            if (values.isEmpty()) {
                return new BasicConstraints(false);
            }
            if (!values.get(0).equalsIgnoreCase("CA") || values.size() > 2) {
                throw new IllegalArgumentException("CA [pathLen] expected");
            }
            return (values.size() == 1) ? new BasicConstraints(true) : new BasicConstraints(Integer.parseInt(values.get(1)));
        }
        if (values.isEmpty()) {
            throw new IllegalArgumentException("No values");
        }
        int n = values.size();
        switch (oid) {
        case "2.5.29.15":
            int bits = 0;
            for (String name : values) {
                int bit = KEY_USAGES.indexOf(name);
                if (bit < 0) {
                    throw new IllegalArgumentException("Unknown key usage " + name);
                }
                // Name i of the list maps to 1 << (7 - i) in the first byte: digitalSignature (0)
                // gives 0x80, keyCertSign (5) gives 0x04. decipherOnly lies in the second byte, so
                // it takes the library's constant. A repeated name sets the same bit again.
                bits |= (bit < 8) ? (1 << (7 - bit)) : KeyUsage.decipherOnly;
            }
            return new KeyUsage(bits);
        case "2.5.29.37":
            KeyPurposeId[] purposes = new KeyPurposeId[n];
            for (int i = 0; i < n; i++) {
                // Each line must be a dotted OID; a malformed one throws and becomes the extended
                // key usage error.
                purposes[i] = KeyPurposeId.getInstance(new ASN1ObjectIdentifier(values.get(i)));
            }
            return new ExtendedKeyUsage(purposes);
        case "2.5.29.32":
            PolicyInformation[] policies = new PolicyInformation[n];
            for (int i = 0; i < n; i++) {
                policies[i] = new PolicyInformation(new ASN1ObjectIdentifier(values.get(i)));
            }
            return new CertificatePolicies(policies);
        case "1.3.6.1.5.5.7.1.1":
            AccessDescription[] accesses = new AccessDescription[n];
            for (int i = 0; i < n; i++) {
                // Every URI becomes an OCSP access description; no other access method can be
                // entered.
                accesses[i] = new AccessDescription(AccessDescription.id_ad_ocsp, uri(values.get(i)));
            }
            return new AuthorityInformationAccess(accesses);
        default: // 2.5.29.31, 2.5.29.46
            DistributionPoint[] points = new DistributionPoint[n];
            for (int i = 0; i < n; i++) {
                // CRL distribution points and freshest CRL share this branch: each URI is its own
                // point with a full name and no reasons or issuer.
                points[i] = new DistributionPoint(new DistributionPointName(new GeneralNames(uri(values.get(i)))), null, null);
            }
            return new CRLDistPoint(points);
        }
    }

    /** Any absolute URI: http, https, ldap. */
    private static GeneralName uri(String url) throws Exception {
        URI uri = new URI(url);
        // A relative reference such as "crl/a.crl" parses but has no scheme, so it is refused.
        if (!uri.isAbsolute()) {
            throw new URISyntaxException(url, "Not an absolute URI");
        }
        // The validating IA5 constructor throws on characters outside ASCII, so such a URI fails
        // here.
        return new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(uri.toString(), true));
    }
}
