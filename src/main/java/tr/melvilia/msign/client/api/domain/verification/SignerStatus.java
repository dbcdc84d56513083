/*
 * Holds the outcome of verifying one signer of a signed document, and converts it to and from a
 * small XML form. The XML constructor reads the signer's own fields first, then nested
 * certificate-verification, timestamp, validation-data timestamp, archive timestamp, error and
 * counter-signature results. toXMLEncoded writes the same element names back out, so its output
 * can be read again by the XML constructor. getStatus combines the stored status with the signer
 * certificate's verification result. getLatestTimestampCertificate picks one timestamp signer
 * certificate and caches it, and getExpirationDate and getLatestTimestampCertificateHash both
 * build on that choice.
 */
package tr.melvilia.msign.client.api.domain.verification;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import tr.melvilia.msign.client.api.Base64;
import tr.melvilia.msign.client.api.domain.SignaturePolicyIdentifier;

/**
 * Each nested timestamp and counter-signature list holds SignatureVerificationResult objects, and
 * the error list holds VerificationError objects. These are raw lists, so each element is cast
 * when it is read.
 */
public class SignerStatus {
    /**
     * These status codes are also the values compared against
     * CertificateVerificationResult.getStatus() in getStatus.
     */
    public static final int VALID = 0;
    public static final int INVALID = 1;
    public static final int UNKNOWN = 2;

    /**
     * Starts as UNKNOWN until the status is set or read from XML. getStatus may report a different
     * value than this field, but toXMLEncoded writes this field as it is.
     */
    private int status = UNKNOWN;
    private X509Certificate signerCertificate;
    private CertificateVerificationResult signerCertificateVerificationResult;
    private Date timeStampDate;
    private Date validationDataTimeStampDate;
    private Date archiveTimeStampDate;
    private List timeStamps;
    private List validationDataTimeStamps;
    private List archiveTimeStamps;
    /**
     * Holds the result of getLatestTimestampCertificate once one of the timestamp lists has
     * produced a certificate. After that it is returned without looking at the lists again.
     */
    private X509Certificate latestTimestampCertificate = null;
    private List counterSignatures;
    private List errors;
    
    // signature specifics
    private Date signingTime;
    private String messageDigest;
    private String contentType;
    private String signature;
    private String digestAlgorithm;
    private String signatureAlgorithm;
    private String signaturePolicyOID;
    private SignaturePolicyIdentifier signaturePolicyIdentifier;
    
    private String signatureFormat;

    /**
     * All five lists start empty rather than null, so the loops in toXMLEncoded, getAllErrors and
     * getLatestTimestampCertificate can run on a fresh instance.
     */
    public SignerStatus() {
        timeStamps = new LinkedList();
        validationDataTimeStamps = new LinkedList();
        archiveTimeStamps = new LinkedList();
        errors = new LinkedList();
        counterSignatures = new LinkedList();
    }

