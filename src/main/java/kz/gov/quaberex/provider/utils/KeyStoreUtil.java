/*
 * Manages key stores kept either as PKCS12/JKS files in a directory or on smart-card tokens
 * reached through PC/SC readers. Each public operation opens its store through getKeyStore, which
 * loads it via loadKeyStore and turns provider password and PIN failures into
 * ProviderUtilException codes; changes go back through store, which writes file types to their
 * path and lets the provider commit token types. Key generation checks the algorithm id, creates
 * the pair on the card or in memory, and builds a PKCS#10 request carrying a subject key
 * identifier. For file storages it also saves a new file named from the algorithm and key id.
 * Certificate installation finds the file holding the matching alias and may rename it with an
 * AUTH_ prefix.
 */
package kz.gov.quaberex.provider.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.asn1.ASN1Set;
import kz.gov.quaberex.kalkan.asn1.DERSet;
import kz.gov.quaberex.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.SubjectKeyIdentifier;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extensions;
import kz.gov.quaberex.kalkan.asn1.x509.X509ExtensionsGenerator;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.pcsc.TokenDispatcher;
import kz.gov.quaberex.kalkan.pcsc.generators.AKAlgorithmParameterSpec;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;
import kz.gov.quaberex.kalkan.util.KALKANUtils;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.kalkan.util.io.Streams;
import kz.gov.quaberex.kalkan.x509.X509Attribute;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.reference.KNCACertificateType;
import kz.gov.quaberex.reference.KeyStoreEntry;
import kz.gov.quaberex.reference.PublicPartInfo;

/**
 * Stateless: every method is static and the only fields are string constants.
 */
public class KeyStoreUtil {

	/**
	 * Reader-name prefix that marks KAZTOKEN-kind terminals; the JACARTA, KZIDCARD and ETOKEN_72K
	 * scans skip readers whose names start with it, so such a reader is not listed under those
	 * types.
	 */
	private static final String KZTKN_PREFIX = "DigiFlow LLP. KAZTOKEN";
	/**
	 * Extensions used both when naming new key-store files and when scanning a directory for
	 * existing ones; the scan compares them ignoring case.
	 */
	private static final String P12_EXTENSION = "p12";
	private static final String JKS_EXTENSION = "jks";
	private static final String DOT = ".";

	/**
	 * Возвращает список подключенных носителей ключей для указанного типа носителя.
	 * 
	 * @param specifiedStorage
	 *            - Тип носителя ключей.
	 * @return Если носитель отсутствует, то список будет пустым.
	 * @throws CardException
	 *             - Ошибка носителя ключей.
	 */
	public static List<String> loadSlotList(Storage specifiedStorage) throws CardException, ProviderUtilException, KalkanException {
		// Only token storages have reader slots, so file storages are rejected before any PC/SC
		// access.
		if (!specifiedStorage.isToken()) {
			throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION);
		}

		List<String> slotList = new ArrayList<String>();

		TerminalFactory factory = TerminalFactory.getDefault();
		// Lists every reader known to the default PC/SC factory; readers without an inserted card
		// are skipped, so an empty result means no matching card rather than an error.
		List<CardTerminal> lReaders = factory.terminals().list();

