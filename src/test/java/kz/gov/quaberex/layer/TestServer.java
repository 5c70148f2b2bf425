/*
 * Launches the packaged server jar in a child JVM on a free port, gathers its merged stdout and
 * stderr on a daemon thread into a shared buffer, and lets tests wait for text in it. start picks
 * the port, builds the command and blocks until the startup line appears. close then writes a
 * newline to the child's stdin and waits for it to exit. Client opens a TLS socket that trusts
 * only the entries of the keystore resource and performs a WebSocket upgrade in its constructor.
 * Its send, receive and call methods then frame text messages by hand on that socket.
 */
package kz.gov.quaberex.layer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: starts the packaged server as a user does ({@code java -jar}, under the test's
 * display) and talks to it over TLS WebSocket as a page does, trusting the bundled keystore.
 */
public final class TestServer implements Closeable {

	private final Process process;
	/**
	 * A StringBuffer, because the reader thread appends while test threads read through
	 * awaitOutput and output; it keeps every line for the life of the process.
	 */
	private final StringBuffer output = new StringBuffer();
	public final int port;

	private TestServer(int port, List<String> command) throws IOException {
		this.port = port;
		// Merging stderr into stdout lets one reader drain both pipes, so neither fills up and
		// stalls the child.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					output.append(line).append('\n');
				}
			} catch (IOException ignored) {
			}
		});
		// Daemon, so a child that never closes its output cannot keep the test JVM alive; the loop
		// ends when the child's stream reaches end of file.
		reader.setDaemon(true);
		reader.start();
	}

	/** Starts the jar on a free port with the given JVM options and waits until it is serving. */
	public static TestServer start(String... jvmOptions) throws Exception {
		int port;
		// Port 0 makes the OS choose a free port; the socket is closed again so the child can bind
		// that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-Dknca.updateURL=https://127.0.0.1:1/");
		// Caller options come after the fixed update URL and before -jar, so they are JVM options,
		// not program arguments.
		command.addAll(List.of(jvmOptions));
		command.add("-jar");
		// The jar comes from the server.jar system property, defaulting to the Maven target path,
		// resolved against the test's working directory.
		command.add(new File(System.getProperty("server.jar", "target/security-1.0.0.jar")).getAbsolutePath());
		command.add(String.valueOf(port));
		TestServer server = new TestServer(port, command);
		// If the startup line never shows, awaitOutput throws AssertionError and start returns no
		// server.
		server.awaitOutput("Server started, hit Enter to stop.");
		return server;
	}

	public void awaitOutput(String text) throws InterruptedException {
		// Polls every 100 ms for up to 60 seconds. The text may be anywhere in the output,
		// including output from before the call, so waiting twice for the same text returns at
		// once.
		long end = System.currentTimeMillis() + 60000;
		while (!output.toString().contains(text)) {
			// A child that has died fails at once rather than waiting out the minute, and the
			// message carries all output so far.
			if (System.currentTimeMillis() > end || !process.isAlive()) {
				throw new AssertionError("no \"" + text + "\" in the server's output:\n" + output);
			}
			Thread.sleep(100);
		}
	}

	public String output() {
		return output.toString();
	}

	/** Hits Enter, as the console asks, and waits for the process to end. */
	@Override
	public void close() throws IOException {
		try {
			OutputStream in = process.getOutputStream();
			// One newline answers the console's prompt to hit Enter.
			in.write('\n');
			in.flush();
			// Up to 20 seconds for the child to exit on its own, after which it is killed.
			if (!process.waitFor(20, TimeUnit.SECONDS)) {
				process.destroyForcibly();
			}
		} catch (InterruptedException e) {
			process.destroyForcibly();
		}
	}

	public boolean hasEnded() {
		return !process.isAlive();
	}

	/** A WebSocket client connected from the given address of this machine to the server on it. */
	public Client connect(String address) throws Exception {
		return new Client(address, port);
	}

	public static final class Client implements Closeable {

		private final SSLSocket socket;
		private final DataInputStream in;
		private final OutputStream out;

		Client(String address, int port) throws Exception {
			KeyStore trusted = KeyStore.getInstance("JKS");
			trusted.load(TestServer.class.getResourceAsStream("/keystore.jks"), "CX9c94kP".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			socket = (SSLSocket) context.getSocketFactory().createSocket();
			// Binding the local end to the given address makes the server see the connection come
			// from that address; port 0 lets the OS pick the local port.
			socket.bind(new InetSocketAddress(address, 0));
			socket.connect(new InetSocketAddress(address, port), 10000);
			// Each later read blocks at most 120 seconds before a SocketTimeoutException.
			socket.setSoTimeout(120000);
			// An explicit handshake makes TLS failures show here, before the upgrade request is
			// written.
			socket.startHandshake();
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			// Only the status line of the answer is checked below, not its headers.
			out.write(("GET / HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			StringBuilder head = new StringBuilder();
			// Reads the response head one byte at a time up to the blank line, so no frame bytes
			// after the head are taken into it; each byte becomes one char, which suits the ASCII
			// head.
			while (!head.toString().endsWith("\r\n\r\n")) {
				head.append((char) in.readUnsignedByte());
			}
			// Any other status, such as a 400, fails the connect with the whole head in the
			// message.
			if (!head.toString().startsWith("HTTP/1.1 101")) {
				throw new IOException("no upgrade: " + head);
			}
		}

		/** Sends a masked text frame. */
		public void send(String text) throws IOException {
			byte[] payload = text.getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			// 0x81 is FIN plus opcode 1: one complete text frame.
			frame.write(0x81);
			// Client frames carry the mask bit 0x80. Lengths up to 125 fit in the 7-bit field, so
			// 5 bytes give 0x85.
			if (payload.length < 126) {
				frame.write(0x80 | payload.length);
			} else {
				// 126 means a 16-bit big-endian length follows; for 300 bytes the next writes are
				// 0x01 and 0x2C, because write keeps only the low 8 bits of the int.
				frame.write(0x80 | 126);
				frame.write(payload.length >> 8);
				frame.write(payload.length);
			}
			// A fixed mask key. Byte i is XORed with mask[i % 4], so byte 5 uses mask[1] = 2.
			byte[] mask = { 1, 2, 3, 4 };
			frame.write(mask);
			for (int i = 0; i < payload.length; i++) {
				frame.write(payload[i] ^ mask[i % 4]);
			}
			out.write(frame.toByteArray());
			out.flush();
		}

		/**
		 * The next frame: a text frame's text, or for a close frame "CLOSE <code> <reason>".
		 */
		public String receive() throws IOException {
			// The low four bits of the first byte are the opcode; FIN and reserved bits are
			// dropped, so a fragmented message comes back one frame per call.
			int opcode = in.readUnsignedByte() & 0x0F;
			// Drops the mask bit; no mask key is read, so server frames are taken as unmasked.
			long length = in.readUnsignedByte() & 0x7F;
			// 126 and 127 mean a 16-bit or 64-bit length follows, read big-endian by
			// DataInputStream.
			if (length == 126) {
				length = in.readUnsignedShort();
			} else if (length == 127) {
				length = in.readLong();
			}
			// readFully blocks until the whole payload has arrived, or throws EOFException if the
			// stream ends first.
			byte[] payload = new byte[(int) length];
			in.readFully(payload);
			if (opcode == 0x8) {
				// A close payload starts with a 2-byte big-endian status, so 0x03 0xE8 gives 1000;
				// the rest is the UTF-8 reason.
				int code = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
				return "CLOSE " + code + " " + new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8);
			}
			return new String(payload, StandardCharsets.UTF_8);
		}

		/** Sends a call and returns the answer. */
		public String call(String message) throws IOException {
			// The next frame is taken as the answer, whatever message it belongs to.
			send(message);
			return receive();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