    /**
     * Parses the form written by toXMLEncoded. Any numeric element that is absent or not a number
     * makes Integer.parseInt or Long.parseLong throw NumberFormatException.
     */
    public SignerStatus(String xml) {
        timeStamps = new LinkedList();
        validationDataTimeStamps = new LinkedList();
        archiveTimeStamps = new LinkedList();
        errors = new LinkedList();
        counterSignatures = new LinkedList();

        SimpleXmlParser parser = new SimpleXmlParser(xml);

        status = Integer.parseInt(parser.getTagContent("status", false));
        signatureFormat = parser.getTagContent("signature-format", false);

        signerCertificate = CertificateVerificationResult.toX509Certificate(parser.getTagContent("signer-certificate", false));

        // The value is milliseconds since the epoch. Unlike the three timestamp dates below, a 0
        // here is kept as a Date of 0 ms rather than turned into null.
        signingTime = new Date(Long.parseLong(parser.getTagContent("signing-time", false)));

        signaturePolicyOID = parser.getTagContent("signature-policy-oid", false);
        
        // The policy identifier is built only when this element has non-blank content. Trimming
        // first means whitespace-only content leaves signaturePolicyIdentifier null.
        String spi = parser.getTagContent("signature-policy-identifier", true);
        if(spi != null) {
        	if(!isEmptyString(spi.trim())) {
        		SimpleXmlParser policyParser = new SimpleXmlParser(spi);
        		String identifier = policyParser.getTagContent("identifier", false);
        		String hashAlgorithm = policyParser.getTagContent("doc-digest-algorithm", false);
        		String hashValue = policyParser.getTagContent("doc-digest", false);
        		String spuri = policyParser.getTagContent("spuri", false);
        		String spUserNotice = policyParser.getTagContent("sp-user-notice", false);
        		
        		signaturePolicyIdentifier = new SignaturePolicyIdentifier(identifier, hashAlgorithm, hashValue, spuri);
        		signaturePolicyIdentifier.setSpUserNotice(spUserNotice);
        	}
        }
        messageDigest = parser.getTagContent("message-digest", false);
        contentType = parser.getTagContent("content-type", false);
        digestAlgorithm = parser.getTagContent("digest-algorithm", false);
        signatureAlgorithm = parser.getTagContent("signature-algorithm", false);
        signature = parser.getTagContent("signature", false);

        // A value of 0 stands for no date and becomes null, which matches toXMLEncoded writing 0
        // for a null date. For example, 0 gives null and 1000 gives a Date one second after the
        // epoch.
        long t = Long.parseLong(parser.getTagContent("timestamp-date", false));
        timeStampDate = t == 0 ? null : new Date(t);

        t = Long.parseLong(parser.getTagContent("validationdata-timestamp-date", false));
        validationDataTimeStampDate = t == 0 ? null : new Date(t);

        t = Long.parseLong(parser.getTagContent("archive-timestamp-date", false));
        archiveTimeStampDate = t == 0 ? null : new Date(t);

        // The nested certificate result is parsed only when this element has non-blank content.
        // Otherwise signerCertificateVerificationResult stays null.
        String signerResultXml = parser.getTagContent("certificate-verification-result", true);
        if (!signerResultXml.trim().equals("")) {
            signerCertificateVerificationResult = new CertificateVerificationResult(signerResultXml);
        }

        // Every signature-verification-result element inside the section becomes one list entry,
        // kept in document order. The same pattern repeats for the other nested sections below.
        SimpleXmlParser timeStampsXml = new SimpleXmlParser(parser.getTagContent("timestamps", true));
        List xmls = timeStampsXml.getTagContents("signature-verification-result", true);
        for (Iterator iterator = xmls.iterator(); iterator.hasNext();) {
            String signatureVerificationResultXml = (String) iterator.next();
            timeStamps.add(new SignatureVerificationResult(signatureVerificationResultXml));
        }

        SimpleXmlParser stampsXml = new SimpleXmlParser(parser.getTagContent("validationdata-timestamps", true));
        xmls = stampsXml.getTagContents("signature-verification-result", true);
        for (Iterator iterator = xmls.iterator(); iterator.hasNext();) {
            String signatureVerificationResultXml = (String) iterator.next();
            validationDataTimeStamps.add(new SignatureVerificationResult(signatureVerificationResultXml));
        }


        SimpleXmlParser archStampsXml = new SimpleXmlParser(parser.getTagContent("archive-timestamps", true));
        xmls = archStampsXml.getTagContents("signature-verification-result", true);
        for (Iterator iterator = xmls.iterator(); iterator.hasNext();) {
            String signatureVerificationResultXml = (String) iterator.next();
            archiveTimeStamps.add(new SignatureVerificationResult(signatureVerificationResultXml));
        }

        // Errors use a different child element name, verification-error, and each one becomes a
        // VerificationError.
        SimpleXmlParser errorsXml = new SimpleXmlParser(parser.getTagContent("errors", true));
        xmls = errorsXml.getTagContents("verification-error", true);
        for (Iterator iterator = xmls.iterator(); iterator.hasNext();) {
            String verificationErrorXml = (String) iterator.next();
            errors.add(new VerificationError(verificationErrorXml));
        }

        SimpleXmlParser counterSignaturesXml = new SimpleXmlParser(parser.getTagContent("counter-signatures", true));
        xmls = counterSignaturesXml.getTagContents("signature-verification-result", true);
        for (Iterator iterator = xmls.iterator(); iterator.hasNext();) {
            String signatureVerificationResultXml = (String) iterator.next();
            counterSignatures.add(new SignatureVerificationResult(signatureVerificationResultXml));
        }
    }

