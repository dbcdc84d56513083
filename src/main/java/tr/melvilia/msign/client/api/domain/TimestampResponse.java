/*
 * Holds the reply to a timestamp request: a success flag, a status code and message, and the
 * timestamp token as raw bytes. Every field starts at its Java default and is filled only through
 * setters. getTimestamp returns the stored array itself, so a caller's changes to it show through.
 */
package tr.melvilia.msign.client.api.domain;

/**
 * Bu sınıf, zaman damgası isteğinin cevabını taşımak için
 * kullanılıyor.
 *
 */
public class TimestampResponse {

  private boolean result;

  private String statusCode;

  private String statusMessage;

  private byte[] timestamp;

  public TimestampResponse() {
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

  public byte[] getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(byte[] timestamp) {
    this.timestamp = timestamp;
  }
}
