/*
 * Gathers the inputs for building a signature. These are the message digest, signing time and
 * certificate, revocation data, optional attributes such as commitment type, location and policy,
 * the content to include, the algorithms, and flags for detached, parallel, serial, timestamp and
 * PDF signing. Setters fill it field by field, and no method checks that the flags agree. For
 * serial signing the target signer is held as an int path, and the two static helpers convert that
 * path to and from a dotted string.
 */
package tr.melvilia.msign.client.api.domain;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Bu sınıf imza işlemini gerçekleştirirken kullanılacak olan bilgileri
 * taşımak için kullanılıyor.
 *
 */
public class SignatureRequest {

  /**
   * Held as raw bytes, while the signature and signing certificate below are held as strings.
   */
  private byte[] messageDigest;

  private Date signingTime;

  private String signingCertificate;

  private String ocspResponse;

  private boolean embedCrl;

  private String commitmentType;

  private SignerLocation signerLocation;

  private String contentIndentifier;

  private String contentHintDescription;

  private ContentReference contentReference;

  private byte[] contentTimestamp;

  private String claimedRole;

  private SignaturePolicyIdentifier signaturePolicyIdentifier;

  private boolean detached;

  /**
   * Content can be given as a file here or as bytes in the next field; both are stored
   * independently and no method chooses between them.
   */
  private File encapsulatedContent;
  private byte[] encapsulatedContentAlt;

  private String digestAlgorithm;

  private String signatureAlgorithm;

  private String signature;

  private byte[] externalContent;

  private boolean parallelSignature;

  private boolean serialSignature;

  /**
   * Null until set; toSerialSignerPathStr turns a null path into "".
   */
  private int[] serialSignerPath=null;

  private boolean timeStampSignature;

  /**
   * Starts at 0 and is only stored and returned by this class.
   */
  private int extendedSignatureFormat = 0;

  private boolean pdfSignature = false;

