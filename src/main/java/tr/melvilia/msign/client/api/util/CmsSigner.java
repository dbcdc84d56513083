/*
 * Builds a CMS signature in two remote round trips around a signing step done by the caller.
 * getDataToSign picks the bytes to digest: the plain content, the content recovered from an
 * existing signature for a parallel signature, or the signature value of the signer reached by the
 * serial path. It may then fetch a content timestamp and asks the client API for the data to be
 * signed. sign sends the caller's value together with every stored parameter and writes the
 * returned CMS to a stream. The digest, timestamp and OCSP values saved by getDataToSign are
 * reused by sign, so both calls must run on the same instance in that order.
 */
package tr.melvilia.msign.client.api.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

import tr.melvilia.msign.client.api.Base64;
import tr.melvilia.msign.client.api.SignArtApiException;
import tr.melvilia.msign.client.api.SignArtClientAPI;
import tr.melvilia.msign.client.api.domain.ContentReference;
import tr.melvilia.msign.client.api.domain.EndUserInfo;
import tr.melvilia.msign.client.api.domain.FingerPrintRequest;
import tr.melvilia.msign.client.api.domain.FingerPrintResponse;
import tr.melvilia.msign.client.api.domain.OcspResponse;
import tr.melvilia.msign.client.api.domain.SignaturePolicyIdentifier;
import tr.melvilia.msign.client.api.domain.SignatureRequest;
import tr.melvilia.msign.client.api.domain.SignatureResponse;
import tr.melvilia.msign.client.api.domain.SignerLocation;
import tr.melvilia.msign.client.api.domain.TimestampResponse;
import tr.melvilia.msign.client.api.domain.verification.SignatureVerificationResult;
import tr.melvilia.msign.client.api.domain.verification.SignerStatus;
import tr.melvilia.msign.client.api.domain.verification.VerificationError;

/**
 * 
 * This class manages a CMS Signature transaction. Signature is divided into 2 parts, where the client,
 * (who may want to sign a confidential or proprietary content), computes the data to be signed (the signed attributes) 
 * by <code>SignArt Client API</code> and then sign themself on the client side.
 * <code>CmsSigner</code> supports many of the CAdES and ETSI signature attributes.
 * <p> 
 * In order to sign a content, an instance of the class must be created, seperate <code>CmsSigner</code> must
 * be created for seperate signatures (the content to be signed may be same however).
 * It's public methods must be called in following order:
 * <ul>
 *  <li> setSignatureParams
 *  <li> getDataToSign
 *  <li> sign
 * </ul>
 *  
 */
public class CmsSigner implements Serializable {

	/**
	 * The single remote endpoint; every verification, OCSP, timestamp, fingerprint and signature
	 * call goes through it.
	 */
	private SignArtClientAPI clientAPI;
	private String signerCertificate;
	
	private String digestAlgorithm;
	private String signatureAlgorithm;
	private Date signingTime;
	/**
	 * Filled by getDataToSign only when embedOcsp is set and the OCSP status code is "0";
	 * otherwise it stays null and both requests carry null.
	 */
	private String ocspResponse;
	private boolean timeStampSignature = false;
	private boolean embedOcsp = false;
	private boolean embedCrl = false;
	/**
	 * In sign this is compared with CADES_A and CADES_A_NOESC to decide whether a detached
	 * signature also uploads the content.
	 */
	private int extendedSignatureFormat = 0;
	private boolean addContentTimestamp = false;
	private String commitmentType;
	private SignerLocation signerLocation;
	private String contentIndentifier;
	private String contentHintDescription;
	private ContentReference contentReference;
	/**
	 * Cached: getDataToSign requests a timestamp only while this is null, so a second call on the
	 * same instance reuses the first token.
	 */
	private byte[] contentTimestamp;
	private String claimedRole;
	private SignaturePolicyIdentifier signaturePolicyIdentifier;
	/**
	 * Null until getDataToSign runs; sign and getMessageDigest both read this value, so they
	 * depend on that call having succeeded.
	 */
	private byte[] messageDigest;
	/**
	 * When both content sources are set, this file wins over the byte array in getDataToSign and
	 * in sign's detached branch.
	 */
	private File encapsulatedContent;
	private byte[] encapsulatedContentAlt;
	/**
	 * Read only in the parallel branch, and only when verifying the existing signature yields no
	 * embedded content.
	 */
	private byte[] externalContent;
	private EndUserInfo endUserInfo;
	private boolean detachedSignature = false;
	private boolean parallelSignature = false;
	private boolean serialSignature = false;
	/**
	 * The first index picks a top-level signer; each later index picks a counter signature of the
	 * previous signer and takes that signature's first signer. Null means the path {0}.
	 */
	private int[] serialSignerPath = null;