		for (CardTerminal terminal : lReaders) {
			String tName = terminal.getName();
			System.out.println(tName + " = isPresent = " + terminal.isCardPresent());
			if (terminal.isCardPresent()) {
				switch (specifiedStorage) {
				/* AK (KAZTOKEN). */
				case KAZTOKEN:
					// A slot is accepted when it can be opened with this storage's token type; a
					// failure to open is taken as a card of another type.
					if (isSpecifiedToken(tName, specifiedStorage)) {
						slotList.add(tName);
					}
					break;
				/* Внешнее устройство хранения ключей (не AK и не eToken 72K). */
				case JACARTA:
					if (!tName.startsWith(KZTKN_PREFIX) && isSpecifiedToken(tName, specifiedStorage)) {
						slotList.add(tName);
					}
					break;
				/* Удостоверение Личности физического/юридического лица РК */
				case KZIDCARD:
					if (!tName.startsWith(KZTKN_PREFIX) && isSpecifiedToken(tName, specifiedStorage)) {
						// An identity-card slot is listed only when its public IIN field reads as
						// non-null; exceptions from that read propagate and end the whole scan.
						if (getPublicPartInfo(specifiedStorage, tName, PublicPartInfo.IIN) != null) {
							slotList.add(tName);
						}
					}
					break;
				case ETOKEN_72K:
					if (!tName.startsWith(KZTKN_PREFIX) && isSpecifiedToken(tName, specifiedStorage)) {
						System.out.println("tName = " + tName);
						slotList.add(tName);
					}
					break;
				// Reached for token storages that have no case here, so a new token type needs its
				// own branch.
				default:
					throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_STORAGE, "Smartcard type is unknown!");
				}
			}
		}
		return slotList;
	}

	/* Читает значение из публичной части Удостоверения Личности. */
	public static String getPublicPartInfo(Storage storage, String tName, PublicPartInfo info) throws ProviderUtilException, KalkanException {
		// Only identity cards expose a public part; other storages are refused.
		if (!storage.equals(Storage.KZIDCARD)) {
			throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION);
		}

		// Each call opens a fresh handle for the slot and releases it in the finally block even
		// when the read fails, so reading several fields costs one open per field.
		AKToken token = TokenDispatcher.INSTANCE.instantiateToken(Storage.KZIDCARD.getName(), tName, null);
		try {
			return token.getPublicPartInfo(info.name());
		} finally {
			TokenDispatcher.INSTANCE.removeToken(token);
		}
	}

	public static KeyStore getKeyStore(Storage storage, String container, char[] password, Provider provider)
			throws KeyStoreException, NoSuchProviderException, ProviderUtilException, IOException, NoSuchAlgorithmException, CertificateException {

		// The key-store type is the storage's name and must be registered by the given provider.
		KeyStore result = KeyStore.getInstance(storage.getName(), provider.getName());

		try {
			loadKeyStore(storage, container, result, password);
		} catch (IOException e) {
			// Load failures are mapped: a message containing password gives a wrong-password error
			// with retry count -1; a wrapped WRONG_PIN carries the card's RetryCount when supplied
			// (else -1) and the SW code in the message; BLOCKED_PIN gives a blocked-password
			// error; any other IOException is rethrown unchanged.
			String msg = "Неверный пароль.";
			if (e.getMessage().contains("password")) {
				throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, -1, msg, e);
			}
			if (e.getCause() instanceof KalkanException) {
				KalkanException ke = (KalkanException) e.getCause();
				if (ke.getErrorCode().equals(PCSCCode.WRONG_PIN)) {
					Object retryValue = ke.get("RetryCount");
					msg += " " + "Код: " + ke.get("SW");
					if (retryValue == null) {
						throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, -1, msg, ke);
					} else {
						throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, (Integer) retryValue, msg, ke);
					}
				} else if (ke.getErrorCode().equals(PCSCCode.BLOCKED_PIN)) {
					throw new ProviderUtilException(ProviderUtilExceptionCode.BLOCKED_KEYSTORE_PASSWORD, "Пароль заблокирован.", ke);
				}
			}

			throw e;
		}

		return result;
	}

	/**
	 * Lists every alias with its certificate's public-key algorithm; an alias without a
	 * certificate is described by its key's algorithm, read with the same password, and gets a
	 * null certificate.
	 */
	public static Map<String, KeyStoreEntry> getKeyStoreEntries(Storage storage, String container, char[] password, Provider provider)
			throws IOException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException,
			ProviderUtilException, UnrecoverableKeyException {

		KeyStore keyStore = getKeyStore(storage, container, password, provider);

		Map<String, KeyStoreEntry> result = new HashMap<String, KeyStoreEntry>();

		String alias = null;
		X509Certificate cert = null;

		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			alias = aliases.nextElement();
			cert = (X509Certificate) keyStore.getCertificate(alias);
			if (cert != null) {
				result.put(alias, new KeyStoreEntry(alias, cert.getPublicKey().getAlgorithm(), cert));
			} else {
				result.put(alias, new KeyStoreEntry(alias, keyStore.getKey(alias, password).getAlgorithm(), null));
			}
		}

		return result;
	}

	/**
	 * Filtered variant: aliases without a certificate are left out. With a null type every
	 * certificate entry is returned with its public-key algorithm; otherwise only certificates
	 * whose KNCA types include the requested one are kept, recorded with the certificate's
	 * signature algorithm name.
	 */
	public static Map<String, KeyStoreEntry> getKeyStoreEntries(Storage storage, String container,
			KNCACertificateType requiredKNCACertificateType, char[] password, Provider provider) throws IOException, KeyStoreException,
			NoSuchProviderException, NoSuchAlgorithmException, CertificateException, ProviderUtilException {

		KeyStore keyStore = getKeyStore(storage, container, password, provider);

		Map<String, KeyStoreEntry> result = new HashMap<String, KeyStoreEntry>();

		String alias = null;
		X509Certificate cert = null;

		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			alias = aliases.nextElement();
			cert = (X509Certificate) keyStore.getCertificate(alias);
			if (cert != null) {
				Set<KNCACertificateType> types = null;
				if (requiredKNCACertificateType == null) {
					result.put(alias, new KeyStoreEntry(alias, cert.getPublicKey().getAlgorithm(), cert));
					continue;
				}
				try {
					types = X509Util.getKNCACertificateType(cert);
				} catch (ProviderUtilException e) {
					// A certificate of unknown KNCA type is just not matched; any other
					// classification error propagates.
					if (!e.getCode().equals(ProviderUtilExceptionCode.UNKNOWN_KNCA_CERTIFICATE_TYPE)) {
						throw e;
					}
				}
				if ((types != null) && (types.contains(requiredKNCACertificateType))) {
					result.put(alias, new KeyStoreEntry(alias, cert.getSigAlgName(), cert));
				}
			}
		}

		return result;
	}

	/**
	 * Генерирует КОК пользователя и возвращает ЗОК.
	 * 
	 * @param storage
	 *            Тип носителя ключей.
	 * @param container
	 *            Путь к каталогу файловых хранилищ ключей либо имя слота носителя ключей.
	 * @param alias
	 *            Псевдоним ключевой пары.
	 * @param password
	 *            Пароль для получения доступа к носителю ключей.
	 * @param signatureAlgorithmId
	 *            Идентификатор алгоритма ключевой пары.
	 * @param keyLength
	 *            Длина ключа (используется для алгоритмов RSA/RSA256 и для носителей ключей).
	 * @param subjectDN
	 *            Объект X509Name с входными параметрами для владельца ключевой пары.
	 * @param extensionsGenerator
	 *            X509ExtensionsGenerator для расширений CSR
	 * 
	 * @return ЗОК.
	 */
	public static String genKeyPairAndGetCSR(Storage storage, String container, String alias, char[] password, String signatureAlgorithmId,
			int keyLength, X509Name subjectDN, X509ExtensionsGenerator extensionsGenerator, Provider provider) throws ProviderUtilException,
			KeyStoreException, NoSuchProviderException, CertificateException, IOException, NoSuchAlgorithmException,
			InvalidAlgorithmParameterException, InvalidKeyException, SignatureException, KalkanException {

		/* Валидация параметра 'signatureAlgorithmId'... */
		if (!validateSignatureAlgorithmId(signatureAlgorithmId)) {
			throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_ALGORITHM);
		}

		String csr = null;

		String keyId = null;

		// On tokens the key id is random and fixed before generation because the alias used to
		// create the key on the card comes from it; for files it is derived from the public key
		// after generation.
		if (storage.isToken()) {

			keyId = genKeyId();

			if (storage.equals(Storage.KZIDCARD)) {
				if (alias == null || alias.isEmpty()) {
					throw new ProviderUtilException(ProviderUtilExceptionCode.KZIDCARD_EMPTY_ALIAS, "Алиас не может быть пустым при генерации ключей на Удостоверение Личности.");
				}
				validateKZIDCARDOwner(container, subjectDN);
				// Identity-card keys keep the caller's alias with the 24-character key id
				// appended, after the card owner has been matched to the subject; other tokens use
				// the key id alone as alias.
				alias = alias + keyId;
			} else {
				alias = keyId;
			}
		}

		// File types start from an empty in-memory store (null container) and are written to a new
		// file later; tokens open the slot itself, so a wrong PIN fails here before any key is
		// made.
		KeyStore keyStore = getKeyStore(storage, storage.isToken() ? container : null, password, provider);

		KeyPairGenerator keyPairGenerator = getKeyPairGenerator(storage, container, alias, signatureAlgorithmId, keyLength, provider);
		KeyPair keyPair = keyPairGenerator.genKeyPair();

		if (!storage.isToken()) {
			if (keyId == null) {
				keyId = KALKANUtils.getKeyIdFromPK(keyPair.getPublic());
			}
			// The private key goes under the key id with a one-element chain holding null, since
			// no certificate exists yet; setX509Certificate later searches files by the alias
			// X509Util.getKeyId gives for the certificate.
			keyStore.setKeyEntry(keyId, keyPair.getPrivate(), password, new Certificate[] { null });
		}

		if (extensionsGenerator == null) {
			extensionsGenerator = new X509ExtensionsGenerator();
		}

		// The subject key identifier is the hex-decoded key id, so the id must be even-length hex;
		// a token id of 12 random bytes yields a 12-byte identifier.
		extensionsGenerator.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifier(Hex.decode(keyId))
				.getDEREncoded());

		// Extensions travel in the request as a PKCS#9 extensionRequest attribute.
		ASN1Set extensionSet = new DERSet(new X509Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest.getId(),
				extensionsGenerator.generate()));

		csr = CSRUtil.genPKCS10CertificationRequest(signatureAlgorithmId, subjectDN, keyPair.getPublic(), extensionSet, keyPair.getPrivate());

		// For file stores the target is a new file built from algorithm and key id inside the
		// container directory; for tokens store ignores this path and commits on the card.
		store(getKeyStoreAbsoluteFileName(storage.name(), container, signatureAlgorithmId, keyId), keyStore, password);

		return csr;
	}

	public static void setX509Certificate(Storage storage, String container, char[] password, X509Certificate x509Certificate, Provider provider)
			throws CertificateException, NoSuchProviderException, IOException, KeyStoreException, NoSuchAlgorithmException,
			ProviderUtilException {

		boolean needsToBeRenamed = false;

		// The certificate's key id is both the alias it is stored under and, for files, the alias
		// the directory search looks for.
		String alias = X509Util.getKeyId(x509Certificate);

		if (!storage.isToken()) {
			// For file storages container is a directory on entry and is replaced here by the path
			// of the key-store file holding that alias.
			container = getSuitableKeyStoreFilePath(storage, container, alias, password, provider);
			Set<KNCACertificateType> types = null;
			try {
				types = X509Util.getKNCACertificateType(x509Certificate);
			} catch (ProviderUtilException e) {
				if (!e.getCode().equals(ProviderUtilExceptionCode.UNKNOWN_KNCA_CERTIFICATE_TYPE)) {
					throw e;
				}
			}
			// Authentication certificates mark the file for renaming once it has been saved.
			if ((types != null) && (types.contains(KNCACertificateType.AUTHENTICATION))) {
				needsToBeRenamed = true;
			}
		}

		KeyStore keyStore = getKeyStore(storage, container, password, provider);

		try {
			keyStore.setCertificateEntry(alias, x509Certificate);
		} catch (KeyStoreException e) {
			// A provider INAPPROPRIATE_CERT means no key in the store matches this certificate and
			// is reported with its own code; other store errors are rethrown.
			if (e.getCause() instanceof KalkanException) {
				KalkanException ke = (KalkanException) e.getCause();
				if (ke.getErrorCode().equals(PCSCCode.INAPPROPRIATE_CERT)) {
					throw new ProviderUtilException(ProviderUtilExceptionCode.INAPPROPRIATE_CERT,
							"Хранилище ключей не содержит открытый ключ, который соответсвует сертификату для установки.", ke);
				}
			}
			throw e;
		}

		store(container, keyStore, password);

		// Renaming comes after saving so the written file is the one moved; for example
		// /keys/RSA_x.p12 becomes /keys/AUTH_RSA_x.p12.
		if (needsToBeRenamed) {
			new File(container).renameTo(new File(getAUTHFilePath(container)));
		}
	}

	public static void changePassword(Storage storage, String container, char[] oldPassword, char[] newPassword, Provider provider)
			throws ProviderUtilException, KeyStoreException, IOException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException {

		// The new password is checked before the store is opened, so an invalid one fails without
		// touching it; the old one is verified by loading.
		validatePasswordPattern(storage, String.valueOf(newPassword));

		KeyStore keyStore = getKeyStore(storage, container, oldPassword, provider);

		if (!storage.isToken()) {
			// File stores must already hold a certificate: this listing leaves out entries without
			// one, so an empty map means none is installed.
			Map<String, KeyStoreEntry> aliasCertMap = getKeyStoreEntries(storage, container, null, oldPassword, provider);
			if ((aliasCertMap == null) || (aliasCertMap.isEmpty())) {
				throw new ProviderUtilException(ProviderUtilExceptionCode.CHANGE_PASSWORD_CONSTRAINT,
						"Для данного типа носителя невозможно сменить пароль до установки соответствующего сертификата.");
			}

			for (String key : aliasCertMap.keySet()) {
				if (aliasCertMap.get(key) == null) {
					throw new ProviderUtilException(ProviderUtilExceptionCode.CHANGE_PASSWORD_CONSTRAINT,
							"Для данного типа носителя невозможно сменить пароль до установки соответствующего сертификата.");
				}
			}

			// The same file is rewritten under the new password, replacing its old content.
			store(container, keyStore, newPassword);

			return;
		}

		// For tokens the provider receives the new PIN through store with no stream.
		keyStore.store(null, newPassword);
	}

	public static void deleteEntry(Storage storage, String container, char[] password, String alias, Provider provider)
			throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, ProviderUtilException, IOException {

		KeyStore keyStore = getKeyStore(storage, container, password, provider);

		// Only tokens support deletion; file storages are refused, though only after the store was
		// opened with the password.
		if (storage.isToken()) {
			keyStore.deleteEntry(alias);
			// Commits the deletion on the token.
			keyStore.store(null, null);
		} else {
			throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION);
		}
	}

	/*-------- PRIVATE METHODS --------*/
	private static boolean isSpecifiedToken(String tName, Storage storage) {
		// Probes the slot by opening it as the given storage type and releasing it; only
		// KalkanException counts as a mismatch, other runtime failures propagate.
		try {
			AKToken at = TokenDispatcher.INSTANCE.instantiateToken(storage.getName(), tName, null);
			System.out.println("tokenid: " + at.getTokenId());
			TokenDispatcher.INSTANCE.removeToken(at);
			return true;
		} catch (KalkanException e) {
			return false;
		}
	}

	private static void loadKeyStore(Storage storage, String container, KeyStore keyStore, char[] password) throws NoSuchAlgorithmException,
			IOException, CertificateException {
		if (storage.isToken()) {
			// Tokens receive the slot name through a stream built from the container string
			// instead of a file.
			try (InputStream inputStream = Streams.fromString(container)) {
				keyStore.load(inputStream, password);
			}
		} else {
			// A null container yields an empty store without reading anything, the state key
			// generation starts from.
			if (container == null) {
				keyStore.load(null);
			} else {
				try (FileInputStream inputStream = new FileInputStream(container)) {
					keyStore.load(inputStream, password);
				}
			}
		}
	}

	private static void store(String container, KeyStore keyStore, char[] password) throws NoSuchAlgorithmException, IOException,
			CertificateException, KeyStoreException {
		// Only PKCS12 and JKS are written to the container path; other types are committed by the
		// provider through store with nulls, so container may be any value for them.
		if (keyStore.getType().equals(Storage.PKCS12.getName()) || keyStore.getType().equals(Storage.JKS.getName())) {
			try (FileOutputStream outputStream = new FileOutputStream(container)) {
				keyStore.store(outputStream, password);
			}
		} else {
			keyStore.store(null, null);
		}
	}

	private static KeyPairGenerator getKeyPairGenerator(Storage storage, String container, String alias, String signatureAlgorithmId,
			int keyLength, Provider provider) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException,
			ProviderUtilException, KalkanException {

		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(signatureAlgorithmId, provider.getName());

		// On tokens the pair is made on the card in the given slot under the alias, and keyLength
		// is passed for every algorithm.
		if (storage.isToken()) {
			/* Генерация ключей на ключевом носителе. */
			AKAlgorithmParameterSpec spec = new AKAlgorithmParameterSpec(container, alias);
			spec.setKeyLength(keyLength);
			keyPairGenerator.initialize(spec);
		} else {
			/* Генерация ключей на файловом хранилище. */
			if (signatureAlgorithmId.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
				// Both RSA ids take keyLength as the modulus size for file stores.
				keyPairGenerator.initialize(keyLength);
			} else if (signatureAlgorithmId.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
				keyPairGenerator.initialize(keyLength);
			} else if (signatureAlgorithmId.equals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId())) {
				// The CryptoPro GOST id is initialized with no parameters and the KNCA GOST id
				// with a named curve spec; these four ids are exactly those
				// validateSignatureAlgorithmId accepts.
				keyPairGenerator.initialize(null);
			} else if (signatureAlgorithmId.equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId())) {
				keyPairGenerator.initialize(new ECGenParameterSpec("Gost34310-2004-PKIGOVKZ-A"));
			} else {
				throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_ALGORITHM);
			}
		}
		return keyPairGenerator;
	}

	private static String getKeyStoreAbsoluteFileName(String storageName, String container, String signatureAlgorithmId, String keyId)
			throws ProviderUtilException {

		String keyStoreAbsoluteFileName = "";

		// The file name starts with a prefix per algorithm; for example SHA-256 RSA with key id
		// ab12 under /keys gives /keys/RSA256_ab12.p12 for PKCS12 and .jks otherwise.
		if (signatureAlgorithmId.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
			keyStoreAbsoluteFileName = "RSA_";
		} else if (signatureAlgorithmId.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
			keyStoreAbsoluteFileName = "RSA256_";
		} else if (signatureAlgorithmId.equals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId())) {
			keyStoreAbsoluteFileName = "GOSTGT_";
		} else if (signatureAlgorithmId.equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId())) {
			keyStoreAbsoluteFileName = "GOSTKNCA_";
		} else {
			throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_ALGORITHM);
		}

		keyStoreAbsoluteFileName += keyId;

		// Adds a separator unless the container already ends with one: with "/" as separator,
		// "/keys" has last index 0 < 4 and gets one, while "/keys/" has index 5, not below 5, and
		// does not.
		if (container.lastIndexOf(System.getProperty("file.separator")) < (container.length() - System.getProperty("file.separator").length())) {
			keyStoreAbsoluteFileName = container + System.getProperty("file.separator") + keyStoreAbsoluteFileName;
		} else {
			keyStoreAbsoluteFileName = container + keyStoreAbsoluteFileName;
		}

		// Any storage name other than PKCS12's gets the .jks extension.
		if (storageName.equals(Storage.PKCS12.getName())) {
			keyStoreAbsoluteFileName += DOT + P12_EXTENSION;
		} else {
			keyStoreAbsoluteFileName += DOT + JKS_EXTENSION;
		}

		return keyStoreAbsoluteFileName;
	}

	/**
	 * Twelve random bytes give a 24-character hex key id.
	 */
	private static String genKeyId() {
		SecureRandom sr = new SecureRandom();
		byte[] rnd = new byte[12];
		sr.nextBytes(rnd);
		return Hex.encodeStr(rnd);
	}

	/**
	 * Accepts exactly the four algorithm ids that key generation and file naming handle.
	 */
	private static boolean validateSignatureAlgorithmId(String signatureAlgorithmId) {
		List<String> signatureAlgorithmIds = new ArrayList<String>();

		signatureAlgorithmIds.add(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId());
		signatureAlgorithmIds.add(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId());
		signatureAlgorithmIds.add(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId());
		signatureAlgorithmIds.add(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId());

		return signatureAlgorithmIds.contains(signatureAlgorithmId);
	}

	private static void validateKZIDCARDOwner(String container, X509Name subjectDN) throws ProviderUtilException, CertificateException,
			KalkanException {
		// A value the card does not hold stays null.
		String ownerIin = upperCase(getPublicPartInfo(Storage.KZIDCARD, container, PublicPartInfo.IIN));
		// Each field opens the card separately through getPublicPartInfo; card values are
		// upper-cased while subject values are compared as written.
		String ownerLastName = upperCase(getPublicPartInfo(Storage.KZIDCARD, container, PublicPartInfo.LASTNAME));
		String ownerFirstName = upperCase(getPublicPartInfo(Storage.KZIDCARD, container, PublicPartInfo.FIRSTNAME));
		String ownerMiddleName = upperCase(getPublicPartInfo(Storage.KZIDCARD, container, PublicPartInfo.MIDDLENAME));

		String subjectIin = X509Util.getRdn(subjectDN, X509Name.SERIALNUMBER, 0);
		// The subject serial number is compared without its first three characters, for example
		// ABC012345678901 becomes 012345678901; a value shorter than three characters throws.
		subjectIin = (subjectIin != null) ? subjectIin.substring(3) : null;
		String subjectCommonName = X509Util.getRdn(subjectDN, X509Name.CN, 0);
		String subjectLastName = X509Util.getRdn(subjectDN, X509Name.SURNAME, 0);
		// First name is the common name with the first literal occurrence of the surname removed
		// and trimmed, e.g. CN "IVANOV IVAN" with SURNAME "IVANOV" gives "IVAN"; an empty result
		// counts as absent.
		String subjectFirstName = ((subjectCommonName != null) && (subjectLastName != null)) ? subjectCommonName.replaceFirst(
				Pattern.quote(subjectLastName), "").trim() : null;
		if ((subjectFirstName != null) && (subjectFirstName.isEmpty())) {
			subjectFirstName = null;
		}
		// The middle name is taken from the G attribute.
		String subjectMiddleName = X509Util.getRdn(subjectDN, X509Name.G, 0);

		// The IIN must be present in the subject and equal the card's; each name is checked only
		// when the subject carries it and fails if the card lacks that value or differs, the first
		// mismatch being reported.
		if ((subjectIin == null) || (!subjectIin.equals(ownerIin))) {
			throw new ProviderUtilException(ProviderUtilExceptionCode.INCORRECT_SUBJECTDN_VALUE,
					"ИИН владельца удостоверение личности и ИИН заявителя не совпадают");
		} else {
			if ((subjectLastName != null) && ((ownerLastName == null) || (!subjectLastName.equals(ownerLastName)))) {
				throw new ProviderUtilException(ProviderUtilExceptionCode.INCORRECT_SUBJECTDN_VALUE,
						"Фамилия владельца удостоверение личности и фамилия заявителя не совпадают");
			} else if ((subjectFirstName != null) && ((ownerFirstName == null) || (!subjectFirstName.equals(ownerFirstName)))) {
				throw new ProviderUtilException(ProviderUtilExceptionCode.INCORRECT_SUBJECTDN_VALUE,
						"Имя владельца удостоверение личности и имя заявителя не совпадают");
			} else if ((subjectMiddleName != null) && ((ownerMiddleName == null) || (!subjectMiddleName.equals(ownerMiddleName)))) {
				throw new ProviderUtilException(ProviderUtilExceptionCode.INCORRECT_SUBJECTDN_VALUE,
						"Отчество владельца удостоверение личности и отчество заявителя не совпадают");
			}
		}
	}

	private static String upperCase(String value) {
		return (value != null) ? value.toUpperCase() : null;
	}

	private static void validatePasswordPattern(Storage storage, String newPassword) throws ProviderUtilException {
		// A null or empty password is refused before the length rule.
		if ((newPassword == null) || (newPassword.isEmpty())) {
			throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_PASSWORD_PATTERN, "Пустой пароль не допускается.");
		}
		// The pattern allows only Latin letters and digits; matches() requires the whole string to
		// fit.
		Pattern pattern = Pattern.compile("[a-zA-Z0-9]*$");
		Matcher matcher = pattern.matcher(newPassword);
		int maxLength = 0;
		// Maximum length per storage: 32 for KAZTOKEN and ETOKEN_72K, 10 for JACARTA, 8 for file
		// stores; other storages, KZIDCARD included, are refused. E.g. abc12345X (9 characters)
		// fails for PKCS12 but passes for JACARTA.
		switch (storage) {
		case KAZTOKEN:
		case ETOKEN_72K:
			maxLength = 32;
			break;
		case JACARTA:
			maxLength = 10;
			break;
		case PKCS12:
		case JKS:
			maxLength = 8;
			break;
		default:
			throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION,
					"Невозможно сменить пароль для указанного носителя ключей.");
		}

		if ((newPassword.length() > maxLength) || (!matcher.matches())) {
			throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_PASSWORD_PATTERN,
					"Пароль должен содержать латинские буквы нижнего и верхнего регистров, а также цифры. Максимальная длина для указанного носителя ключей - "
							+ maxLength + " символов.");
		}
	}

	private static String getSuitableKeyStoreFilePath(Storage storage, String container, String alias, char[] password,
			Provider provider) throws KeyStoreException, NoSuchProviderException, ProviderUtilException, NoSuchAlgorithmException,
			CertificateException {
		// A key store under another password is passed over; that password error is reported only
		// when no file holds the alias.
		ProviderUtilException wrongPassword = null;
		// A null container, or one that is not a listable directory, gives no files and ends in
		// the not-found error.
		File[] listFile = (container != null) ? new File(container).listFiles() : null;
		if (listFile != null) {
			for (File f : listFile) {
				String fileName = f.getName();

				String extension = "";
				int dotLastIndex = fileName.lastIndexOf('.');

				// The extension is the text after the last dot; a dot at position 0, as in a
				// hidden file, leaves it empty so the file is skipped.
				if (dotLastIndex > 0) {
					extension = fileName.substring(dotLastIndex + 1);
				}

				if ((extension.equalsIgnoreCase(P12_EXTENSION) || extension.equalsIgnoreCase(JKS_EXTENSION))) {
					try {
						// Opening each candidate checks the password; the first file in listing
						// order holding the alias is returned.
						KeyStore keyStore = getKeyStore(storage, f.getAbsolutePath(), password, provider);
						if ((keyStore != null) && (keyStore.containsAlias(alias))) {
							return f.getAbsolutePath();
						}
					} catch (IOException e) {
						// Files that fail to load for other I/O reasons are skipped.
						continue;
					} catch (ProviderUtilException e) {
						// Errors other than a wrong password, such as a blocked one, stop the
						// search at once.
						if (!e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
							throw e;
						}
						wrongPassword = e;
					}
				}
			}
		}
		if (wrongPassword != null) {
			throw wrongPassword;
		}
		throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_FILE_NOT_FOUND, "По указанному пути \"" + container + "\""
				+ " отсутствует файл, предназначенный для хранения ключей с алиасом - " + alias + ".");
	}

	/**
	 * Prefixes the file name with AUTH_ in the same directory unless it already starts with AUTH_
	 * or auth_, in which case the absolute path comes back and the file keeps its name.
	 */
	private static String getAUTHFilePath(String container) {
		File f = new File(container);
		if (!f.getName().startsWith("AUTH_") && !f.getName().startsWith("auth_")) {
			return f.getParent() + File.separator + "AUTH_" + f.getName();
		}
		return f.getAbsolutePath();
	}
}