  public SignatureRequest() {
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public boolean isTimeStampSignature() {
    return timeStampSignature;
  }

  public void setTimeStampSignature(boolean timeStampSignature) {
    this.timeStampSignature = timeStampSignature;
  }

  public byte[] getMessageDigest() {
    return messageDigest;
  }

  public void setMessageDigest(byte[] messageDigest) {
    this.messageDigest = messageDigest;
  }

  public Date getSigningTime() {
    return signingTime;
  }

  public void setSigningTime(Date signingTime) {
    this.signingTime = signingTime;
  }

  public String getSigningCertificate() {
    return signingCertificate;
  }

  public void setSigningCertificate(String signingCertificate) {
    this.signingCertificate = signingCertificate;
  }

  public String getOcspResponse() {
    return ocspResponse;
  }

  public void setOcspResponse(String ocspResponse) {
    this.ocspResponse = ocspResponse;
  }

  public String getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public void setDigestAlgorithm(String digestAlgorithm) {
    this.digestAlgorithm = digestAlgorithm;
  }

  public String getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  public void setSignatureAlgorithm(String signatureAlgorithm) {
    this.signatureAlgorithm = signatureAlgorithm;
  }

  public File getEncapsulatedContent() {
    return encapsulatedContent;
  }

  public void setEncapsulatedContent(File encapsulatedContent) {
    this.encapsulatedContent = encapsulatedContent;
  }

  public byte[] getEncapsulatedContentAlt() {
    return encapsulatedContentAlt;
  }

  public void setEncapsulatedContentAlt(byte[] encapsulatedContentAlt) {
    this.encapsulatedContentAlt = encapsulatedContentAlt;
  }

  public boolean isParallelSignature() {
    return parallelSignature;
  }

  public void setParallelSignature(boolean parallelSignature) {
    this.parallelSignature = parallelSignature;
  }

  public boolean isSerialSignature() {
    return serialSignature;
  }

  public int[] getSerialSignerPath() {
    return serialSignerPath;
  }
  /**
   * Joins the numbers with dots and puts none after the last. For example, {1, 2, 3} gives "1.2.3"
   * and {5} gives "5", while both an empty array and null give "".
   */
  public static String toSerialSignerPathStr(int[] serialSignerPath){
    String ret="";
    // Returns before the loop so a null array never reaches the length access.
    if(serialSignerPath==null)return "";
    for(int i=0;i<serialSignerPath.length; i++){
        ret+=""+serialSignerPath[i];
      if(i!=serialSignerPath.length-1){
        ret+=".";
      }
    }
    return ret;
  }
  /**
   * Does the reverse of toSerialSignerPathStr, with two differences. Null, empty or blank input
   * gives {0} rather than an empty array, so an empty path does not survive a round trip. Zero and
   * negative parts become 0 instead of being kept.
   */
  public static int[] toSerialSignerPathArray(String serialSignerPathStr){
    if(serialSignerPathStr==null|| serialSignerPathStr.trim().equals("")){
      return new int[]{0};
    }
    List list = new LinkedList();
    // The dot is escaped because split takes a regular expression, in which a bare dot would match
    // every character.
    String[] strs = serialSignerPathStr.split("\\.");
    for(int i=0;i<strs.length;i++){
      String str = strs[i];
      // Parts that Integer.parseInt rejects are skipped without a trace: empty pieces, pieces with
      // spaces and numbers too large for an int. For example, "2.-1.x.4" gives [2, 0, 4] and
      // "1..2" gives [1, 2].
      try{
        int no = Integer.parseInt(str);
        // Clamps rather than drops, so "-3" still takes a place in the path as 0.
        if(no>0){
          list.add(new Integer(no));
        }else{
          list.add(new Integer(0));
        }
      }catch(Exception ex){}
    }
    // Copies the collected values into an int array, keeping their order.
    int[] ret = new int[list.size()];
    for(int i=0;i<list.size();i++){
      ret[i]=((Integer)list.get(i)).intValue();
    }
    return ret;
  }


  public void setSerialSignerPath(int[] serialSignerPath) {
    this.serialSignerPath = serialSignerPath;
  }

  /**
   * Sets the serial flag only; the path is set separately by setSerialSignerPath.
   */
  public void setSerialSignature(boolean serialSignature) {
    this.serialSignature = serialSignature;
  }

  public boolean isEmbedCrl() {
    return embedCrl;
  }

  public void setEmbedCrl(boolean embedCrl) {
    this.embedCrl = embedCrl;
  }

  public int getExtendedSignatureFormat() {
    return extendedSignatureFormat;
  }

  public void setExtendedSignatureFormat(int extendedSignatureFormat) {
    this.extendedSignatureFormat = extendedSignatureFormat;
  }

  public boolean isPdfSignature() {
    return pdfSignature;
  }

  public void setPdfSignature(boolean pdfSignature) {
    this.pdfSignature = pdfSignature;
  }

  public String getCommitmentType() {
    return commitmentType;
  }

  public void setCommitmentType(String commitmentType) {
    this.commitmentType = commitmentType;
  }

  public SignerLocation getSignerLocation() {
    return signerLocation;
  }

  public void setSignerLocation(SignerLocation signerLocation) {
    this.signerLocation = signerLocation;
  }

  public String getContentIndentifier() {
    return contentIndentifier;
  }

  public void setContentIndentifier(String contentIndentifier) {
    this.contentIndentifier = contentIndentifier;
  }

  public String getContentHintDescription() {
    return contentHintDescription;
  }

  public void setContentHintDescription(String contentHintDescription) {
    this.contentHintDescription = contentHintDescription;
  }

  public ContentReference getContentReference() {
    return contentReference;
  }

  public void setContentReference(ContentReference contentReference) {
    this.contentReference = contentReference;
  }

  public byte[] getContentTimestamp() {
    return contentTimestamp;
  }

  public void setContentTimestamp(byte[] contentTimestamp) {
    this.contentTimestamp = contentTimestamp;
  }

  public String getClaimedRole() {
    return claimedRole;
  }

  public void setClaimedRole(String claimedRole) {
    this.claimedRole = claimedRole;
  }

  public SignaturePolicyIdentifier getSignaturePolicyIdentifier() {
    return signaturePolicyIdentifier;
  }

  public void setSignaturePolicyIdentifier(SignaturePolicyIdentifier signaturePolicyIdentifier) {
    this.signaturePolicyIdentifier = signaturePolicyIdentifier;
  }

  public byte[] getExternalContent() {
    return externalContent;
  }

  public void setExternalContent(byte[] externalContent) {
    this.externalContent = externalContent;
  }

  public boolean isDetached() {
    return detached;
  }

  public void setDetached(boolean detached) {
    this.detached = detached;
  }
}