	/**
	 * Values meant for setCommitmentType; the chosen string is forwarded unchanged in both the
	 * fingerprint and signature requests.
	 */
	public static final String COMMITMENT_TYPE_PROOF_OF_ORIGIN = "1.2.840.113549.1.9.16.6.1";
	public static final String COMMITMENT_TYPE_PROOF_OF_RECEIPT = "1.2.840.113549.1.9.16.6.2";
	public static final String COMMITMENT_TYPE_PROOF_OF_DELIVERY = "1.2.840.113549.1.9.16.6.3";
	public static final String COMMITMENT_TYPE_PROOF_OF_SENDER = "1.2.840.113549.1.9.16.6.4";
	public static final String COMMITMENT_TYPE_PROOF_OF_APPROVAL = "1.2.840.113549.1.9.16.6.5";
	public static final String COMMITMENT_TYPE_PROOF_OF_CREATION = "1.2.840.113549.1.9.16.6.6";

	public CmsSigner(SignArtClientAPI clientAPI) {
		this.clientAPI = clientAPI;
	}

	/**
	 * Sets the certificate, signing time and algorithm names that both getDataToSign and sign
	 * send. The digest algorithm name is also mapped through SignArtClientAPI.getAlgorithmName for
	 * the local MessageDigest.
	 */
	public void setSignatureParams(String signerCertificate, Date signingTime,
			String digestAlgorithm, String signatureAlgorithm) {
		this.signerCertificate = signerCertificate;
		this.digestAlgorithm = digestAlgorithm;
		this.signatureAlgorithm = signatureAlgorithm;
		this.signingTime = signingTime;
	}

	public void setSignaturePolicy(SignaturePolicyIdentifier policy) {
		this.signaturePolicyIdentifier = policy;
	}

	public void setCommitmentType(String commitmentType) {
		this.commitmentType = commitmentType;
	}

	public void setSignerLocation(SignerLocation signerLocation) {
		this.signerLocation = signerLocation;

	}

	public void setContentIndentifier(String contentIndentifier) {
		this.contentIndentifier = contentIndentifier;
	}

	public void setContentHintDescription(String contentHintDescription) {
		this.contentHintDescription = contentHintDescription;
	}

	public void setContentReference(ContentReference contentReference) {
		this.contentReference = contentReference;
	}

	public void setContentTimestamp(boolean addContentTimestamp) {
		this.addContentTimestamp = addContentTimestamp;
	}

	public void setClaimedRole(String claimedRole) {
		this.claimedRole = claimedRole;
	}

	/**
	 * Replaces only the certificate; the digest and any cached OCSP or timestamp values stay as
	 * they are.
	 */
	public void updateCertificate(String cert) {
		this.signerCertificate = cert;
	}

	public void setEncapsulatedContent(File encapsulatedContent) {
		this.encapsulatedContent = encapsulatedContent;
	}

	public void setEncapsulatedContentAlt(byte[] encapsulatedContentAlt) {
		this.encapsulatedContentAlt = encapsulatedContentAlt;
	}

	public void setDetachedSignature(boolean flag) {
		detachedSignature = flag;
	}

	public void setTimeStampSignature(boolean flag) {
		timeStampSignature = flag;
	}

