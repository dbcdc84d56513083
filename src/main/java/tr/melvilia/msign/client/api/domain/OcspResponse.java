/*
 * Holds the answer to an OCSP query: a success flag, a status code and message, and the OCSP
 * response itself as a string. Every field starts at its Java default and is filled only through
 * setters; no method reads or combines them.
 */
package tr.melvilia.msign.client.api.domain;

/**
 * Bu sınıf OCSP isteğinin döneceği cevabı taşımak için kullanılıyor.
 *
 */
public class OcspResponse {

  private boolean result;

  private String statusCode;

  private String statusMessage;

  private String ocspResponse;

  public OcspResponse() {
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

  public String getOcspResponse() {
    return ocspResponse;
  }

  public void setOcspResponse(String ocspResponse) {
    this.ocspResponse = ocspResponse;
  }
}
