/*
 * Collects what a timestamp check found: an overall validity flag, a separate flag for the
 * timestamp's own signature, a list of errors, and the timestamp's certificate. It also holds the
 * TSA name, the generation time, the message imprint algorithm and digest, and the serial number.
 * Every field starts at its Java default and is filled by setters, and the class holds no logic
 * linking the two flags or the error list.
 */
package tr.melvilia.msign.client.api.domain;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * Timestamp incelemedeki sonuçları taşıyan poko sınıfı.
 */
public class TimestampVerificationResult {

    private boolean valid;
    /**
     * Set independently of valid; neither setter changes the other flag.
     */
    private boolean timestampSignatureValid;
    /**
     * A raw List with no element type; it stays null, not empty, until setVerificationErrors runs.
     */
    private List verificationErrors;
    private X509Certificate timestampCertificate;
    private String tsaName;
    private Date genTime;
    private String messageImprintAlgorithm;
    /**
     * The getter returns this array itself, not a copy.
     */
    private byte[] messageImprintDigest;
    /**
     * Held as a String, so any numeric form of the serial is left to the code that sets it.
     */
    private String serialNumber;

    public TimestampVerificationResult() {
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public X509Certificate getTimestampCertificate() {
        return timestampCertificate;
    }

    public void setTimestampCertificate(X509Certificate timestampCertificate) {
        this.timestampCertificate = timestampCertificate;
    }

    public String getTsaName() {
        return tsaName;
    }

    public void setTsaName(String tsaName) {
        this.tsaName = tsaName;
    }

    public Date getGenTime() {
        return genTime;
    }

    public void setGenTime(Date genTime) {
        this.genTime = genTime;
    }

    public String getMessageImprintAlgorithm() {
        return messageImprintAlgorithm;
    }

    public void setMessageImprintAlgorithm(String messageImprintAlgorithm) {
        this.messageImprintAlgorithm = messageImprintAlgorithm;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public boolean isTimestampSignatureValid() {
        return timestampSignatureValid;
    }

    public void setTimestampSignatureValid(boolean timestampSignatureValid) {
        this.timestampSignatureValid = timestampSignatureValid;
    }

    public List getVerificationErrors() {
        return verificationErrors;
    }

    public void setVerificationErrors(List verificationErrors) {
        this.verificationErrors = verificationErrors;
    }

    public byte[] getMessageImprintDigest() {
        return messageImprintDigest;
    }

    public void setMessageImprintDigest(byte[] messageImprintDigest) {
        this.messageImprintDigest = messageImprintDigest;
    }
}
