/*
 * Runs once on a background thread at startup. It fetches an update XML file over HTTPS and reads
 * the version, the details and a platform-specific download link. If the running version is older,
 * it asks the user whether to download and opens the link in the browser. The connection uses the
 * bundled TLS context, so it trusts the keystore's certificates. parseUpdateXml fills the three
 * fields, and run reads them afterwards.
 */
package kz.gov.quaberex.layer;

import java.awt.Desktop;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JOptionPane;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public final class UpdateChecker implements Runnable {

	private String latestVersion = null;
	private String releaseDetails = null;
	private String downloadUrl = null;

	private void parseUpdateXml(InputStream in) throws XMLStreamException {
		XMLInputFactory xif = XMLInputFactory.newInstance();
		// With DTD support off, DOCTYPE declarations and the entities they define are not
		// processed.
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);

		XMLEventReader reader = xif.createXMLEventReader(in);
		boolean isVersionElement = false,
				isDetailsElement = false,
				isUrlElement = false;
		// Each matching start tag sets a flag; the next character event stores its text and clears
		// the flag. On Windows the link comes from setupexe, elsewhere from jar. Text split over
		// several character events keeps only the first piece, and a missing element leaves its
		// field null.
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			switch (event.getEventType()) {
			case XMLStreamConstants.START_ELEMENT:
				StartElement startElement = event.asStartElement();
				String elementName = startElement.getName()
						.getLocalPart();
				if (elementName.equals("version")) {
					isVersionElement = true;
				}
				if (elementName.equals("details")) {
					isDetailsElement = true;
				}
				if (NCAWebSocketServer.osName.contains("windows")) {
					if (elementName.equals("setupexe")) {
						isUrlElement = true;
					}
				} else {
					if (elementName.equals("jar")) {
						isUrlElement = true;
					}
				}
				break;
			case XMLStreamConstants.CHARACTERS:
				Characters characters = event.asCharacters();
				if (isVersionElement) {
					latestVersion = characters.getData();
					isVersionElement = false;
				}
				if (isDetailsElement) {
					releaseDetails = characters.getData();
					isDetailsElement = false;
				}
				if (isUrlElement) {
					downloadUrl = characters.getData();
					isUrlElement = false;
				}
			}
		}
	}

	/**
	 * Compares dot-separated numeric parts from the left and returns -1, 0 or 1. For example,
	 * 1.0.9 against 1.0.10 stops at the third part and compares 9 with 10 to give -1. 1.0 against
	 * 1.0.0 gives -1 because the shorter list counts as lower. A differing non-numeric part throws
	 * NumberFormatException.
	 */
	private static int compareVersions(String currentVersion, String latestVersion) {
		String[] currentVersionParts = currentVersion.split("\\."),
				latestVersionParts = latestVersion.split("\\.");

		int i = 0;
		while (i < currentVersionParts.length
				&& i < latestVersionParts.length
				&& currentVersionParts[i].equals(latestVersionParts[i])) {
			i++;
		}

		if (i < currentVersionParts.length
				&& i < latestVersionParts.length) {
			int diff = Integer.valueOf(currentVersionParts[i]).compareTo(
					Integer.valueOf(latestVersionParts[i]));
			return Integer.signum(diff);
		}

		return Integer.signum(currentVersionParts.length - latestVersionParts.length);
	}

	@Override
	public final void run() {
		String ncaUpdateFile = System.getProperty("knca.updateURL", "https://crl.quaberex.gov.kz/updates/ncalayer.xml");
		try {
			HttpsURLConnection con = (HttpsURLConnection)
					new URL(ncaUpdateFile).openConnection();

			SSLContext sc = SslUtil.createSslContext();
			con.setSSLSocketFactory(sc.getSocketFactory());

			try (InputStream in = con.getInputStream()) {
				// parse update xml file.
				parseUpdateXml(in);
			}

			String currentVersion = NCAWebSocketServer.implementationVersion;
			// No prompt appears when the jar manifest has no implementation version. A null
			// latestVersion makes split throw, and the generic handler below catches it.
			if (currentVersion != null && compareVersions(currentVersion,
					latestVersion) < 0) {

				Object[] options = { "Загрузить", "Отмена" };
				int n = JOptionPane.showOptionDialog(null,
						"Доступно обновление NCALayer " + latestVersion + "\n" + releaseDetails,
						"Обновление",
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						options,
						options[0]);

				// Custom options make the first button return index 0, which equals OK_OPTION; the
				// second button gives 1 and closing the dialog gives -1.
				if (n == JOptionPane.OK_OPTION) {

					Desktop desktop = null;
					if (Desktop.isDesktopSupported()) {
						desktop = Desktop.getDesktop();
					}
					if (desktop != null) {
						if (desktop.isSupported(Desktop.Action.BROWSE)) {
							try {
								desktop.browse(new URL(downloadUrl).toURI());
							} catch (Exception e1) {
								JOptionPane.showMessageDialog(null,
										"Неправильная ссылка для скачивания обновления",
										"Проверка обновления",
										JOptionPane.ERROR_MESSAGE);
								System.err.println(e1.getMessage());
							}
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			// getInputStream reports a missing file as FileNotFoundException, and an unreadable
			// one arrives as XMLStreamException below. Both show a dialog, while other failures,
			// such as no connection, only go to standard error.
			JOptionPane.showMessageDialog(null,
					"Не удалось проверить обновление NCALayer.\n"
							+ "Пожалуйста, убедитесь, что у вас установлена последняя версия.",
					"Проверка обновления",
					JOptionPane.ERROR_MESSAGE);
			System.err.println(e.getMessage());
		} catch (XMLStreamException e) {
			JOptionPane.showMessageDialog(null,
					"Не удалось прочитать файл обновления NCALayer.\n"
							+ "Пожалуйста, убедитесь, что у вас установлена последняя версия.",
					"Проверка обновления",
					JOptionPane.ERROR_MESSAGE);
			System.err.println(e.getMessage());
		} catch (Exception e) {
			System.err.println("Не удалось подключиться к серверу обновлений.\n"
					+ e.getMessage());
		}
	}
}
