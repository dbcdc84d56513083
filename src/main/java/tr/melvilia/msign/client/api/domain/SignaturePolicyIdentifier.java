/*
 * Identifies a signature policy by its OID, the OID of the hash algorithm and the hash value, with
 * an optional URI and a user notice. The first four values are fixed at construction and have only
 * getters; only the user notice can be set later. The class implements Serializable.
 */
package tr.melvilia.msign.client.api.domain;

import java.io.Serializable;

public class SignaturePolicyIdentifier implements Serializable {

    private String signaturePolicyOID;
    private String hashAlgorithmOID;
    private String hashValue;
    private String spuri;
    private String spUserNotice;

    public SignaturePolicyIdentifier(String signaturePolicyOID, String hashAlgorithmOID, String hashValue, String spuri) {
        this.signaturePolicyOID = signaturePolicyOID;
        this.hashAlgorithmOID = hashAlgorithmOID;
        this.hashValue = hashValue;
        this.spuri = spuri;
    }

    /**
     * Passes null as the URI, so getSpuri returns null for objects built this way.
     */
    public SignaturePolicyIdentifier(String signaturePolicyOID, String hashAlgorithmOID, String hashValue) {
        this(signaturePolicyOID, hashAlgorithmOID, hashValue, null);
    }

    public String getSignaturePolicyOID() {
        return signaturePolicyOID;
    }

    public String getHashAlgorithmOID() {
        return hashAlgorithmOID;
    }

    public String getHashValue() {
        return hashValue;
    }

    public String getSpuri() {
        return spuri;
    }

    public String getSpUserNotice() {
        return spUserNotice;
    }

    public void setSpUserNotice(String spUserNotice) {
        this.spUserNotice = spUserNotice;
    }

}
