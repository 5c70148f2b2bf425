/*
 * Drives token and ID card operations through a shared Applet against card folders written to a
 * temporary directory, one folder per reader, each holding a token.properties file with type, PIN
 * and try counters. Operations that show a PIN or chooser dialog block, so answer first starts a
 * thread that finds the dialog, types the PIN and clicks a button by its dictionary text.
 * Certificates come from a test CA and are joined to keys by key id. Card state persists across
 * tests, so changePin and the ID card test put back the PIN and properties they change.
 */
package kz.gov.quaberex.knca.applet;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.Test;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.util.encoders.Base64;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;

/** Tokens and ID cards through Applet and KeyStoreUtil, with stand-in cards in a temporary folder. */
public class TokenTest {

	/**
	 * Reader names, also used as card folder names; KT and KT2 are two KAZTOKEN readers, ID is an
	 * ID card reader and ET an eToken reader.
	 */
	private static final String KT = "DigiFlow LLP. KAZTOKEN 1", KT2 = "DigiFlow LLP. KAZTOKEN 2", ID = "ACS ACR38U 1",
			ET = "Aladdin eToken 3";
	/**
	 * ID card properties with PIN 2222 and owner data; the middle name is appended separately, so
	 * a test can rewrite the card without it.
	 */
	private static final String IIN = "880101300123", RSA = "1.2.840.113549.1.1.11",
			IDCARD = "TYPE=KZIDCARD\nPIN=2222\nIIN=" + IIN + "\nLASTNAME=ИВАНОВ\nFIRSTNAME=ИВАН";
	private static File dir;
	private static TestPki.Ca ca;
	private static Applet applet;

	@BeforeClass
	public static void cards() throws Exception {
		dir = Files.createTempDirectory("cards").toFile();
		// The token directory is set before the Applet is created and before any card is opened.
		System.setProperty("kalkan.tokens.dir", dir.getPath());
		applet = new Applet();
		ca = TestPki.root("CN=CA", "RSA");
		card(KT, "TYPE=KAZTOKEN\nPIN=1111");
		card(KT2, "TYPE=KAZTOKEN\nPIN=1111");
		card(ET, "TYPE=ETOKEN_72K\nPIN=1111");
		card(ID, IDCARD + "\nMIDDLENAME=ИВАНОВИЧ");
		// Seeds the ID card with an uncertified key under SIGN0, so later key generation finds one
		// entry already there; store(null, null) writes it back.
		KeyStore ks = KeyStoreUtil.getKeyStore(Storage.KZIDCARD, ID, "2222".toCharArray(), applet.getProvider());
		ks.setKeyEntry("SIGN0", TestPki.keyPair("RSA").getPrivate(), null, new Certificate[] { null });
		ks.store(null, null);
	}

	private static void card(String reader, String properties) throws Exception {
		File folder = new File(dir, reader);
		folder.mkdir();
		// Every write resets TRIES to the MAXTRIES value of 3 and replaces all earlier properties.
		Files.writeString(new File(folder, "token.properties").toPath(), properties + "\nTRIES=3\nMAXTRIES=3\nID=" + reader);
	}

