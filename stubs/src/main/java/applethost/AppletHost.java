/*
 * Stand-in for the browser's applet host (the Java plug-in), which no browser has any more: see
 * README.md. It does the host's part for one page: gives the Applet its parameters through an
 * AppletStub, calls init() and then changePassword with the page's callback "onPasswordChanged".
 * The page is the stand-in netscape.javascript.JSObject, which prints each call.
 * Arguments: language storage file oldPassword newPassword
 */
package applethost;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import kz.gov.quaberex.knca.applet.Applet;

public class AppletHost {

	public static void main(String[] args) {
		Applet applet = new Applet();
		applet.setStub(new AppletStub() {
			public String getParameter(String name) {
				return "language".equals(name) ? args[0] : null;
			}

			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return null;
			}

			public URL getCodeBase() {
				return null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		applet.init();
		applet.changePassword(args[1], args[2], args[3], args[4], "onPasswordChanged");
	}
}
