package kz.gov.quaberex.provider.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import kz.gov.quaberex.kalkan.jce.provider.cms.CMSException;
import kz.gov.quaberex.kalkan.tsp.TSPException;
import kz.gov.quaberex.kalkan.tsp.TimeStampRequest;
import kz.gov.quaberex.kalkan.tsp.TimeStampRequestGenerator;
import kz.gov.quaberex.kalkan.tsp.TimeStampResponse;
import kz.gov.quaberex.kalkan.tsp.TimeStampToken;
import kz.gov.quaberex.kalkan.util.encoders.Base64;
import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;
import kz.gov.quaberex.reference.TSAPolicy;

/**
 * Службы штампов времени предоставляют сервисы, чтобы дать гарантию на мгновение
 * времени подписи. Это предотвратит отказ от авторства документа в будущем.
 */
public class TSPUtil
{

	private static String TSA_URL = "http://tsp.quaberex.gov.kz/";

	static
	{
		TSA_URL = System.getProperty("knca.tsaURL", TSA_URL);
	}

	/**
	 * Возвращает ответ от службы штампов времени.
	 * 
	 * @param data
	 * @param hashAlg
	 * @param policy
	 * @param method
	 * @param provider
	 * @return
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws java.security.NoSuchProviderException
	 * @throws TSPException
	 * @throws CMSException
	 * @throws CertStoreException
	 * @throws CertificateExpiredException
	 * @throws CertificateNotYetValidException
	 */
	public static TimeStampResponse getTimeStampResponse(byte[] data, KalkanHashAlgorithm hashAlg, TSAPolicy policy, KNCAServiceRequestMethod method, Provider provider) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, TSPException, CMSException, CertStoreException, CertificateExpiredException, CertificateNotYetValidException
	{

		/**
		 * Маркер безопасности службы меток времени (TSA) - это информация,
		 * которая связывает личность, из которой он исходил. Чтобы получить
		 * достоверность в штамп TSA, лучший метод состоит в том, чтобы подписать
		 * ее. Клиенты, которые проверяют маркер должен идентифицировать TSA и
		 * подтверждения, что это то, кого они ищут. Они делают это путем поиска
		 * TSA сертификат.
		 * 
		 * Метка метка содержит определенные атрибуты. Продукты TSA должны
		 * включить следующие атрибуты: Версия, MessageDigest, PolicyID, Серийный
		 * номер, AuthentificationInfo (содержащий TSA SubjectDN).
		 * 
		 * Маркер также включает следующие дополнительные атрибуты:
		 * AuthentificationInfoAttributes, время, уникальный идентификатор (TSA)
		 * .
		 * 
		 * При запросе маркера времени, как опция, включается уникального
		 * идентификатора. Этот маркер может быть пересланы между TSA. Таким
		 * образом, TSA может взлом маркера безопасности и изменение значения
		 * того, чтобы соответствовать ее собственным потребностям.
		 * 
		 * Каждый запрос маркера времени должно содержать значение nonce, номер,
		 * который используются только один раз. Nonce - ценности, которые
		 * являются обычными для запроса и ответа. Они служат в качестве
		 * утверждения.
		 * 
		 * Прежде чем отправить квитанцию поставщикам услуг, они должны
		 * проверить, что Nonce она идентична Nonce в токене маркер времени.
		 * 
		 * Маркер времени содержит время UTC в качестве даты и времени
		 * согласования.
		 */

		URL tspUrl = new URL(TSA_URL);

		/**
		 * Digest Data for Time Stamp
		 */
		MessageDigest md = MessageDigest.getInstance(hashAlg.getId(), provider.getName());
		md.update(data);
		byte[] hash = md.digest();

		TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
		reqGen.setCertReq(true);
		reqGen.setReqPolicy(policy.getId());

		BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
		TimeStampRequest request = reqGen.generate(hashAlg.getId(), hash, nonce);

		byte[] reqData = request.getEncoded();

		String b64 = new String(Base64.encode(reqData));

		HttpURLConnection con;
		if (method.equals(KNCAServiceRequestMethod.POST))
		{
			// Open HTTP connection to TSA
			con = (HttpURLConnection) tspUrl.openConnection();
			con.setRequestMethod("POST");

			con.setDoOutput(true);

			con.setRequestProperty("Content-Type", "application/timestamp-query");

			try (OutputStream reqStream = con.getOutputStream())
			{
				reqStream.write(reqData);
			}
		}
		else
		{
			if (tspUrl.getPath().endsWith("/"))
			{
				URL newurl = new URL(TSA_URL + b64);
				con = (HttpURLConnection) newurl.openConnection();
			}
			else
			{
				URL newurl = new URL(TSA_URL + "/" + b64);
				con = (HttpURLConnection) newurl.openConnection();
			}
		}
		/**
		 * Read TSA response and validate
		 */
		TimeStampResponse response;
		try (InputStream respStream = con.getInputStream())
		{
			response = new TimeStampResponse(respStream);
		}
		finally
		{
			con.disconnect();
		}

		response.validate(request);

		TimeStampToken token = response.getTimeStampToken();

		validateTimeStampToken(token, provider);

		return response;
	}

	/**
	 * Возвращает сертификат TSP службы.
	 * 
	 * @param token
	 * @param provider
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws CertStoreException
	 * @throws java.security.NoSuchProviderException
	 * @throws CMSException
	 * @throws TSPException
	 */
	public static X509Certificate getTSPCertificate(TimeStampToken token, Provider provider) throws NoSuchAlgorithmException, CertStoreException, NoSuchProviderException, CMSException, TSPException
	{

		/**
		 * Метка метка содержит определенные атрибуты. Продукты TSA должны
		 * включить следующие атрибуты: Версия, MessageDigest, PolicyID, Серийный
		 * номер, AuthentificationInfo (содержащий TSA SubjectDN).
		 * 
		 * Маркер также включает следующие дополнительные атрибуты:
		 * AuthentificationInfoAttributes, время, уникальный идентификатор (TSA)
		 * 
		 */

		/**
		 * Set of selection criteria for X509 certificates
		 */
		X509CertSelector signerConstraints = token.getSID();

		/**
		 * get TSA certificate from CertStore
		 */
		CertStore certs = token.getCertificatesAndCRLs("Collection", provider.getName());

		/**
		 * алгоритм получения из коллекции сертификатов списка (certList) по
		 * заданным ограничивающим параметрам(signerConstraints) определяет набор
		 * сертификатов, находящихся в отношении, с заданными параметрами
		 * (signerConstraints).
		 */
		Collection<?> certCollection = certs.getCertificates(signerConstraints);

		Iterator<?> certIt = certCollection.iterator();

		if (certIt.hasNext())
		{
			return (X509Certificate) certIt.next();
		}
		else
		{
			throw new TSPException("TSA-certificate not found");
		}

	}

	/**
	 * Проверка времени действия сертификата TSP службы, валидация метки времени и подписи значения.
	 * 
	 * @param token
	 * @param provider
	 * @throws java.security.NoSuchProviderException
	 * @throws TSPException
	 * @throws CertificateExpiredException
	 * @throws CertificateNotYetValidException
	 * @throws NoSuchAlgorithmException
	 * @throws CMSException
	 * @throws CertStoreException
	 */
	public static void validateTimeStampToken(TimeStampToken token, Provider provider) throws NoSuchProviderException, TSPException, CertificateExpiredException, CertificateNotYetValidException, NoSuchAlgorithmException, CMSException, CertStoreException
	{
		X509Certificate cert = getTSPCertificate(token, provider);
		token.validate(cert, provider.getName());
	}

}
