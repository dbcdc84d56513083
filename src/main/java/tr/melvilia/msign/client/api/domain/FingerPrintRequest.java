/*
 * Mutable bean that gathers the inputs for a fingerprint call. These are the message digest,
 * signing time and certificate, OCSP and CRL choices, the digest algorithm name, and optional
 * attributes such as commitment type, signer location, content hints, content reference, claimed
 * role and signature policy. Every field is a plain get/set pair except the signing certificate,
 * whose setter also raises the certificate-reference flag.
 */
package tr.melvilia.msign.client.api.domain;

import java.util.Date;

public class FingerPrintRequest {

	/**
	 * The setter keeps the caller's array itself, so changing it afterwards changes what this
	 * request holds; contentTimestamp behaves the same way.
	 */
	private byte[] messageDigest;
	private Date signingTime;
	private String signingCertificate;
	private String ocspResponse;
	private boolean embedCrl;
	/**
	 * Kept as a plain string; nothing here checks it against the DigestAlgorithm names.
	 */
	private String digestAlgorithm;
	private boolean includeAlgorithmId;
	/**
	 * Set to true automatically when the signing certificate string starts with "ref::"; that
	 * setter never sets it back to false.
	 */
	private boolean certificateReference;
	private boolean serialSignature = false;

	private String commitmentType;
	private SignerLocation signerLocation;
	private String contentIndentifier;
	private String contentHintDescription;
	private ContentReference contentReference;
	private byte[] contentTimestamp;
	private String claimedRole;
	private SignaturePolicyIdentifier signaturePolicyIdentifier;

	public FingerPrintRequest() {
		super();
	}
	
	public Date getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}

	public String getSigningCertificate() {
		return this.signingCertificate;
	}

	/**
	 * A value like "ref::abc" marks the request as a certificate reference and is then stored
	 * unchanged, prefix included. A null argument throws NullPointerException before anything is
	 * stored. A later plain value leaves the flag true, so setCertificateReference(false) is
	 * needed to clear it.
	 */
	public void setSigningCertificate(String signingCertificate) {
		if (signingCertificate.startsWith("ref::")) {
			certificateReference = true;
		}
		this.signingCertificate = signingCertificate;
	}

	public byte[] getMessageDigest() {
		return messageDigest;
	}

	public void setMessageDigest(byte[] messageDigest) {
		this.messageDigest = messageDigest;
	}

	public String getOcspResponse() {
		return ocspResponse;
	}

	public void setOcspResponse(String ocspResponse) {
		this.ocspResponse = ocspResponse;
	}

	public boolean isEmbedCrl() {
		return embedCrl;
	}

	public void setEmbedCrl(boolean embedCrl) {
		this.embedCrl = embedCrl;
	}

	public void setIncludeAlgorithmId(boolean includeAlgorithmId) {
		this.includeAlgorithmId = includeAlgorithmId;
	}

	public boolean isIncludeAlgorithmId() {
		return includeAlgorithmId;
	}

	public	String getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public  void setDigestAlgorithm(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public boolean isCertificateReference() {
		return certificateReference;
	}

	/**
	 * Overrides whatever setSigningCertificate inferred; calling it first has no lasting effect if
	 * a "ref::" certificate is set afterwards, since that setter sets true again.
	 */
	public void setCertificateReference(boolean certificateReference) {
		this.certificateReference = certificateReference;
	}

	public boolean isSerialSignature() {
		return serialSignature;
	}

	public void setSerialSignature(boolean serialSignature) {
		this.serialSignature = serialSignature;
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

}
