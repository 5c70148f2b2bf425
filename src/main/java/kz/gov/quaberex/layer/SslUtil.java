/*
 * Loads the bundled JKS keystore into a static field and builds a TLS context whose keys and
 * trusted certificates both come from it. installCertificates copies the keystore's CA
 * certificates into the operating system's root store. createSslContext must run first, since
 * installCertificates reads the field it sets.
 */
package kz.gov.quaberex.layer;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import kz.gov.quaberex.kalkan.asn1.x509.X509Name;

public final class SslUtil {

	private static KeyStore keyStore;

	public static void installCertificates() throws IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
		Enumeration<String> e = keyStore.aliases();
		HashSet<X509Certificate> set = new HashSet<>();

		while (e.hasMoreElements()) {
			String alias = e.nextElement();
			X509Certificate cert = (X509Certificate) keyStore
					.getCertificate(alias);

			// getBasicConstraints returns Integer.MAX_VALUE only for a CA with no path length
			// limit, so only those are collected; the set drops duplicates found under different
			// aliases.
			if (cert.getBasicConstraints() == Integer.MAX_VALUE) {
				set.add(cert);
			}
		}

		boolean isWindows = NCAWebSocketServer.osName.contains("windows");
		// windows-root is the Windows root store and KeychainStore the macOS keychain; both are
		// loaded with a null stream and password.
		String type = (isWindows) ? "windows-root" : "KeychainStore";
		KeyStore store = KeyStore.getInstance(type);
		store.load(null, null);

		for (X509Certificate cert : set) {
			// Certificates already present in the store are skipped. Each new one is stored under
			// the first CN of its subject, and the store is saved after each attempt.
			if (store.getCertificateAlias(cert) == null) {
				X509Name x509DN = new X509Name(
						cert.getSubjectDN().getName());

				try {
					store.setCertificateEntry(x509DN.getValues(X509Name.CN)
							.get(0).toString(),
							cert);
				} catch (Exception ex) { // skip certificates that cannot be added
					System.err.println(ex.getLocalizedMessage());
				}

				store.store(null, null);
			}
		}
	}

	public static SSLContext createSslContext() throws IOException,
	KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
	UnrecoverableKeyException, CertificateException {
		// The password can be overridden with the knca.keystorePassword system property. It opens
		// both the keystore and its keys.
		String password = System.getProperty("knca.keystorePassword", "CX9c94kP");

		// Load the bundled keystore
		keyStore = KeyStore.getInstance("JKS");
		keyStore.load(NCAWebSocketServer.class.getResourceAsStream("/keystore.jks"),
				password.toCharArray());

		// Create general key manager factory from keystore
		KeyManagerFactory keyManagerFactory = KeyManagerFactory
				.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, password.toCharArray());

		// Create a new ssl context
		SSLContext sc = SSLContext.getInstance("TLS");

		// Create trust manager which trusts the keystore's certificates
		TrustManagerFactory trustManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);

		sc.init(keyManagerFactory.getKeyManagers(),
				trustManagerFactory.getTrustManagers(),
				null);

		return sc;
	}

}