    /**
     * Any stored status other than VALID is returned as it is. A stored VALID is passed on only
     * when the signer certificate's result is also VALID. An INVALID certificate result gives
     * INVALID, and every other value gives UNKNOWN.
     */
    public int getStatus() {
        if (status != VALID) {
            return status;
        }

        int subResultStat = signerCertificateVerificationResult.getStatus();
        if (subResultStat == VALID) {
            return VALID;
        } else if (subResultStat == INVALID) {
            return INVALID;
        } else if (subResultStat == UNKNOWN) {
            return UNKNOWN;
        }
        return UNKNOWN;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public X509Certificate getSignerCertificate() {
        return signerCertificate;
    }

    /**
     * Returns an empty string both when no certificate is set and when its encoding fails, so
     * callers cannot tell those two cases apart.
     */
    public String getSignerCertificateBase64() {
        try {
            if (signerCertificate == null) {
                return "";
            } else {
                return Base64.encodeBytes(signerCertificate.getEncoded());
            }
        } catch (CertificateEncodingException e) {
            return "";
        }
    }

    public void setSignerCertificate(X509Certificate signerCertificate) {
        this.signerCertificate = signerCertificate;
    }

    public Date getTimeStampDate() {
        return timeStampDate;
    }

    public void setTimeStampDate(Date timeStampDate) {
        this.timeStampDate = timeStampDate;
    }

    /**
     * Returns the list held by this object itself, so adding to it changes this status and what
     * toXMLEncoded and getAllErrors see.
     */
    public List getTimeStamps() {
        return timeStamps;
    }

    /**
     * Replacing a list does not clear latestTimestampCertificate, so a certificate already cached
     * stays in use.
     */
    public void setTimeStamps(List timeStamps) {
        this.timeStamps = timeStamps;
    }

    public Date getValidationDataTimeStampDate() {
        return validationDataTimeStampDate;
    }

    public void setValidationDataTimeStampDate(Date validationDataTimeStampDate) {
        this.validationDataTimeStampDate = validationDataTimeStampDate;
    }

    public List getValidationDataTimeStamps() {
        return validationDataTimeStamps;
    }

    public void setValidationDataTimeStamps(List validationDataTimeStamps) {
        this.validationDataTimeStamps = validationDataTimeStamps;
    }

    public Date getArchiveTimeStampDate() {
        return archiveTimeStampDate;
    }

    public void setArchiveTimeStampDate(Date archiveTimeStampDate) {
        this.archiveTimeStampDate = archiveTimeStampDate;
    }

    public List getArchiveTimeStamps() {
        return archiveTimeStamps;
    }

    public void setArchiveTimeStamps(List archiveTimeStamps) {
        this.archiveTimeStamps = archiveTimeStamps;
    }

    /**
     * Returns the notAfter date of the certificate from getLatestTimestampCertificate. When there
     * is no such certificate it uses the signer certificate's notAfter, and it returns null when
     * neither exists.
     */
    public Date getExpirationDate() {
        X509Certificate cert = getLatestTimestampCertificate();
        // without a timestamp certificate, fall back to the signer certificate
        if (cert == null) {
            // signer certificate might be null
            if (signerCertificate == null) {
                return null;
            }
            return signerCertificate.getNotAfter();
        } else {
            return cert.getNotAfter();
        }
    }

    /**
     * The groups are searched in a fixed order: archive timestamps, then validation-data
     * timestamps, then plain timestamps. The first group with at least one entry decides the
     * result. Within a group it keeps the first signer's certificate of the entry with the latest
     * notAfter. For example, archive stamps whose certificates end at A and then B, with B later,
     * give B's certificate, and the other two groups are never read.
     */
    public X509Certificate getLatestTimestampCertificate() {
        if (latestTimestampCertificate != null) {
            return latestTimestampCertificate;
        }

        Date latestTimestampedDate = null;
        
        // archive timestamp certificates
        for (Iterator itr = archiveTimeStamps.iterator(); itr.hasNext();) {
            SignatureVerificationResult sverRes = (SignatureVerificationResult) itr.next();
            // Only the first signer of each timestamp result is considered.
            SignerStatus stat = (SignerStatus) sverRes.getSigners().get(0);
            if (latestTimestampedDate == null) {
                latestTimestampedDate = stat.getSignerCertificate().getNotAfter();
                latestTimestampCertificate = stat.getSignerCertificate();
            } else {
                // Because after() is strict, two certificates with equal notAfter keep the one met
                // first.
                if (stat.getSignerCertificate().getNotAfter().after(latestTimestampedDate)) {
                    latestTimestampedDate = stat.getSignerCertificate().getNotAfter();
                    latestTimestampCertificate = stat.getSignerCertificate();
                }
            }
        }

        if (latestTimestampCertificate != null) {
            return latestTimestampCertificate;
        }
        
        // validation data timestamp certificates
        for (Iterator itr = validationDataTimeStamps.iterator(); itr.hasNext();) {
            SignatureVerificationResult sverRes = (SignatureVerificationResult) itr.next();
            SignerStatus stat = (SignerStatus) sverRes.getSigners().get(0);
            if (latestTimestampedDate == null) {
                latestTimestampedDate = stat.getSignerCertificate().getNotAfter();
                latestTimestampCertificate = stat.getSignerCertificate();
            } else {
                if (stat.getSignerCertificate().getNotAfter().after(latestTimestampedDate)) {
                    latestTimestampedDate = stat.getSignerCertificate().getNotAfter();
                    latestTimestampCertificate = stat.getSignerCertificate();
                }
            }
        }

        if (latestTimestampCertificate != null) {
            return latestTimestampCertificate;
        }

        // timestamp certificates
        for (Iterator itr = timeStamps.iterator(); itr.hasNext();) {
            SignatureVerificationResult sverRes = (SignatureVerificationResult) itr.next();
            SignerStatus stat = (SignerStatus) sverRes.getSigners().get(0);
            if (latestTimestampedDate == null) {
                latestTimestampedDate = stat.getSignerCertificate().getNotAfter();
                latestTimestampCertificate = stat.getSignerCertificate();
            } else {
                if (stat.getSignerCertificate().getNotAfter().after(latestTimestampedDate)) {
                    latestTimestampedDate = stat.getSignerCertificate().getNotAfter();
                    latestTimestampCertificate = stat.getSignerCertificate();
                }
            }
        }

        if (latestTimestampCertificate != null) {
            return latestTimestampCertificate;
        }

        // a timestamp token's signer certificate is its own timestamp certificate
        if (contentType.equals(PKCSObjectIdentifiers.id_ct_TSTInfo.getId())) {
            return signerCertificate;
        }

        return null;
    }
    
	/**
	 * Returns the Base64 form of the SHA-1 digest of the chosen certificate's DER encoding. It
	 * returns an empty string when there is no certificate, and also when hashing or encoding
	 * throws, because the exception is swallowed.
	 */
	public String getLatestTimestampCertificateHash() {
		String hash = "";
		X509Certificate cert = getLatestTimestampCertificate();
		if(cert == null) {
			return hash;
		}
		
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] certHash = md.digest(cert.getEncoded());
			hash = Base64.encodeBytes(certHash);
		} catch (Exception e) {
		}
		
