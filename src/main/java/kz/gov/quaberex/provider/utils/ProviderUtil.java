package kz.gov.quaberex.provider.utils;

import java.security.Provider;
import java.security.Security;

import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.xmldsig.KncaXS;

public class ProviderUtil {

	/**
	 * Загружает провайдер KALKAN и библиотеку XML-подписи, как это делает апплет.
	 * 
	 * @return экземпляр Provider'а.
	 */
	public static Provider loadKalkanProvider() {
		Provider provider = new KalkanProvider();
		Security.addProvider(provider);
		KncaXS.loadXMLSecurity();
		return provider;
	}
}
