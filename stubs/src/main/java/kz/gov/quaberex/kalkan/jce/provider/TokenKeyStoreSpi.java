/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import org.bouncycastle.util.io.Streams;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.pcsc.TokenDispatcher;
import kz.gov.quaberex.kalkan.pcsc.generators.AKAlgorithmParameterSpec;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

/**
 * Key store types of the tokens (KAZTOKEN, JACARTA, KZIDCARD, ETOKEN_72K): load takes a stream
 * holding the reader's name and the card's PIN; the entries follow the file key store's rules and
 * are kept in the card's keys.p12 under the PIN; store(null, null) saves them, store(null, newPin)
 * changes the PIN.
 */
public class TokenKeyStoreSpi extends FileKeyStoreSpi {

	/** The card opened by the last load: the key pair generator makes its keys there. */
	private static TokenKeyStoreSpi opened;

	private final String storageName;
	private String readerName;
	private AKToken token;
	private char[] pin;

	public TokenKeyStoreSpi(String storageName) {
		this.storageName = storageName;
	}

	/** A wrong PIN gives an IOException caused by KalkanException(WRONG_PIN), a blocked one by KalkanException(BLOCKED_PIN). */
	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException {
		entries.clear();
		String reader = new String(Streams.readAll(stream), StandardCharsets.UTF_8);
		try {
			token = TokenDispatcher.INSTANCE.instantiateToken(storageName, reader, null);
			token.verifyPin(password);
		} catch (KalkanException e) {
			throw new IOException(e.getMessage(), e);
		}
		if (token.getKeysFile().isFile()) {
			try (InputStream in = new FileInputStream(token.getKeysFile())) {
				readPkcs12(in, password);
			}
		}
		readerName = reader;
		pin = password.clone();
		opened = this;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException {
		if (password != null) {
			token.changePin(password);
			pin = password.clone();
		}
		try (OutputStream out = new FileOutputStream(token.getKeysFile())) {
			writePkcs12(out, pin);
		}
	}

	/** Keeps the key made on the card in the spec's reader under the spec's alias. */
	static void putKey(AKAlgorithmParameterSpec spec, PrivateKey key) throws IOException {
		TokenKeyStoreSpi card = opened;
		if (card == null || !card.readerName.equals(spec.getReaderName())) {
			throw new IOException("The card in the reader " + spec.getReaderName() + " is not open");
		}
		card.engineSetKeyEntry(spec.getAlias(), key, null, null);
		card.engineStore(null, null);
	}
}
