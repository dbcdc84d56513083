/*
 * Holds the outcome of a mobile signing call: a success flag, a status code and message, and the
 * signature and certificate as strings. Every field starts at its Java default (false or null) and
 * is filled only through setters.
 */
package tr.melvilia.msign.client.api.domain;

/**
 * Mobil imza servisine verilmiş olan steğe verilecek olan cevabı taşıyan poko sınıfı..
 *
 */
public class MobileSignResponse {

  private boolean result;

  private String statusCode;

  private String statusMessage;

  private String signature;

  private String certificate;

  public MobileSignResponse() {
  }

  /**
   * Builds four lines: a fixed header, then result, status code and message each on its own line.
   * Signature and certificate are left out, and a null field prints as "null".
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("--İmza Sonucu--\n");
    sb.append(result).append("\n");
    sb.append(statusCode).append("\n");
    sb.append(statusMessage);
    return sb.toString();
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

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public String getCertificate() {
    return certificate;
  }

  public void setCertificate(String certificate) {
    this.certificate = certificate;
  }
}
