package kz.gov.quaberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import kz.gov.quaberex.layer.SslUtil;
import kz.gov.quaberex.layer.UpdateChecker;

/**
 * The update check as the program runs it at start (the jar's version is 1.0.0), against an
 * update server on this machine with the bundled keystore's server key. Not in the package
 * kz.gov.quaberex.layer: a test class there, loaded first from test-classes, would give that
 * package no manifest and the server no version.
 */
public class UpdateCheckerIT {

	private static HttpsServer server;
	private static volatile String xml; // null: 404

	@BeforeClass
	public static void start() throws Exception {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SslUtil.createSslContext()));
		server.createContext("/", exchange -> {
			byte[] body = (xml == null) ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders((xml == null) ? 404 : 200, (xml == null) ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("knca.updateURL", "https://127.0.0.1:" + server.getAddress().getPort() + "/update.xml");
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static String update(String version) {
		return "<update><version>" + version + "</version><details>Исправлены ошибки.</details>"
				+ "<jar>https://127.0.0.1/security.jar</jar><setupexe>https://127.0.0.1/setup.exe</setupexe></update>";
	}

	/** Runs the check; returns the dialog it shows, or null when it ends without one. */
	private static JDialog check(String body) throws Exception {
		xml = body;
		Thread checker = new Thread(new UpdateChecker());
		checker.start();
		while (checker.isAlive()) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					return (JDialog) w;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** Presses the dialog's button (text null: its only one) and returns the dialog's message. */
	private static String press(JDialog dialog, String text) throws Exception {
		JButton button = button(dialog, text);
		SwingUtilities.invokeAndWait(button::doClick);
		assertTrue(!dialog.isShowing());
		return ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage().toString();
	}

	private static JButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof JButton && (text == null || text.equals(((JButton) k).getText()))) {
				return (JButton) k;
			}
			JButton b = (k instanceof Container) ? button((Container) k, text) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	@Test
	public void offersNewerVersion() throws Exception {
		JDialog dialog = check(update("1.0.1"));
		assertEquals("Обновление", dialog.getTitle());
		String message = press(dialog, "Отмена");
		assertTrue(message, message.endsWith(" 1.0.1\nИсправлены ошибки."));
	}

	@Test
	public void comparesVersionsPartByPart() throws Exception {
		assertTrue(press(check(update("1.0.0.1")), "Отмена").contains("1.0.0.1"));
		assertTrue(press(check(update("1.0.10")), "Отмена").contains("1.0.10"));
		for (String version : new String[] { "1.0.0", "1.0", "0.10.0" }) {
			assertNull(version, check(update(version)));
		}
	}

	@Test
	public void failuresShowTheirDialogs() throws Exception {
		assertTrue(press(check("<update><version>1.0.1</version"), null).startsWith("Не удалось прочитать файл обновления"));
		assertTrue(press(check(null), null).startsWith("Не удалось проверить обновление"));
	}
}
