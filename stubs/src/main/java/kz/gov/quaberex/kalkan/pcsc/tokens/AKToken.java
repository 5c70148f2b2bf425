/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.pcsc.tokens;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;

/**
 * A card: its folder's token.properties (TYPE, ID, PIN, TRIES left, MAXTRIES, and on an ID card
 * IIN, LASTNAME, FIRSTNAME, MIDDLENAME) and its keys in keys.p12 under the PIN.
 */
public class AKToken {

	public static final String PROPERTIES = "token.properties";

	private final File folder;
	private final Properties properties = new Properties();

	public AKToken(File folder) throws IOException {
		this.folder = folder;
		try (Reader in = Files.newBufferedReader(new File(folder, PROPERTIES).toPath(), StandardCharsets.UTF_8)) {
			properties.load(in);
		}
	}

	public String getTokenId() throws KalkanException {
		return properties.getProperty("ID");
	}

	public String getPublicPartInfo(String name) throws KalkanException {
		return properties.getProperty(name);
	}

	public String getType() {
		return properties.getProperty("TYPE", "");
	}

	public File getKeysFile() {
		return new File(folder, "keys.p12");
	}

	/** A wrong PIN takes a try, a right one gives the tries back; none left, the PIN is blocked. */
	public void verifyPin(char[] pin) throws KalkanException, IOException {
		int tries = Integer.parseInt(properties.getProperty("TRIES"));
		if (tries <= 0) {
			throw new KalkanException(PCSCCode.BLOCKED_PIN, "The PIN is blocked").put("SW", "6983");
		}
		boolean right = (pin != null) && properties.getProperty("PIN").equals(String.valueOf(pin));
		properties.setProperty("TRIES", right ? properties.getProperty("MAXTRIES", "10") : String.valueOf(tries - 1));
		save();
		if (!right) {
			throw new KalkanException(PCSCCode.WRONG_PIN, "Wrong PIN").put("RetryCount", tries - 1).put("SW", String.format("63C%X", tries - 1));
		}
	}

	public void changePin(char[] pin) throws IOException {
		properties.setProperty("PIN", String.valueOf(pin));
		save();
	}

	private void save() throws IOException {
		try (Writer out = Files.newBufferedWriter(new File(folder, PROPERTIES).toPath(), StandardCharsets.UTF_8)) {
			properties.store(out, null);
		}
	}
}
