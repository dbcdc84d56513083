/*
 * Carries the inputs of one mobile signing call: the phone number and operator to reach, a
 * description, the data to sign, a wait limit and the digest algorithm. Fields are filled either
 * through the two constructors or through setters after the no-argument constructor. The
 * six-argument constructor first runs the five-argument one and then replaces the digest default.
 * No method checks its inputs.
 */
package tr.melvilia.msign.client.api.domain;

/**
 * Mobil imza işlemi içim istemci taraflı poko sınıf.
 *
 */
public class MobileSignRequest {

  private String phoneNumber;

  private String password;

  private String description;

  private String dataToSign;

  /**
   * Stays 60 unless a constructor or setTimeOut replaces it.
   */
  private int timeOut = 60;

  /**
   * Starts as an empty string rather than null, and no constructor sets it, so getLogDescription
   * returns "" until the setter is called.
   */
  private String logDescription = "";

  /**
   * Empty until set, but the constructors overwrite it with whatever they are given, null
   * included.
   */
  private String operator = "";

  /**
   * SHA1 unless the six-argument constructor or setDigestAlgorithm replaces it; the five-argument
   * constructor keeps it.
   */
  private DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA1;

  public MobileSignRequest() {
  }

  /**
   * Takes no password or log description, so password stays null and logDescription stays "" until
   * their setters run.
   */
  public MobileSignRequest(String phoneNumber, String operator, String description, String dataToSign, int timeOut) {
    this.phoneNumber = phoneNumber;
    this.description = description;
    this.dataToSign = dataToSign;
    this.timeOut = timeOut;
    this.operator = operator;
  }

  public MobileSignRequest(String phoneNumber, String operator, String description, String dataToSign, int timeOut, DigestAlgorithm digestAlgorithm) {
    // Runs the shorter constructor first and assigns the digest after, so a null argument here
    // replaces SHA1 with null.
    this(phoneNumber, operator, description, dataToSign, timeOut);
    this.digestAlgorithm = digestAlgorithm;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getTimeOut() {
    return timeOut;
  }

  public void setTimeOut(int timeOut) {
    this.timeOut = timeOut;
  }

  public String getDataToSign() {
    return dataToSign;
  }

  public void setDataToSign(String dataToSign) {
    this.dataToSign = dataToSign;
  }

  public String getLogDescription() {
    return logDescription;
  }

  public void setLogDescription(String logDescription) {
    this.logDescription = logDescription;
  }

  public void setOperator(String operator) {
    this.operator = operator;
  }

  public String getOperator() {
    return operator;
  }

  public DigestAlgorithm getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) {
    this.digestAlgorithm = digestAlgorithm;
  }
}
