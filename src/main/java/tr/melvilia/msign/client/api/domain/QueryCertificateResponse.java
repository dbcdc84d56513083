/*
 * Holds the reply to a certificate query: a success flag, a status code and message, the
 * certificate found and the digest algorithms it accepts. isAlgorithmSupported lets a caller test
 * a chosen algorithm against that list, for example before building a request.
 */
package tr.melvilia.msign.client.api.domain;

/**
 * Mobil imza işlemi için sertifika verilecek istemci taraflı poko sınıfı.
 *
 */
public class QueryCertificateResponse {

  /**
   * The explicit false matches the Java default.
   */
  private boolean result = false;

  private String statusCode;

  private String statusMessage;

  private MobileSignCertificate mobileSignCertificate;

  /**
   * Starts as an empty array rather than null, so isAlgorithmSupported answers false until a list
   * is set.
   */
  private DigestAlgorithm[] supportedAlgorithms = new DigestAlgorithm[0];

  /**
   * No argument constructor.
   */
  public QueryCertificateResponse() {
  }

  public boolean isResult() {
    return result;
  }

  public void setResult(boolean result) {
    this.result = result;
  }

  public String getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(String statusCode) {
    this.statusCode = statusCode;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  public void setStatusMessage(String statusMessage) {
    this.statusMessage = statusMessage;
  }

  public MobileSignCertificate getMobileSignCertificate() {
    return mobileSignCertificate;
  }

  public void setMobileSignCertificate(MobileSignCertificate mobileSignCertificate) {
    this.mobileSignCertificate = mobileSignCertificate;
  }

  public DigestAlgorithm[] getSupportedAlgorithms() {
    return supportedAlgorithms;
  }

  public void setSupportedAlgorithms(DigestAlgorithm[] supportedAlgorithms) {
    this.supportedAlgorithms = supportedAlgorithms;
  }

  /**
   * Scans the array in order and calls equals on each entry against the argument. It returns false
   * for a null array, an empty array or no match. For example, with {SHA1, SHA256} and SHA256 the
   * second pass matches and returns true.
   */
  public boolean isAlgorithmSupported(DigestAlgorithm digestAlgorithm) {
    if (supportedAlgorithms != null) {
      for (int i = 0; i < supportedAlgorithms.length; i++) {
        if (supportedAlgorithms[i].equals(digestAlgorithm)) {
          return true;
        }
      }
      return false;
    } else {
      return false;
    }
  }
}
