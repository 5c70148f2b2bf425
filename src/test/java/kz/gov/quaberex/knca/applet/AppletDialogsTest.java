/*
 * Drives Applet methods that open modal dialogs. Before each call, a watcher thread is started
 * that waits for the next visible dialog and answers it on the Swing event thread. Assertions
 * inside a dialog action run outside the test thread, so their failures are stored in a shared
 * field and rethrown after the test.
 */
package kz.gov.quaberex.knca.applet;

import static org.junit.Assert.*;

import java.awt.*;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.*;
import javax.swing.text.JTextComponent;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.*;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.provider.utils.XMLUtil;

/** The dialogs behind Applet's calls, answered as a person would. */
public class AppletDialogsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	final Applet applet = new Applet();
	/**
	 * Written by watcher threads and the event thread and read by the test thread, hence volatile.
	 */
	static volatile Throwable failure;

	@After
	public void noFailureInDialog() throws Throwable {
		if (failure != null) {
			throw failure;
		}
	}

	/** Answers the next dialog shown: types into its text fields, then presses the button. */
	static void answer(String button, String... texts) {
		answer(d -> {
			for (int i = 0; i < texts.length; i++) {
				// Texts go to the dialog's text components in component-tree order: the i-th text
				// fills the i-th component that all finds.
				all(d, JTextComponent.class).get(i).setText(texts[i]);
			}
			click(d, button);
		});
	}

	/** Acts on the next dialog shown, on the EDT; a failure hides it and fails the test. */
	static void answer(Consumer<JDialog> action) {
		// Must be started before the Applet call, which does not return until its dialog closes.
		// The thread polls every 200 ms until some dialog shows, acts on it once and ends.
		new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(200);
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) {
							// Hiding the dialog on failure lets the blocked Applet call return, so
							// the stored failure can be rethrown after the test.
							SwingUtilities.invokeAndWait(() -> {
								try {
									action.accept((JDialog) w);
								} catch (Throwable t) {
									failure = t;
									w.setVisible(false);
								}
							});
							return;
						}
					}
				}
			} catch (Exception e) {
				failure = e;
			}
		}).start();
	}

	static void click(Container c, String key) {
		// Matches buttons against the program's dictionary text for key, so tests name buttons by
		// dictionary key, not by label; with no match, get throws NoSuchElementException.
		all(c, JButton.class).stream().filter(b -> ProgramSettings.getInstance().getDictionary(key).equals(b.getText())).findFirst().get().doClick();
	}

	static <T> List<T> all(Component c, Class<T> type) {
		// Adds c itself first and then its descendants depth first, so list order follows the
		// component tree.
		List<T> found = new ArrayList<>(type.isInstance(c) ? List.of(type.cast(c)) : List.of());
		for (Component child : (c instanceof Container) ? ((Container) c).getComponents() : new Component[0]) {
			found.addAll(all(child, type));
		}
		return found;
	}

	@Test
	public void browseKeyStoreChoosesFileInFolder() throws Exception {
		File chosen = tmp.newFile("b.P12");
		tmp.newFile("a.p12");
		File other = tmp.newFile("c.txt");
		answer(d -> {
			JFileChooser chooser = all(d, JFileChooser.class).get(0);
			assertEquals(tmp.getRoot(), chooser.getCurrentDirectory());
			// The chooser must accept the upper-case P12 extension and folders, reject a .txt
			// file, and start in the folder that was passed.
			assertTrue(chooser.accept(chosen) && chooser.accept(tmp.getRoot()) && !chooser.accept(other));
			chooser.setSelectedFile(chosen);
			click(d, "filechooser.approve");
		});
		assertEquals(chosen.getAbsolutePath(), applet.browseKeyStore("PKCS12", "P12", tmp.getRoot().getPath()).getResult());
		answer(d -> {
			// With an empty start folder the chooser opens in the user's home; Cancel gives a null
			// result with error code NONE.
			assertEquals(System.getProperty("user.home"), all(d, JFileChooser.class).get(0).getCurrentDirectory().getPath());
			click(d, "button.cancel");
		});
		ResultWrapper rw = applet.showFileChooser("", "");
		assertNull(rw.getResult());
		assertEquals("NONE", rw.getErrorCode());
	}

	@Test
	public void setPasswordKeepsPasswordOnOk() throws Exception {
		Field password = Applet.class.getDeclaredField("password");
		password.setAccessible(true);
		answer("button.ok", "secret");
		assertEquals(true, applet.setPassword("Пароль:").getResult());
		assertArrayEquals("secret".toCharArray(), (char[]) password.get(applet));
		answer("button.cancel", "other");
		assertEquals(false, applet.setPassword("Пароль:").getResult());
	}

	private String genExt(String oid, String button, String values) {
		answer(button, values);
		ResultWrapper rw = applet.genExt(oid);
		// Returns the Base64 result when the error code is NONE, otherwise the code, so either
		// outcome can be asserted as one string.
		return "NONE".equals(rw.getErrorCode()) ? (String) rw.getResult() : rw.getErrorCode();
	}

	private ASN1Primitive ext(String oid, String values) throws Exception {
		return ASN1Primitive.fromByteArray(Base64.getDecoder().decode(genExt(oid, "button.ok", values)));
	}

	@Test
	public void genExtEncodesKeyUsage() throws Exception {
		// Values are entered one per line, and a trailing newline is accepted.
		assertEquals(new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation), KeyUsage.getInstance(ext("2.5.29.15", "digitalSignature\nnonRepudiation\n")));
		assertEquals("GENEXTENSION_CANCEL", genExt("2.5.29.15", "button.cancel", "digitalSignature"));
		// No answer is queued, so an unsupported OID must fail with COMMON without a dialog.
		assertEquals("COMMON", applet.genExt("1.2.3").getErrorCode());
	}

	@Test
	public void extensionEncodings() throws Exception {
		assertEquals("[[1.3.6.1.5.5.7.3.2, 1.3.6.1.5.5.7.3.4]]", "[" + ext("2.5.29.37", "1.3.6.1.5.5.7.3.2\n1.3.6.1.5.5.7.3.4") + "]");
		// A first line of CA sets the CA flag and the second sets the path length; empty input
		// gives a non-CA constraint.
		BasicConstraints bc = BasicConstraints.getInstance(ext("2.5.29.19", "CA\n3"));
		assertTrue(bc.isCA() && bc.getPathLenConstraint().intValue() == 3);
		assertFalse(BasicConstraints.getInstance(ext("2.5.29.19", "")).isCA());
		// Both OIDs use the same encoding: each line becomes a distribution point, and the second
		// point's name is a tag 6 (URI) general name.
		for (String oid : new String[] { "2.5.29.31", "2.5.29.46" }) {
			DistributionPoint[] dps = CRLDistPoint.getInstance(ext(oid, "http://localhost/a.crl\nldap://localhost/cn=CA?certificateRevocationList")).getDistributionPoints();
			assertEquals("6: ldap://localhost/cn=CA?certificateRevocationList", GeneralNames.getInstance(dps[1].getDistributionPoint().getName()).getNames()[0].toString());
		}
		assertEquals("[[1.2.398.3.3.2.1]]", ext("2.5.29.32", "1.2.398.3.3.2.1").toString());
		AccessDescription ocsp = AuthorityInformationAccess.getInstance(ext("1.3.6.1.5.5.7.1.1", "http://localhost")).getAccessDescriptions()[0];
		assertEquals(AccessDescription.id_ad_ocsp + " 6: http://localhost", ocsp.getAccessMethod() + " " + ocsp.getAccessLocation());
		String[] bad = { "2.5.29.15 sign KEY_USAGE", "2.5.29.37 x EXTENDED_KEY_USAGE", "2.5.29.19 CA\nx BASIC_CONSTRAINTS", "2.5.29.31 a CRL_DISTRIBUTION_POINT",
				"2.5.29.46 - FRESHEST_CRL", "2.5.29.32 1 CERTIFICATE_POLICY", "1.3.6.1.5.5.7.1.1 ftp://ы AUTHORITY_INFORMATION_ACCESS" };
		for (String b : bad) {
			String[] c = b.split(" ");
			assertEquals("EXTENSIONS_" + c[2] + "_COMMON", genExt(c[0], "button.ok", c[1]));
		}
	}

	/** Key0 is a signing key, Key1 has no KNCA type: only an empty keyType offers both. */
	@Test
	public void signXmlSignsWithKeyOfType() throws Exception {
		char[] pw = "pw".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12", applet.getProvider());
		ks.load(null, null);
		TestPki.Ca ca = TestPki.root("CN=CA", "RSA");
		for (int i = 0; i < 2; i++) {
			KeyPair k = TestPki.keyPair("RSA");
			// In Bouncy Castle's bit values, 64 << i gives 64 (nonRepudiation) for k0 and 128
			// (digitalSignature) for k1, so k1 has neither bit that
			// X509Util.getKNCACertificateType reads.
			ks.setKeyEntry("k" + i, k.getPrivate(), pw, new Certificate[] { new TestPki.Issue("CN=Key" + i, k.getPublic()).keyUsage(64 << i).sign(ca) });
		}
		String file = tmp.newFile("k.p12").getPath();
		try (FileOutputStream out = new FileOutputStream(file)) {
			ks.store(out, pw);
		}
		answer("button.ok", "pw");
		assertEquals("CN=Key0", signer(applet.signXml("PKCS12", file, "SIGNATURE", "<a>1</a>")));
		// With an empty keyType both keys qualify, so after OK the same dialog offers a key list
		// and Key1 is picked from it.
		answer(d -> {
			all(d, JTextComponent.class).get(0).setText("pw");
			click(d, "button.ok");
			all(d, JComboBox.class).get(0).setSelectedItem("CN=Key1");
			click(d, "button.ok");
		});
		assertEquals("CN=Key1", signer(applet.signXml("PKCS12", file, "", "<a>1</a>")));
		// Entries hold keyType, password, XML and expected code: no key has keyEncipherment for
		// AUTHENTICATION, the second password is wrong, and the XML cannot be parsed.
		String[] errors = { "AUTHENTICATION pw <a>1</a> EMPTY_KEY_LIST", "SIGNATURE bad <a>1</a> SIGN_WRONG_PASSWORD", "SIGNATURE pw <a> XML_PARSE_EXCEPTION" };
		for (String e : errors) {
			String[] c = e.split(" ");
			answer("button.ok", c[1]);
			assertEquals(c[3], applet.signXml("PKCS12", file, c[0], c[2]).getErrorCode());
		}
		answer("button.cancel");
		assertEquals("SIGN_CANCEL", applet.signXml("PKCS12", file, "", "<a>1</a>").getErrorCode());
	}

	private String signer(ResultWrapper rw) throws Exception {
		String xml = (String) rw.getResult();
		// The signed XML must verify before the signer is read from the first certificate embedded
		// in it.
		assertTrue(XMLUtil.verifyXmlSignature(XMLUtil.getDocument(xml), null, null, null, null, applet.getProvider()).iterator().next().isValid());
		return XMLUtil.getX509Certificates(XMLUtil.getDocument(xml), null, applet.getProvider())[0].getSubjectX500Principal().getName();
	}
}
