/*
 * Tests TSPUtil and TSPTest against a time-stamp authority that TsaServer serves over HTTP on
 * localhost port 8080; it is started before each test and stopped after it. The knca.tsaURL system
 * property is set to that server's URL. One test captures TSPTest's console output, both with the
 * server up and with it down. Another requests stamps over several hash, policy and method
 * combinations. A third calls TsaServer.answer directly and checks that TimeStampResponse.validate
 * refuses a reply to a different nonce or hash.
 */
package kz.gov.quaberex.provider.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Provider;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kz.gov.quaberex.kalkan.tsp.TSPException;
import kz.gov.quaberex.kalkan.tsp.TimeStampRequest;
import kz.gov.quaberex.kalkan.tsp.TimeStampRequestGenerator;
import kz.gov.quaberex.kalkan.tsp.TimeStampResponse;
import kz.gov.quaberex.provider.utils.verifier.TSPTest;
import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;
import kz.gov.quaberex.reference.TSAPolicy;
import standin.TsaServer;

public class TSPUtilTest {

	private final Provider p = ProviderUtil.loadKalkanProvider();
	private HttpServer tsa;

	@Before
	public void startTsa() throws Exception {
		// Set before the server starts; a system property stays set for the rest of the JVM.
		System.setProperty("knca.tsaURL", "http://localhost:8080/tsp");
		// A fixed port, so another process already on 8080 makes every test fail here.
		tsa = TsaServer.start(8080, "/tsp");
	}

	@After
	public void stopTsa() {
		tsa.stop(0);
	}

	/**
	 * Runs TSPTest.main with stdout or stderr, chosen by err, sent into a buffer. The finally
	 * block restores that stream even if main throws, and the other stream is left alone.
	 */
	private static String run(boolean err) {
		PrintStream old = err ? System.err : System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (err) System.setErr(new PrintStream(buf, true)); else System.setOut(new PrintStream(buf, true));
		try {
			TSPTest.main(new String[0]);
		} finally {
			if (err) System.setErr(old); else System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	public void tspTestPrintsGrantedStampThenConnectionError() throws Exception {
		// Cut down to the whole second because the printed date has no milliseconds. For example,
		// 12:00:00.700 becomes 12:00:00.000, so a stamp printed as 12:00:00 still satisfies gen >=
		// before.
		long before = System.currentTimeMillis() / 1000 * 1000;
		String out = run(false);
		long after = System.currentTimeMillis();
		assertTrue(out, out.startsWith("Operation Okay"));
		// The output must name the TsaServer's certificate subject.
		assertTrue(out, out.contains("CN=TSA stand-in"));
		Matcher m = Pattern.compile("getGenTime\\(\\) = (.+)").matcher(out);
		assertTrue(out, m.find());
		// Parses the default Date.toString pattern, with US month and day names.
		long gen = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(m.group(1).trim()).getTime();
		assertTrue(out, gen >= before && gen <= after);

		// With the server stopped, TSPTest must report a ConnectException on stderr. The server is
		// then started again so that @After has one to stop.
		tsa.stop(0);
		assertTrue(run(true).contains("java.net.ConnectException"));
		tsa = TsaServer.start(8080, "/tsp");
	}

	@Test
	public void postAndGetStampsAnswerTheRequestAndValidate() throws Exception {
		// Each row is a hash algorithm, a policy and a request method; the GET row uses the
		// GOST_GT policy.
		Object[][] cases = { { KalkanHashAlgorithm.HASH_SHA1, TSAPolicy.TSA_GOST, KNCAServiceRequestMethod.POST },
				{ KalkanHashAlgorithm.HASH_SHA256, TSAPolicy.TSA_RSA, KNCAServiceRequestMethod.POST },
				{ KalkanHashAlgorithm.HASH_SHA1, TSAPolicy.TSA_GOST_GT, KNCAServiceRequestMethod.GET } };
		byte[] data = "данные".getBytes("UTF-8");
		for (Object[] c : cases) {
			KalkanHashAlgorithm alg = (KalkanHashAlgorithm) c[0];
			TimeStampResponse resp = TSPUtil.getTimeStampResponse(data, alg, (TSAPolicy) c[1], (KNCAServiceRequestMethod) c[2], p);
			// Any exception from validation fails the test before the field checks.
			TSPUtil.validateTimeStampToken(resp.getTimeStampToken(), p);
			TimeStampTokenInfo info = resp.getTimeStampToken().getTimeStampInfo();
			// The stamp must echo the requested hash OID, the provider's digest of the same bytes,
			// and the requested policy.
			assertEquals(alg.getId(), info.getMessageImprintAlgOID().getId());
			assertArrayEquals(MessageDigest.getInstance(alg.getId(), p).digest(data), info.getMessageImprintDigest());
			assertEquals(((TSAPolicy) c[1]).getId(), info.getPolicy().getId());
		}
	}

	/**
	 * A SHA-256 request under the RSA policy that asks for the TSA certificate; only the hash and
	 * the nonce vary between calls.
	 */
	private static TimeStampRequest request(byte[] hash, long nonce) {
		TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
		gen.setCertReq(true);
		gen.setReqPolicy(TSAPolicy.TSA_RSA.getId());
		return gen.generate(KalkanHashAlgorithm.HASH_SHA256.getId(), hash, BigInteger.valueOf(nonce));
	}

	@Test
	public void responseToAnotherRequestIsRefused() throws Exception {
		// Used without HTTP: answer takes the DER request bytes and returns the encoded response.
		TsaServer server = new TsaServer("/tsp");
		byte[] hash = MessageDigest.getInstance("SHA-256").digest("a".getBytes());
		byte[] other = MessageDigest.getInstance("SHA-256").digest("b".getBytes());
		TimeStampRequest req = request(hash, 1);
		// The answer to req itself must validate, so any refusal below comes from the mismatch
		// alone.
		new TimeStampResponse(new ByteArrayInputStream(server.answer(req.getEncoded()))).validate(req);
		// One request differs from req only in its nonce (2 instead of 1), the other only in its
		// hash.
		for (TimeStampRequest another : new TimeStampRequest[] { request(hash, 2), request(other, 1) }) {
			TimeStampResponse resp = new TimeStampResponse(new ByteArrayInputStream(server.answer(another.getEncoded())));
			try {
				resp.validate(req);
				fail("a response to another request was taken");
			} catch (TSPException expected) {
			}
		}
	}
}
