package kz.gov.quaberex.provider.utils.verifier;

/**
 * Типы проверок сертификата.
 */
public enum VerifierType {

    /**
     * Проверка пользовательских сертификатов на истекания времени действия -
     * до, после
     */
    X509CERTIFICATE_TIME_VALIDITY,
    /**
     * Проверка сертификатов удостоверяющих органов на истекания времени
     * действия.
     */
    X509CERTIFICATE_CACERT_TIME_VALIDITY,
    /**
     * Проверка типа сертификата для ЭЦП.
     */
    X509CERTIFICATE_TYPE_SIGNATURE,
    /**
     * Проверка типа сертификата для аутентификации.
     */
    X509CERTIFICATE_TYPE_AUTHENTICATION,
    /**
     * Проверка сертификата на расширение ключа для Администратора УЦ.
     */
    X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_ADMINISTRATOR,
    /**
     * Проверка сертификата на расширение ключа для Менеджера УЦ.
     */
    X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_MANAGER,
    /**
     * Проверка сертификата на расширение ключа для Оператора УЦ.
     */
    X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_OPERATOR,
    /**
     * Проверка сертификата на расширение ключа для руководителя организации.
     */
    X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_COMPANY_HEAD,
    /**
     * Проверка сертификата, что является является ли пользователем
     * HУЦ РК.
     */
    X509CERTIFICATE_KNCA_USER,
    /**
     * Проверка цепочки сертификатов.
     */
    X509CERTIFICATE_CHAIN,
    /**
     * Проверка по OCSP.
     */
    X509CERTIFICATE_OCSP_STATUS,
    /**
     * Проверка статуса сертификата в БД системы.
     */
    X509CERTIFICATE_DB_STATUS

}
