/*
 * Stand-in for card readers with cards in them (PC/SC), which are not here: see README.md.
 */
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * TerminalFactory type "FOLDER": the readers are the subfolders of the folder named by the system
 * property kalkan.tokens.dir, each named as the reader and holding a card (its token.properties
 * and keys, read by the token stand-in in kz.gov.quaberex.kalkan.pcsc).
 */
public class CardReaders extends TerminalFactorySpi {

	public static final String DIR_PROPERTY = "kalkan.tokens.dir";
	public static final String TYPE = "FOLDER";

	public CardReaders(Object params) {
	}

	/** The folder of the card in the reader of that name. */
	public static File folder(String readerName) {
		return new File(System.getProperty(DIR_PROPERTY, ""), readerName);
	}

	@Override
	protected CardTerminals engineTerminals() {
		return new CardTerminals() {

			@Override
			public List<CardTerminal> list(State state) {
				List<CardTerminal> readers = new ArrayList<>();
				File[] folders = new File(System.getProperty(DIR_PROPERTY, "")).listFiles(File::isDirectory);
				if (folders != null && (state == State.ALL || state == State.CARD_PRESENT)) {
					Arrays.sort(folders);
					for (File folder : folders) {
						readers.add(new Reader(folder.getName()));
					}
				}
				return readers;
			}

			@Override
			public boolean waitForChange(long timeout) throws CardException {
				throw new CardException("The stand-in's readers do not change");
			}
		};
	}

	/** A reader that always holds its card. */
	private static final class Reader extends CardTerminal {

		private final String name;

		Reader(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isCardPresent() {
			return true;
		}

		@Override
		public Card connect(String protocol) throws CardException {
			throw new CardException("The stand-in's cards are read by the token stand-in, not by APDUs");
		}

		@Override
		public boolean waitForCardPresent(long timeout) {
			return true;
		}

		@Override
		public boolean waitForCardAbsent(long timeout) throws CardException {
			throw new CardException("The stand-in's cards stay in their readers");
		}
	}
}