	/** Waits for the next dialog, types the PIN (if any) and presses the button. */
	private static void answer(String button, String pin) {
		// Must be called before the blocking call that shows the dialog; the thread polls every
		// 100 ms, acts on the first showing JDialog on the event thread, then ends.
		new Thread(() -> {
			try {
				for (;;) {
					Thread.sleep(100);
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) {
							// Button text is looked up in the program dictionary by key, so the
							// match follows the current language.
							SwingUtilities.invokeAndWait(() -> press(((JDialog) w).getContentPane(),
									ProgramSettings.getInstance().getDictionary(button), pin));
							return;
						}
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
	}

	/**
	 * Walks the component tree depth first, filling every password field with the PIN and clicking
	 * each button whose text matches.
	 */
	private static void press(Container c, String button, String pin) {
		for (Component x : c.getComponents()) {
			if (x instanceof JPasswordField) {
				((JPasswordField) x).setText(pin);
			} else if (x instanceof JButton && ((JButton) x).getText().equals(button)) {
				((JButton) x).doClick();
			} else if (x instanceof Container) {
				press((Container) x, button, pin);
			}
		}
	}

	private static ResultWrapper genKey(String storage, String reader, String alias, String oids, String values) {
		// The PIN is typed into the dialog, so the password argument stays empty; ID cards use
		// 2222 and tokens use 1111.
		answer("button.ok", storage.equals("KZIDCARD") ? "2222" : "1111");
		return applet.genKeyPairAndGetPKCS10(storage, reader, "", new String[] { alias }, new String[] { RSA }, new int[] { 2048 }, oids, values, "");
	}

	private static KeyStore open(String reader) throws Exception {
		// Opens as KAZTOKEN with PIN 1111 and no dialog, to inspect the card directly.
		return KeyStoreUtil.getKeyStore(Storage.KAZTOKEN, reader, "1111".toCharArray(), applet.getProvider());
	}

	@Test
	public void slotList() {
		// Slots come <@>-joined in reader order; a token type without readers gives EMPTY_SLOT,
		// and a file storage gives UNKNOWN_SMARTCARD.
		assertEquals(KT + "<@>" + KT2, applet.loadSlotList("KAZTOKEN").getResult());
		assertEquals("EMPTY_SLOT", applet.loadSlotList("JACARTA").getErrorCode());
		assertEquals("UNKNOWN_SMARTCARD", applet.loadSlotList("PKCS12").getErrorCode());
	}

	@Test
	public void idCardData() {
		// The public part is the owner data from the card properties, middle name included; a
		// KAZTOKEN has none and fails.
		assertEquals(Map.of("IIN", IIN, "LASTNAME", "ИВАНОВ", "FIRSTNAME", "ИВАН", "MIDDLENAME", "ИВАНОВИЧ"), applet.getPublicPartInfo(ID).getResult());
		assertEquals("GETPUBLICPART_EXCEPTION", applet.getPublicPartInfo(KT).getErrorCode());
	}

	@Test
	public void tokenChooser() {
		answer("button.ok", null);
		// OK in the chooser returns the first reader, KT.
		assertEquals(KT, applet.browseKeyStore("KAZTOKEN", "", "").getResult());
		answer("button.cancel", null);
		assertEquals("TOKEN_CHOOSE_CANCEL", applet.browseKeyStore("KAZTOKEN", "", "").getErrorCode());
	}

	/** Sets the certificate issued for the request, with the key id, on the card. */
	private static X509Certificate setCert(String storage, String reader, String pin, String csr, String keyId) throws Exception {
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(csr));
		// The certificate's key id is set from the given hex id, so the applet can join it to the
		// card key with that id.
		X509Certificate cert = new TestPki.Issue("CN=TEST", BouncyCastleProvider.getPublicKey(request.getSubjectPublicKeyInfo()))
				.keyId(Hex.decode(keyId)).sign(ca);
		answer("button.ok", pin);
		assertEquals("NONE", applet.setX509CertToKeyStore(storage, reader, "", TestPki.pem(cert)).getErrorCode());
		return cert;
	}

	@Test
	public void keyOnTokenItsCertificateAndDeletion() throws Exception {
		applet.setX509CertToKeyStore("PKCS12", dir.getPath(), "1", TestPki.pem(ca.cert)); // its password is not kept for the token
		String csr = (String) genKey("KAZTOKEN", KT, "", "2.5.4.3", "TEST").getResult();
		// The new key's alias is its hex key id, which setCert later uses.
		String alias = open(KT).aliases().nextElement();
		answer("button.ok", "1111");
		// A certificate for a key not on the token is refused, and the token still holds its
		// single entry.
		assertEquals("INAPPROPRIATE_CERT", applet.setX509CertToKeyStore("KAZTOKEN", KT, "", TestPki.pem(ca.cert)).getErrorCode());
		assertEquals(1, open(KT).size());
		X509Certificate cert = setCert("KAZTOKEN", KT, "1111", csr, alias);
		KeyStore ks = open(KT);
		assertEquals(cert, ks.getCertificateChain(alias)[0]);
		// Deleting the entry by alias leaves the token empty again.
		KeyStoreUtil.deleteEntry(Storage.KAZTOKEN, KT, "1111".toCharArray(), alias, applet.getProvider());
		assertEquals(0, open(KT).size());
	}

	@Test
	public void keyOnIdCardOnlyForItsOwner() throws Exception {
		String oids = "2.5.4.5<@>2.5.4.3<@>2.5.4.4<@>2.5.4.42", owner = "IIN" + IIN + "<@>ИВАНОВ ИВАН<@>ИВАНОВ<@>ИВАНОВИЧ";
		// The requested name must match the card owner: the prefixed IIN, full name, last name and
		// middle name.
		String csr = (String) genKey("KZIDCARD", ID, "SIGN", oids, owner).getResult();
		List<String> aliases = Collections.list(KeyStoreUtil.getKeyStore(Storage.KZIDCARD, ID, "2222".toCharArray(), applet.getProvider()).aliases());
		// The card holds SIGN0 plus the new key, and the new alias comes second.
		assertEquals(2, aliases.size());
		String alias = aliases.get(1);
		// the certificate joins the key SIGN<keyId>
		X509Certificate cert = setCert("KZIDCARD", ID, "2222", csr, alias.substring(4));
		KeyStore ks = KeyStoreUtil.getKeyStore(Storage.KZIDCARD, ID, "2222".toCharArray(), applet.getProvider());
		assertEquals(List.of("SIGN0", alias), Collections.list(ks.aliases()));
		assertEquals(cert, ks.getCertificateChain(alias)[0]);
		// A different IIN or a different last name is refused, and an AUTH alias is not found on
		// this card.
		assertEquals("GENKEY_KZIDCARD_INCORRECT_PERSONALINFO", genKey("KZIDCARD", ID, "SIGN", oids, "IIN990101300123<@>ИВАНОВ ИВАН<@>ИВАНОВ<@>ИВАНОВИЧ").getErrorCode());
		assertEquals("GENKEY_KZIDCARD_INCORRECT_PERSONALINFO", genKey("KZIDCARD", ID, "SIGN", oids, "IIN" + IIN + "<@>ПЕТРОВ ИВАН<@>ПЕТРОВ<@>ИВАНОВИЧ").getErrorCode());
		assertEquals("ALIAS_NOT_FOUND", genKey("KZIDCARD", ID, "AUTH", oids, owner).getErrorCode());
		card(ID, IDCARD); // an owner without a middle name
		// A name made only of the IIN and the full name is accepted once the card has no middle
		// name; the card is then rewritten with it.
		assertEquals("NONE", genKey("KZIDCARD", ID, "SIGN", "2.5.4.5<@>2.5.4.3", "IIN" + IIN + "<@>ИВАНОВ ИВАН").getErrorCode());
		card(ID, IDCARD + "\nMIDDLENAME=ИВАНОВИЧ");
	}

	@Test
	public void changePin() throws Exception {
		// Changes KT2's PIN and back, so it still opens with 1111; ID cards do not offer PIN
		// change.
		assertEquals("NONE", applet.changePassword("KAZTOKEN", KT2, "1111", "4444").getErrorCode());
		assertEquals("NONE", applet.changePassword("KAZTOKEN", KT2, "4444", "1111").getErrorCode());
		assertEquals("UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION", applet.changePassword("KZIDCARD", ID, "2222", "3333").getErrorCode());
	}

	@Test
	public void triesCountedDownResetAndBlocked() throws Exception {
		// A wrong PIN uses one of 3 tries, leaving 2.
		assertEquals("CHANGEPASS_WRONG_PASSWORD", applet.changePassword("ETOKEN_72K", ET, "9999", "1111").getErrorCode());
		assertEquals(2, applet.getTryCount().getResult());
		// Opening with the right PIN resets the counter, so the loop then sees 2, 1 and 0 left.
		KeyStoreUtil.getKeyStore(Storage.ETOKEN_72K, ET, "1111".toCharArray(), applet.getProvider());
		for (int left = 2; left >= 0; left--) {
			applet.changePassword("ETOKEN_72K", ET, "9999", "1111");
			assertEquals(left, applet.getTryCount().getResult());
		}
		answer("button.ok", "1111");
		// With no tries left, even the right PIN gives BLOCKED_KEYSTORE_PASSWORD.
		assertEquals("BLOCKED_KEYSTORE_PASSWORD", applet.setX509CertToKeyStore("ETOKEN_72K", ET, "", TestPki.pem(TestPki.root("CN=X", "RSA").cert)).getErrorCode());
	}

	@Test
	public void deleteEntryRefusedOnFile() throws Exception {
		File file = new File(dir, "file.p12");
		KeyStore ks = KeyStore.getInstance("PKCS12", applet.getProvider());
		ks.load(null);
		try (FileOutputStream out = new FileOutputStream(file)) {
			ks.store(out, "1".toCharArray());
		}
		try {
			// Deleting from a file store must throw, and the AssertionError fails the test if it
			// does not.
			KeyStoreUtil.deleteEntry(Storage.PKCS12, file.getPath(), "1".toCharArray(), "a", applet.getProvider());
			throw new AssertionError();
		} catch (ProviderUtilException e) {
			assertEquals(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION, e.getCode());
		}
	}
}
