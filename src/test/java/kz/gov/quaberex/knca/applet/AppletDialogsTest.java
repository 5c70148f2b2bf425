package kz.gov.quaberex.knca.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The dialogs behind Applet's calls, answered as a person would. */
public class AppletDialogsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	final Applet applet = new Applet();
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
				all(d, JTextComponent.class).get(i).setText(texts[i]);
			}
			click(d, button);
		});
	}

	/** Waits for a dialog to show, then acts on it on the EDT; a failure hides it and is rethrown after the test. */
	static void answer(Consumer<JDialog> action) {
		new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(200);
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) {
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
		all(c, JButton.class).stream().filter(b -> ProgramSettings.getInstance().getDictionary(key).equals(b.getText())).findFirst().get().doClick();
	}

	static <T> List<T> all(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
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
			assertTrue(chooser.accept(chosen) && chooser.accept(tmp.getRoot()) && !chooser.accept(other));
			chooser.setSelectedFile(chosen);
			click(d, "filechooser.approve");
		});
		assertEquals(chosen.getAbsolutePath(), applet.browseKeyStore("PKCS12", "P12", tmp.getRoot().getPath()).getResult());
		answer(d -> {
			assertEquals(new File(System.getProperty("user.home")), all(d, JFileChooser.class).get(0).getCurrentDirectory());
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
		return "NONE".equals(rw.getErrorCode()) ? (String) rw.getResult() : rw.getErrorCode();
	}

	private ASN1Primitive ext(String oid, String values) throws Exception {
		return ASN1Primitive.fromByteArray(Base64.getDecoder().decode(genExt(oid, "button.ok", values)));
	}

	@Test
	public void genExtEncodesKeyUsage() throws Exception {
		assertEquals(new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation), KeyUsage.getInstance(ext("2.5.29.15", "digitalSignature\nnonRepudiation\n")));
		assertEquals("GENEXTENSION_CANCEL", genExt("2.5.29.15", "button.cancel", "digitalSignature"));
		assertEquals("COMMON", applet.genExt("1.2.3").getErrorCode());
	}

	@Test
	public void extensionEncodings() throws Exception {
		assertEquals("[[1.3.6.1.5.5.7.3.2, 1.3.6.1.5.5.7.3.4]]", "[" + ext("2.5.29.37", "1.3.6.1.5.5.7.3.2\n1.3.6.1.5.5.7.3.4") + "]");
		BasicConstraints bc = BasicConstraints.getInstance(ext("2.5.29.19", "CA\n3"));
		assertTrue(bc.isCA() && bc.getPathLenConstraint().intValue() == 3);
		assertFalse(BasicConstraints.getInstance(ext("2.5.29.19", "")).isCA());
		for (String oid : new String[] { "2.5.29.31", "2.5.29.46" }) {
			DistributionPoint[] dps = CRLDistPoint.getInstance(ext(oid, "http://localhost/a.crl\nhttp://localhost/b.crl")).getDistributionPoints();
			assertEquals("6: http://localhost/b.crl", GeneralNames.getInstance(dps[1].getDistributionPoint().getName()).getNames()[0].toString());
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
}
