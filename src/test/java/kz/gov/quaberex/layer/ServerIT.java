/*
 * Starts the packaged server once for the class and talks to it over its client connection the way
 * a page does. The tests check the greeting, heartbeat, JSON method calls and refusal of non-local
 * clients, and the stop is checked after all tests.
 */
package kz.gov.quaberex.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Inet4Address;
import java.net.NetworkInterface;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server started from its jar as the README says, called as a page calls it.
 */
public class ServerIT {

	private static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = TestServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// After close, the process must have ended and printed its stop message.
		server.close();
		assertTrue("Enter stops the server", server.hasEnded());
		assertTrue(server.output().contains("Server stopped."));
	}

	@Test
	public void answersVersionHeartbeatAndCalls() throws Exception {
		try (TestServer.Client client = server.connect("127.0.0.1")) {
			// The version arrives right after connecting, before any request.
			assertEquals("{\"result\":{\"version\":\"1.0.0\"}}", client.receive());
			assertEquals("--heartbeat--", client.call("--heartbeat--"));
			// A call echoes its uuid; getTryCount answers -1 with error code NONE.
			assertEquals(new JSONObject("{\"result\":-1,\"errorCode\":\"NONE\",\"uuid\":\"7\"}").toMap(),
					new JSONObject(client.call("{\"uuid\":\"7\",\"method\":\"getTryCount\",\"args\":[]}")).toMap());
			String unknown = new JSONObject(client.call("{\"uuid\":\"8\",\"method\":\"noSuchMethod\",\"args\":[1]}")).getString("errorCode");
			// An unknown method reports the reflection exception's class name as its error code.
			assertTrue(unknown, unknown.startsWith("java.lang.NoSuchMethodException"));
		}
	}

	/**
	 * NanoHTTPD reports every loopback address as 127.0.0.1, so the client connects from this
	 * machine's own network address.
	 */
	@Test
	public void refusesNonLocalClient() throws Exception {
		String address = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
				.filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElseThrow().getHostAddress();
		try (TestServer.Client client = server.connect(address)) {
			// The greeting still arrives; the first call is then answered by a close with code
			// 1008.
			client.receive();
			assertEquals("CLOSE 1008 I am able to handle requests only from localhost!",
					client.call("{\"uuid\":\"1\",\"method\":\"getTryCount\",\"args\":[]}"));
		}
	}
}
