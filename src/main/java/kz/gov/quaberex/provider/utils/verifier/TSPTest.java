/*
 * Requests a timestamp over the bytes of "hello" from a timestamp authority through TSPUtil, using
 * SHA-256, the RSA policy and an HTTP GET, with the Kalkan provider loaded first. It then prints
 * the response status, the failure info and the issuer DN of the TSA certificate, validates the
 * token, and prints the token's generation time. The HTTP credentials and the TSA URL property are
 * both set before the request is made. Any exception is printed, and the remaining steps are
 * skipped.
 */
package kz.gov.quaberex.provider.utils.verifier;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.Provider;

import kz.gov.quaberex.kalkan.tsp.TimeStampResponse;
import kz.gov.quaberex.provider.utils.ProviderUtil;
import kz.gov.quaberex.provider.utils.TSPUtil;
import kz.gov.quaberex.reference.KNCAServiceRequestMethod;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;
import kz.gov.quaberex.reference.TSAPolicy;

public class TSPTest {

  public static void main(String[] args) {
    Provider p = ProviderUtil.loadKalkanProvider();
    // Installs a JVM-wide default Authenticator, which java.net consults whenever a server asks
    // for HTTP authentication.
    Authenticator.setDefault(new Authenticator() {
      @Override
      public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication("test.user", "PASSWORD".toCharArray());
      }
    });
    System.setProperty("knca.tsaURL", "http://localhost:8080/tsp");

    try {
      TimeStampResponse resp = TSPUtil.getTimeStampResponse("hello".getBytes(), KalkanHashAlgorithm.HASH_SHA256, TSAPolicy.TSA_RSA, KNCAServiceRequestMethod.GET, p);
      System.out.println(resp.getStatusString());
      System.out.println(resp.getFailInfo());
      System.out.println(TSPUtil.getTSPCertificate(resp.getTimeStampToken(), p).getIssuerDN());
      // If this call throws, the generation-time print below is skipped and control goes to the
      // catch.
      TSPUtil.validateTimeStampToken(resp.getTimeStampToken(), p);
      System.out.println("resp.getTimeStampToken().getTimeStampInfo().getGenTime() = " + resp.getTimeStampToken().getTimeStampInfo().getGenTime());
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

}