	public void setExtendedSignatureFormat(int extendedSignatureFormat) {
		this.extendedSignatureFormat = extendedSignatureFormat;
	}

	public void setParallelSignature(boolean parallelSignature) {
		this.parallelSignature = parallelSignature;
	}

	public void setSerialSignature(boolean serialSignature) {
		this.serialSignature = serialSignature;
	}

	/**
	 * The string form is parsed by SignatureRequest.toSerialSignerPathArray, so its accepted
	 * format is defined there.
	 */
	public void setSerialSignerPath(String serialSignerPathStr) {
		serialSignerPath = SignatureRequest
				.toSerialSignerPathArray(serialSignerPathStr);
	}

	public void setExternalContent(byte[] externalContent) {
		this.externalContent = externalContent;
	}

	/**
	 * Same as getDataToSign(false): the request asks for data without the digest algorithm
	 * identifier.
	 */
	public String getDataToSign() throws SignArtApiException {
		return getDataToSign(false);
	}

	/**
	 * Returns the data to be signed as given by the fingerprint service. Throws
	 * SignArtApiException with the service's own status code when the service reports failure.
	 */
	public String getDataToSign(boolean includeDigestAlgId)
			throws SignArtApiException {

		// Checked first, before any content is opened or any remote call is made.
		if (serialSignature && parallelSignature)
			throw new SignArtApiException("cms-04", "The CMS signature cannot be both parallel and serial, please chose one", null);
		
		InputStream is = null;
		byte[] digestedContent;
		try {
			if (encapsulatedContent != null)
				is = new FileInputStream(encapsulatedContent);
			else
				is = new ByteArrayInputStream(encapsulatedContentAlt);

			if (parallelSignature) {
				// Parallel mode treats the input as an existing signature. The new signer digests
				// the content that signature covers, not the signature bytes.
				SignatureVerificationResult verificationResult = clientAPI
						.verifySignature(is, "");
				byte[] contentToSign;
				if (verificationResult.getContent() != null)
					contentToSign = verificationResult.getContent();
				else {
					// Error code "vs-16" from verification is reported as cms-03, meaning the
					// input holds no signature to add to.
					for (VerificationError e : (List<VerificationError>) verificationResult.getErrors()) {
						if (e.getErrorCode().equals("vs-16")) {
							throw new SignArtApiException(
									"cms-03",
									"Specified encapsulatedContent is not signed. Content must be already signed if multiple signature will be employed",
									null);
						}
					}
					// Reached when the existing signature carries no embedded content; without
					// externalContent there is nothing to digest, so cms-02 is thrown.
					if (externalContent == null) {
						throw new SignArtApiException(
								"cms-02",
								"Content not found in the signature. External message digest must be specified if multiple signature will be employed in detached signature",
								null);
					} else
						contentToSign = externalContent;

				}
				digestedContent = contentToSign;
				messageDigest = MessageDigest.getInstance(
						SignArtClientAPI.getAlgorithmName(digestAlgorithm))
						.digest(contentToSign);
			} else if (serialSignature) {
				SignatureVerificationResult verificationResult = clientAPI
						.verifySignature(is, "");
				// The same "vs-16" check as the parallel branch, done before the signer path is
				// walked.
				for (VerificationError e : (List<VerificationError>) verificationResult.getErrors()) {
					if (e.getErrorCode().equals("vs-16")) {
						throw new SignArtApiException(
								"cms-03",
								"Specified encapsulatedContent is not signed. Content must be already signed if multiple signature will be employed",
								null);
					}

				}
				// Default path: the first top-level signer, for example when setSerialSignerPath
				// was never called.
				if (serialSignerPath == null) {
					serialSignerPath = new int[] { 0 };

				}

				try {
					// walk down the counter signatures along the serial signer path
					SignerStatus lastSigner = (SignerStatus) verificationResult.getSigners()
							.get(serialSignerPath[0]);
					// Example: the path {1,0,2} goes to signers[1], then to the first signer of
					// its counter signature 0, then to the first signer of that signer's counter
					// signature 2.
					for (int i = 1; i < serialSignerPath.length; i++) {
						lastSigner = (SignerStatus) ((SignatureVerificationResult) lastSigner.getCounterSignatures().get(
								serialSignerPath[i])).getSigners().get(0);

					}
					// The serial signer signs the decoded signature value of the signer at the end
					// of the path, so the digest covers that value and not the document.
					digestedContent = Base64.decode(lastSigner.getSignature());
					messageDigest = MessageDigest.getInstance(
							SignArtClientAPI.getAlgorithmName(digestAlgorithm))
							.digest(digestedContent);

				} catch (IndexOutOfBoundsException e) {
					throw new SignArtApiException(
							"cms-05",
							"Cannot sign in serial, the serial signer path does not point to an available signer",
							e);
				} catch (Exception e) {
					throw new SignArtApiException("cms-00",
							"Error calculating messageDigest in serial signature", e);
				}

			} else {
				// Plain signature: the whole content is read into memory and digested directly.
				digestedContent = readAll(is);
				messageDigest = MessageDigest.getInstance(
						SignArtClientAPI.getAlgorithmName(digestAlgorithm))
						.digest(digestedContent);
			}

			is.close();

		} catch (IOException e) {

			throw new SignArtApiException("cms-00", "IO Error", e);
		} catch (NoSuchAlgorithmException e) {
			throw new SignArtApiException("cms-00", "Alg Error", e);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// embedOcsp has no setter in this class and starts false, so this query runs only if the
		// field is changed elsewhere.
		if (embedOcsp) {
			OcspResponse ocspResp = clientAPI.queryOCSP(signerCertificate);
			if (ocspResp.getStatusCode().equals("0")) {
				ocspResponse = ocspResp.getOcspResponse();
			}
		}

		// The timestamp is requested over the raw digested bytes, not over messageDigest. A
		// non-"0" status stops the call with the server's code and message.
		if (addContentTimestamp && contentTimestamp == null) {
			TimestampResponse timeResp = clientAPI.requestTimestamp(
					digestedContent, endUserInfo, false);
			if (timeResp.getStatusCode().equals("0")) {
				contentTimestamp = timeResp.getTimestamp();
			} else {
				throw new SignArtApiException(timeResp.getStatusCode(), timeResp.getStatusMessage(), null);
			}
		}

		// Carries the digest and the optional signed attributes; the service turns these into the
		// data the caller must sign.
		FingerPrintRequest fpRequest = new FingerPrintRequest();
		fpRequest.setMessageDigest(messageDigest);
		fpRequest.setDigestAlgorithm(digestAlgorithm);
		fpRequest.setIncludeAlgorithmId(includeDigestAlgId);
		fpRequest.setSigningCertificate(signerCertificate);

		fpRequest.setSigningTime(signingTime);
		fpRequest.setOcspResponse(ocspResponse);
		fpRequest.setEmbedCrl(embedCrl);
		fpRequest.setSerialSignature(serialSignature);
		fpRequest.setCommitmentType(commitmentType);
		fpRequest.setSignerLocation(signerLocation);
		fpRequest.setContentIndentifier(contentIndentifier);
		fpRequest.setContentHintDescription(contentHintDescription);
		fpRequest.setContentReference(contentReference);
		fpRequest.setContentTimestamp(contentTimestamp);
		fpRequest.setClaimedRole(claimedRole);
		fpRequest.setSignaturePolicyIdentifier(signaturePolicyIdentifier);

		FingerPrintResponse fpResponse = clientAPI.requestFingerPrint(
				fpRequest, endUserInfo);

		if (fpResponse.isResult())
			return fpResponse.getDataToSign();
		else
			throw new SignArtApiException(fpResponse.getStatusCode(),
					fpResponse.getStatusMessage(), null);

	}

	/**
	 * Base64 of the digest computed by the last getDataToSign call.
	 */
	public String getMessageDigest() {
		return Base64.encodeBytes(messageDigest);
	}

	/**
	 * Sends signedAttributes as the request's signature value, along with the same parameters
	 * given to getDataToSign. On success it writes the decoded CMS bytes to signedCmsOutputStream
	 * and returns the server's verification result; the stream is not closed here.
	 */
	public SignatureVerificationResult sign(String signedAttributes,
			OutputStream signedCmsOutputStream) throws SignArtApiException {

		try {

			SignatureRequest sr = new SignatureRequest();
			sr.setDigestAlgorithm(digestAlgorithm);
			sr.setMessageDigest(messageDigest);
			sr.setSignature(signedAttributes);
			sr.setSignatureAlgorithm(signatureAlgorithm);
			sr.setSigningCertificate(signerCertificate);
			sr.setSigningTime(signingTime);
			sr.setTimeStampSignature(timeStampSignature);
			sr.setOcspResponse(ocspResponse);
			sr.setEmbedCrl(embedCrl);
			sr.setExtendedSignatureFormat(extendedSignatureFormat);
			sr.setDetached(detachedSignature);
			// Attached: both content sources are passed on, leaving it to the request to decide
			// which one is used.
			if (!detachedSignature) {
				sr.setEncapsulatedContent(encapsulatedContent);
				sr.setEncapsulatedContentAlt(encapsulatedContentAlt);
			} else {
				// Detached: the content is uploaded as external content only for CADES_A,
				// CADES_A_NOESC, parallel or serial signatures. In every other detached case only
				// the digest is sent.
				if (extendedSignatureFormat == SignArtClientAPI.CADES_A
						|| extendedSignatureFormat == SignArtClientAPI.CADES_A_NOESC
						|| parallelSignature || serialSignature) {
					sr.setExternalContent(encapsulatedContent != null ? Files.readAllBytes(encapsulatedContent.toPath()) : encapsulatedContentAlt);
				}
			}
			sr.setParallelSignature(parallelSignature);
			sr.setSerialSignature(serialSignature);
			sr.setSerialSignerPath(serialSignerPath);
			sr.setCommitmentType(commitmentType);
			sr.setSignerLocation(signerLocation);
			sr.setContentIndentifier(contentIndentifier);
			sr.setContentHintDescription(contentHintDescription);
			sr.setContentReference(contentReference);
			sr.setContentTimestamp(contentTimestamp);
			sr.setClaimedRole(claimedRole);
			sr.setSignaturePolicyIdentifier(signaturePolicyIdentifier);

			SignatureResponse resp = clientAPI.requestSignature(sr, endUserInfo);

			if (resp.isResult()) {

				signedCmsOutputStream.write(Base64.decode(resp
						.getCmsSignedData()));

				return resp.getSignatureVerificationResult();
			} else {
				// A failed response is printed to standard output and then raised with the
				// server's status code and message.
				System.out.println(resp.getStatusCode() + " " + resp.getStatusMessage());
				throw new SignArtApiException(resp.getStatusCode(),
						resp.getStatusMessage(), null);

			}

		} catch (IOException e) {
			// Covers reading the content file in the detached branch and writing to the output
			// stream.
			throw new SignArtApiException("cms-01", "I/O Error", e);
		}
	}

	// reads the whole stream into memory
	private static byte[] readAll(InputStream is) throws IOException {
		// A null stream gives null instead of an empty array.
		if (is == null)
			return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int bytesRead = 0;
		// The loop ends once read returns 0 or -1; each chunk of up to 1024 bytes is appended in
		// order.
		while ((bytesRead = is.read(buffer)) > 0) {
			baos.write(buffer, 0, bytesRead);
		}
		baos.flush();
		return baos.toByteArray();
	}

	public EndUserInfo getEndUserInfo() {
		return endUserInfo;
	}

	/**
	 * Passed with the timestamp, fingerprint and signature requests; it may stay null.
	 */
	public void setEndUserInfo(EndUserInfo endUserInfo) {
		this.endUserInfo = endUserInfo;
	}

}
