/*
 * Holds the outcome of a signing call: a success flag, a status code and message, the resulting
 * CMS signed data as a string and a verification result for it. Every field starts at its Java
 * default and is filled only through setters, and nothing ties the flag to whether signed data is
 * present.
 */
package tr.melvilia.msign.client.api.domain;

import tr.melvilia.msign.client.api.domain.verification.SignatureVerificationResult;

/**
 * Bu sınıf imza işlemi sonrasındaki bir cevabı taşımak için kullanılıyor.
 *
 */
public class SignatureResponse {

  private boolean result;

  private String statusCode;

  private String statusMessage;

  /**
   * Stored as a String, while SignatureRequest and TimestampResponse hold their binary data in
   * byte arrays.
   */
  private String cmsSignedData;

  private SignatureVerificationResult signatureVerificationResult;

  public SignatureResponse() {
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

  public String getCmsSignedData() {
    return cmsSignedData;
  }

  public void setCmsSignedData(String cmsSignedData) {
    this.cmsSignedData = cmsSignedData;
  }

  public SignatureVerificationResult getSignatureVerificationResult() {
    return signatureVerificationResult;
  }

  public void setSignatureVerificationResult(SignatureVerificationResult signatureVerificationResult) {
    this.signatureVerificationResult = signatureVerificationResult;
  }
}
