package kz.gov.quaberex.provider.utils.verifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс для хранения типов проверок сертификатов
 */
public class VerifierFlags {

  private List<VerifierType> listVerifierType;
  // вид проверки: AUTH, SIGNATURE, SETUP_ADMIN
  private String currentVerificationType;

  public static final String AUTH = "AUTH";
  public static final String SIGNATURE = "SIGNATURE";
  public static final String SETUP_ADMIN = "SETUP_ADMIN";

  /**
   * The type is matched ignoring case but stored as given. An unknown type leaves the list empty,
   * so no checks run, and a null type throws NullPointerException. The order of additions here
   * does not set the order the checks run in.
   */
  public VerifierFlags(String verificationType) {
    this.currentVerificationType = verificationType;
    listVerifierType = new ArrayList<>();
    if (verificationType.equalsIgnoreCase(AUTH)) {
      listVerifierType.add(VerifierType.X509CERTIFICATE_TIME_VALIDITY);
      listVerifierType.add(VerifierType.X509CERTIFICATE_TYPE_AUTHENTICATION);
      listVerifierType.add(VerifierType.X509CERTIFICATE_KNCA_USER);
      listVerifierType.add(VerifierType.X509CERTIFICATE_CHAIN);
      listVerifierType.add(VerifierType.X509CERTIFICATE_CACERT_TIME_VALIDITY);
      listVerifierType.add(VerifierType.X509CERTIFICATE_OCSP_STATUS);
    }
    if (verificationType.equalsIgnoreCase(SIGNATURE)) {
      listVerifierType.add(VerifierType.X509CERTIFICATE_TIME_VALIDITY);
      listVerifierType.add(VerifierType.X509CERTIFICATE_TYPE_SIGNATURE);
      listVerifierType.add(VerifierType.X509CERTIFICATE_KNCA_USER);
      listVerifierType.add(VerifierType.X509CERTIFICATE_CHAIN);
      listVerifierType.add(VerifierType.X509CERTIFICATE_CACERT_TIME_VALIDITY);
      listVerifierType.add(VerifierType.X509CERTIFICATE_OCSP_STATUS);
    }
    if (verificationType.equalsIgnoreCase(SETUP_ADMIN)) {
      listVerifierType.add(VerifierType.X509CERTIFICATE_TIME_VALIDITY);
      listVerifierType.add(VerifierType.X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_ADMINISTRATOR);
      listVerifierType.add(VerifierType.X509CERTIFICATE_KNCA_USER);
      listVerifierType.add(VerifierType.X509CERTIFICATE_CHAIN);
      listVerifierType.add(VerifierType.X509CERTIFICATE_CACERT_TIME_VALIDITY);
      listVerifierType.add(VerifierType.X509CERTIFICATE_OCSP_STATUS);
    }
  }

  /**
   * Типы проверок
   *
   * @return список типов проверок
   */
  public List<VerifierType> getListVerifierType() {
    // Returns the live list, so changes made through it change which checks run.
    return listVerifierType;
  }

  /**
   * Проверка наличия типа проверки в списке <code>listVerifierType</code>
   *
   * @param vt тип проверки
   * @return результат проверки
   */
  public boolean containsVerifierType(VerifierType vt) {
    return getListVerifierType().contains(vt);
  }

  /**
   * Добавление типа проверки. Если такой тип уже имеется то ничего не
   * добавляется.
   *
   * @param vt тип проверки
   */
  public void addVerifyerType(VerifierType vt) {
    // Keeps each type at most once, so the single-occurrence removal in removeVerifyerType removes
    // it fully.
    if (!this.containsVerifierType(vt)) {
      this.getListVerifierType().add(vt);
    }
  }

  /**
   * Удаление типа проверки. Если такого типа в
   * <code>listVerifierType</code> нет, ничего не делается.
   *
   * @param vt тип проверки
   */
  public void removeVerifyerType(VerifierType vt) {
    if (this.containsVerifierType(vt)) {
      this.getListVerifierType().remove(vt);
    }
  }

  /**
   * Вид проверки
   *
   * @return the currentVerificationType
   */
  public String getCurrentVerificationType() {
    return currentVerificationType;
  }
}
