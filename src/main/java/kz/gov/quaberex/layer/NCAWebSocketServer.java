/*
 * Starts a local WebSocket server. main reads an optional port and a colon-separated list of
 * service class names, starts the update check on its own thread and builds a tray icon whose menu
 * holds the logging toggle and exit items. It then creates the server, which instantiates each
 * service reflectively, switches it to TLS using the context from SslUtil and starts it. Each
 * connection gets an RpcWebSocket that calls methods on the shared services array.
 */
package kz.gov.quaberex.layer;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.net.ssl.SSLContext;

public class NCAWebSocketServer extends NanoWSD {
	/**
	 * Zero-length arrays used only as type probes: RpcWebSocket calls isInstance on them to decide
	 * whether a JSON array becomes an int[] or a String[].
	 */
	static final int[] emptyIntArray = new int[] {};
	static final String[] emptyStringArray = new String[] {};
	public static final String implementationVersion = NCAWebSocketServer.class
			.getPackage().getImplementationVersion();
	public static String osName = System.getProperty("os.name").toLowerCase();
	private static String userHome = System.getProperty("user.home");
	/**
	 * Shared with LogToggleListener, which clears this flag and redirects output into the two
	 * files below in the user's home directory.
	 */
	static boolean loggingDisabled = true;
	static File logFile = new File(userHome + "/ncalayerout.log"),
			errorLogFile = new File(userHome + "/ncalayererr.log");

	/**
	 * Holds one instance per configured class, in list order; RpcWebSocket searches them in this
	 * order, so the first match wins.
	 */
	Object[] services;

	private NCAWebSocketServer(int port, String servicesList)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException {
		super(port);
		// For example "a.B:c.D" yields two services. Each class needs an accessible no-argument
		// constructor, or construction throws and main reports the error.
		String[] serviceClasses = servicesList.split(":");
		services = new Object[serviceClasses.length];
		for (int i = 0; i < serviceClasses.length; ++i) {
			Class<?> service = Class.forName(serviceClasses[i]);
			services[i] = service.newInstance();
		}
	}

	@Override
	protected WebSocket openWebSocket(IHTTPSession handshake) {
		return new RpcWebSocket(this, handshake);
	}

	public static void main(String[] args) {
		int port = 13579;
		String servicesList = "kz.gov.quaberex.knca.applet.MainApplet:kz.gov.quaberex.knca.applet.Applet";
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		}
		if ((args.length >= 2) && (!args[1].isEmpty())) {
			servicesList = args[1];
		}

		// Check for updates
		Runnable updateChecker = new UpdateChecker();
		Thread updateThread = new Thread(updateChecker);
		updateThread.start();

		TrayIcon trayIcon = null;
		try {
			if (SystemTray.isSupported()) {
				// Get system tray and create the tray icon.
				SystemTray tray = SystemTray.getSystemTray();
				URL imageURL = NCAWebSocketServer.class
						.getResource("/icon.png");
				Image image = Toolkit.getDefaultToolkit().getImage(imageURL);
				trayIcon = new TrayIcon(image);

				// Tooltip of the tray icon.
				trayIcon.setToolTip("NCALayer (НУЦ РК)");

				// Create pop-up menu and its items
				PopupMenu menu = new PopupMenu();

				// NCALayer version info
				menu.add("NCALayer " + implementationVersion);

				// Logger button
				MenuItem logItem = new MenuItem("Включить журналирование");
				menu.add(logItem);
				logItem.addActionListener(new LogToggleListener(logItem));

				// Exit button
				menu.addSeparator();
				MenuItem exitItem = new MenuItem("Выход");
				menu.add(exitItem);
				exitItem.addActionListener(new ExitListener());

				// Add pop-up menu.
				trayIcon.setPopupMenu(menu);
				tray.add(trayIcon);
			} else {
				System.out.println("Tray is not supported");
			}

			NanoWSD server = new NCAWebSocketServer(port, servicesList);

			// SSL context backed by the bundled keystore
			SSLContext sc = SslUtil.createSslContext();
			if (osName.contains("windows") || osName.contains("mac os x")) {
				SslUtil.installCertificates();
			}
			server.makeSecure(sc.getServerSocketFactory(),
					new String[] { "TLSv1.2", "TLSv1.3" });

			// The argument is the socket read timeout in milliseconds: 1200000 ms is twenty
			// minutes.
			server.start(1200000);

			// Without a tray there is no exit menu item, so the console path blocks until Enter is
			// pressed and then stops the server.
			if (SystemTray.isSupported()) {
				trayIcon.displayMessage("NCALayer (http://quaberex.gov.kz)",
						"Приложение запущено! Порт: " + port,
						TrayIcon.MessageType.INFO);
			} else {
				System.out.println("Server started, hit Enter to stop.\n");
				try {
					System.in.read();
				} catch (IOException ignored) {
				}
				server.stop();
				System.out.println("Server stopped.\n");
			}
		} catch (Exception e) {
			// trayIcon is still null if the tray is unsupported or setup failed before the icon
			// was created; in that case only the stack trace is printed.
			if (trayIcon != null) {
				Image errimage = Toolkit.getDefaultToolkit().getImage(
						NCAWebSocketServer.class.getResource("/iconerror.png"));
				trayIcon.setImage(errimage);
				trayIcon.displayMessage(
						"NCALayer (http://quaberex.gov.kz)",
						"Не удалось запустить приложение! Попробуйте перезапустить!\n"
								+ e.getLocalizedMessage(),
						TrayIcon.MessageType.ERROR);
				trayIcon.setToolTip("Приложение НУЦ РК. Ошибка запуска!");
			}
			e.printStackTrace();
		}
	}
}
