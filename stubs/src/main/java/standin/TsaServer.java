/*
 * Stand-in for a time-stamp authority (TSA, RFC 3161 over HTTP), which cannot be had: see README.md.
 */
package standin;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;

/**
 * A TSA on http://localhost:port/path: makes an RSA key and a self-signed certificate (extended key
 * usage timeStamping, critical) at start and answers each request, sent by POST
 * (application/timestamp-query) or by GET (the request's Base64 after the path), with a time stamp
 * of the request's imprint and nonce under the request's policy, at the time now.
 * Arguments: [port (8080)] [path (/tsp)].
 */
public class TsaServer {

	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
	private final TimeStampResponseGenerator responses;
	private final String path;

	public TsaServer(String path) throws Exception {
		this.path = path;
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name dn = new X500Name("CN=TSA stand-in, O=Security, C=KZ");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now),
				new Date(now - 3600000L), new Date(now + 365 * 86400000L), dn, kp.getPublic());
		cb.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		X509CertificateHolder cert = cb.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()));
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", kp.getPrivate(), cert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				KNCAObjectIdentifiers.tsa_rsa_policy);
		tokens.addCertificates(new JcaCertStore(List.of(cert)));
		// no policy set: the request's policy is accepted and stamped
		responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
	}

	/** The DER time-stamp response to a DER time-stamp request. */
	public byte[] answer(byte[] request) throws Exception {
		TimeStampRequest req = new TimeStampRequest(request);
		return responses.generate(req, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] req;
			if ("POST".equals(ex.getRequestMethod())) {
				req = ex.getRequestBody().readAllBytes();
			} else {
				String rest = ex.getRequestURI().getRawPath().substring(path.length());
				req = Base64.decode(rest.startsWith("/") ? rest.substring(1) : rest);
			}
			byte[] resp = answer(req);
			ex.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			ex.sendResponseHeaders(200, resp.length);
			ex.getResponseBody().write(resp);
		} catch (Exception e) {
			System.err.println("TSA: bad request: " + e);
			ex.sendResponseHeaders(400, -1);
		} finally {
			ex.close();
		}
	}

	/** Starts the TSA on localhost:port at the path. */
	public static HttpServer start(int port, String path) throws Exception {
		TsaServer tsa = new TsaServer(path);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(path, tsa::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String path = args.length > 1 ? args[1] : "/tsp";
		start(port, path);
		System.out.println("TSA on http://localhost:" + port + path);
	}
}