		return hash;
	}
	
    public List getCounterSignatures() {
        return counterSignatures;
    }

    public List getErrors() {
        return errors;
    }

    public CertificateVerificationResult getSignerCertificateVerificationResult() {
        return signerCertificateVerificationResult;
    }

    public void setSignerCertificateVerificationResult(CertificateVerificationResult signerCertificateVerificationResult) {
        this.signerCertificateVerificationResult = signerCertificateVerificationResult;
    }

    public String getMessageDigest() {
        return messageDigest;
    }

    public void setMessageDigest(String messageDigest) {
        this.messageDigest = messageDigest;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Date getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(Date signingTime) {
        this.signingTime = signingTime;
    }

    public String getSignaturePolicyOID() {
        return signaturePolicyOID;
    }

    public void setSignaturePolicyOID(String signaturePolicyOID) {
        this.signaturePolicyOID = signaturePolicyOID;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Decodes the Base64 signature and multiplies its byte count by eight through the shift by 3.
     * For example, a 256-byte signature gives 2048. A null or undecodable signature gives 0.
     */
    public int getKeyLength() {
    	try {
    		return Base64.decode(signature).length << 3;
    	} catch (Exception e) {
    		return 0;
    	}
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

    public String toXMLEncoded() {
        return toXMLEncoded("");
    }

    /**
     * Every line is prefixed with padding, and nested results get padding plus one or two tabs, so
     * a status nested inside another result is indented one level deeper.
     */
    public String toXMLEncoded(String padding) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        ps.println(padding + "<signer-status>");
        // The raw status field is written here, not the combined value from getStatus.
        ps.println(padding + "\t<status>" + status + "</status>");

        // signature details
        ps.println(padding + "\t<signature-format>" + getSignatureFormat() + "</signature-format>");
        
        ps.print(padding + "\t<signing-time>");
        if (signingTime != null) {
            ps.print(signingTime.getTime());
        } else {
            ps.print("0");
        }
        ps.print("</signing-time>");
        ps.println(padding + "\t<signature-policy-oid>" + signaturePolicyOID + "</signature-policy-oid>");
        
        if(getSignaturePolicyIdentifier() != null) {
            ps.println(padding + "\t<signature-policy-identifier>");
            ps.println(padding + "\t\t<identifier>" + getSignaturePolicyIdentifier().getSignaturePolicyOID() + "</identifier>");
            ps.println(padding + "\t\t<doc-digest-algorithm>" + getSignaturePolicyIdentifier().getHashAlgorithmOID() + "</doc-digest-algorithm>");
            ps.println(padding + "\t\t<doc-digest>" + getSignaturePolicyIdentifier().getHashValue() + "</doc-digest>");
            ps.println(padding + "\t\t<spuri>" + getSignaturePolicyIdentifier().getSpuri() + "</spuri>");
            ps.println(padding + "\t\t<sp-user-notice>" + getSignaturePolicyIdentifier().getSpUserNotice() + "</sp-user-notice>");
            ps.println("\t</signature-policy-identifier>");
        }
        
        ps.println(padding + "\t<message-digest>" + messageDigest + "</message-digest>");
        ps.println(padding + "\t<content-type>" + contentType + "</content-type>");
        ps.println(padding + "\t<digest-algorithm>" + digestAlgorithm + "</digest-algorithm>");
        ps.println(padding + "\t<signature-algorithm>" + signatureAlgorithm + "</signature-algorithm>");
        ps.println(padding + "\t<signature>" + signature + "</signature>");

        // Null dates are written as 0, which the XML constructor turns back into null.
        ps.println(padding + "\t<timestamp-date>" + (timeStampDate == null ? 0 : timeStampDate.getTime()) + "</timestamp-date>");
        ps.println(padding + "\t<validationdata-timestamp-date>" + (validationDataTimeStampDate == null ? 0 : validationDataTimeStampDate.getTime()) + "</validationdata-timestamp-date>");
        ps.println(padding + "\t<archive-timestamp-date>" + (archiveTimeStampDate == null ? 0 : archiveTimeStampDate.getTime()) + "</archive-timestamp-date>");      
        // The signer certificate is written in the same encoding that the XML constructor reads
        // back through CertificateVerificationResult.toX509Certificate.
        ps.println(padding + "\t<signer-certificate>" + CertificateVerificationResult.getCertEncoded(signerCertificate) + "</signer-certificate>");
        
        // When no certificate result is set, nothing is written for it, and the XML constructor
        // treats that absence as an empty section.
        if (signerCertificateVerificationResult != null) {
            ps.print(signerCertificateVerificationResult.toXMLEncoded("\t" + padding));
        }
        ps.println(padding + "\t<timestamps>");
        for (Iterator iterator = timeStamps.iterator(); iterator.hasNext();) {
            SignatureVerificationResult result = (SignatureVerificationResult) iterator.next();
            ps.print(result.toXMLEncoded(padding + "\t\t"));
        }
        ps.println(padding + "\t</timestamps>");

        ps.println(padding + "\t<validationdata-timestamps>");
        for (Iterator iterator = validationDataTimeStamps.iterator(); iterator.hasNext();) {
            SignatureVerificationResult result = (SignatureVerificationResult) iterator.next();
            ps.print(result.toXMLEncoded(padding + "\t\t"));
        }
        ps.println(padding + "\t</validationdata-timestamps>");

        ps.println(padding + "\t<archive-timestamps>");
        for (Iterator iterator = archiveTimeStamps.iterator(); iterator.hasNext();) {
            SignatureVerificationResult result = (SignatureVerificationResult) iterator.next();
            ps.print(result.toXMLEncoded(padding + "\t\t"));
        }
        ps.println(padding + "\t</archive-timestamps>");

        ps.println(padding + "\t<counter-signatures>");
        for (Iterator iterator = counterSignatures.iterator(); iterator.hasNext();) {
            SignatureVerificationResult result = (SignatureVerificationResult) iterator.next();
            ps.print(result.toXMLEncoded(padding + "\t\t"));
        }
        ps.println(padding + "\t</counter-signatures>");

        ps.println(padding + "\t<errors>");
        for (Iterator iterator = errors.iterator(); iterator.hasNext();) {
            VerificationError error = (VerificationError) iterator.next();
            ps.print(error.toXMLEncoded(padding + "\t\t"));
        }
        ps.println(padding + "\t</errors>");
        ps.println(padding + "</signer-status>");

        // The PrintStream and new String both use the platform default charset, so the bytes
        // round-trip in one process.
        return new String(baos.toByteArray());
    }

    public List getAllErrors(String lang) {
        return getAllErrors("", lang);
    }

    /**
     * Returns a new flat list with this signer's own errors first, then the certificate errors,
     * then errors from plain timestamps, validation-data timestamps, archive timestamps and
     * counter signatures, in that order.
     */
    public List getAllErrors(String parentPath, String lang) {
        List list = new LinkedList();
        // The path extends the parent path with a localized signer label and the certificate's
        // common name. For example, an empty parent path gives " -> label(CN)", and each nested
        // result adds a further " -> label" on top of that.
        String currentPath = parentPath + " -> " + VerificationError.getLocalizedMsg("signer_info", lang) +
                "(" + CertificateVerificationResult.getCN(signerCertificate) + ")";
        for (Iterator iterator = errors.iterator(); iterator.hasNext();) {
            VerificationError error = (VerificationError) iterator.next();
            // The error is cloned before its path is set, so the errors stored in this object keep
            // their own path. Calling this method twice does not pile paths onto the stored
            // errors.
            VerificationError errorWithPath = (VerificationError) error.clone();
            errorWithPath.setPath(currentPath);
            list.add(errorWithPath);
        }

        if (signerCertificateVerificationResult != null) {
            list.addAll(signerCertificateVerificationResult.getAllErrors(currentPath, lang));
        }


        for (Iterator iterator = timeStamps.iterator(); iterator.hasNext();) {
            SignatureVerificationResult result = (SignatureVerificationResult) iterator.next();
            list.addAll(result.getAllErrors(currentPath + " -> " + VerificationError.getLocalizedMsg("timestamp", lang), lang));
        }

        for (Iterator iterator = validationDataTimeStamps.iterator(); iterator.hasNext();) {
            SignatureVerificationResult result = (SignatureVerificationResult) iterator.next();
            list.addAll(result.getAllErrors(currentPath + " -> " + VerificationError.getLocalizedMsg("validationdata_timestamp", lang), lang));
        }

        for (Iterator iterator = archiveTimeStamps.iterator(); iterator.hasNext();) {
            SignatureVerificationResult result = (SignatureVerificationResult) iterator.next();
            list.addAll(result.getAllErrors(currentPath + " -> " + VerificationError.getLocalizedMsg("archive_timestamp", lang), lang));
        }

        for (Iterator iterator = counterSignatures.iterator(); iterator.hasNext();) {
            SignatureVerificationResult result = (SignatureVerificationResult) iterator.next();
            list.addAll(result.getAllErrors(currentPath + " -> " + VerificationError.getLocalizedMsg("counter_signature", lang), lang));
        }
        return list;
    }

	public String getSignatureFormat() {
		return signatureFormat;
	}

	public void setSignatureFormat(String signatureFormat) {
		this.signatureFormat = signatureFormat;
	}

	public SignaturePolicyIdentifier getSignaturePolicyIdentifier() {
		return signaturePolicyIdentifier;
	}

	public void setSignaturePolicyIdentifier(
			SignaturePolicyIdentifier signaturePolicyIdentifier) {
		this.signaturePolicyIdentifier = signaturePolicyIdentifier;
	}
	
    /**
     * Returns true for null or for zero length. The caller trims first, so whitespace-only text is
     * also treated as empty.
     */
    public static boolean isEmptyString(String str) {
		if(str != null && str.length() > 0) {
			return false;
		}
		return true;
	}

}
