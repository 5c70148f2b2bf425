/*
 * Runs the applet host's main entry with a password-change command and checks what it tells the
 * page. Output is captured from System.out, where each page call appears as a JSON line starting
 * with {"call". Those lines must be exactly a no-argument AppletIsReady, then onPasswordChanged
 * carrying the result that a fresh Applet gives for the same arguments.
 */
package kz.gov.quaberex.knca.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import applethost.AppletHost;
import netscape.javascript.JSObject;

/**
 * Applet in its applet host, the page being the stand-in window. Runs in the surefire execution
 * "applet-host", whose --limit-modules leaves out the JDK's own netscape.javascript.
 */
public class AppletHostTest {

	@Test
	public void initAndCallbackCallThePage() throws Exception {
		// Skips unless JSObject comes from the unnamed module, that is, from the test classpath
		// rather than the JDK module.
		assumeFalse("needs the stand-in JSObject", JSObject.class.getModule().isNamed());
		String[] args = { "ru", "PKCS12", new File("target/none.p12").getAbsolutePath(), "123456", "Abc1234567" };
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			AppletHost.main(args);
			// Polls every 100 ms and gives up after about 10 seconds, in case the callback is
			// printed after main returns.
			for (int i = 0; i < 100 && !printed.toString("UTF-8").contains("onPasswordChanged"); i++) {
				Thread.sleep(100);
			}
		} finally {
			System.setOut(out);
		}
		List<Object> calls = printed.toString("UTF-8").lines().filter(l -> l.startsWith("{\"call\""))
				.map(l -> new JSONObject(l).toMap()).collect(Collectors.toList());
		// Same storage, path and passwords as the host got, so both runs must end with the same
		// result.
		ResultWrapper direct = new Applet().changePassword(args[1], args[2], args[3], args[4]);
		// The new password is ten characters long, so the direct call fails the pattern check, and
		// the page must receive that same error result.
		assertEquals("CHANGEPASS_INCORRECT_NEWPASS_PATTERN", direct.getErrorCode());
		assertEquals(List.of(new JSONObject().put("call", "AppletIsReady").put("args", new JSONArray()).toMap(),
				new JSONObject().put("call", "onPasswordChanged").put("args", new JSONArray().put(new JSONObject(direct))).toMap()),
				calls);
	}
}
