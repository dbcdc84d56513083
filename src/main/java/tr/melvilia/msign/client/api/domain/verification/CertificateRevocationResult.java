/*
 * Holds the outcome of a revocation check for one certificate and converts it to and from a
 * tab-indented XML text form. The string constructor reads the same tags that toXMLEncoded writes,
 * so the two must change together. Those tags are status, certificate, verification-date,
 * revocation-certificate, errors, revocation-type, revocation-date and an optional nested
 * certificate-verification-result. The nested result is a CertificateVerificationResult, and debug
 * and getAllErrors recurse into it. They build localized text and a flat error list whose path
 * grows at each level.
 */
package tr.melvilia.msign.client.api.domain.verification;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CertificateRevocationResult {
	/**
	 * Values for status; debug turns each into the message key "rev_status_" plus the number.
	 */
	public static final int REV_GOOD = 0;
	public static final int REV_REVOKED = 1;
	public static final int REV_UNKNOWN = 2;
	
	/**
	 * Values for revocationType; debug looks them up as "rev_type_" plus the number.
	 */
	public static final int REV_TYPE_NONE = 0;
	public static final int REV_TYPE_OCSP = 1;
	public static final int REV_TYPE_CRL = 2;
	
	private X509Certificate certificate;
	private Date verificationDate;
	
	private X509Certificate revocationCertificate;
	
	private List errors;
	private int revocationType = REV_TYPE_NONE;
	
	private byte[] revocationData;
	
	/**
	 * Starts as REV_UNKNOWN, so a result built with the two-argument constructor reports unknown
	 * until setStatus is called.
	 */
	private int status = REV_UNKNOWN;
	/**
	 * Null means no revocation date. toXMLEncoded writes it as 0, and the string constructor maps
	 * 0 back to null.
	 */
	private Date revocationDate = null;
	
	private CertificateVerificationResult revocationCertificateVerificationResult;
	
	/**
	 * Rebuilds a result from the text toXMLEncoded produces. A non-numeric status,
	 * verification-date, revocation-type or revocation-date makes parseInt or parseLong throw
	 * NumberFormatException. revocationData is not part of the text and stays null.
	 */
	public CertificateRevocationResult(String data) {
		this.errors = new LinkedList();
		
		SimpleXmlParser p = new SimpleXmlParser(data);
		
		status = Integer.parseInt(p.getTagContent("status", false));
		// An empty certificate tag yields null here, matching the empty string getCertEncoded
		// writes for a null certificate.
		certificate = CertificateVerificationResult.toX509Certificate(p.getTagContent("certificate", false));
		revocationCertificate = CertificateVerificationResult.toX509Certificate(p.getTagContent("revocation-certificate", false));
		verificationDate = new Date(Long.parseLong(p.getTagContent("verification-date", false)));
		revocationType = Integer.parseInt(p.getTagContent("revocation-type", false));
		long revocationTime = Long.parseLong(p.getTagContent("revocation-date", false));
		// Example: revocation-date 0 gives null, while 5000 gives new Date(5000).
		revocationDate = revocationTime == 0 ? null : new Date(revocationTime);
		
		SimpleXmlParser errorsParser = new SimpleXmlParser(p.getTagContent("errors", true));
		
		for (String s : (List<String>) errorsParser.getTagContents("verification-error", true)) {
			errors.add(new VerificationError(s));
		}
		
		// A blank or whitespace-only nested block leaves the nested result null, and toXMLEncoded
		// then omits it.
		String content = p.getTagContent("certificate-verification-result", true); 
		if(!content.trim().equals("")){
			revocationCertificateVerificationResult = new CertificateVerificationResult(content);
		}
	}
	
	/**
	 * Starts an empty result to fill through the setters and getErrors: status REV_UNKNOWN, type
	 * REV_TYPE_NONE, no errors and no nested result.
	 */
	public CertificateRevocationResult(X509Certificate certificate, Date verificationDate) {
		this.certificate = certificate;
		this.verificationDate = verificationDate;
		this.errors = new LinkedList();
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Returns the stored list itself, so errors added to it belong to this result.
	 */
	public List getErrors() {
		return errors;
	}
	
	public X509Certificate getCertificate() {
		return certificate;
	}
	
	public X509Certificate getRevocationCertificate() {
		return revocationCertificate;
	}
	
	public void setRevocationCertificate(X509Certificate revocationCertificate) {
		this.revocationCertificate = revocationCertificate;
	}
	
	public int getRevocationType() {
		return revocationType;
	}
	
	public void setRevocationType(int revocationType) {
		this.revocationType = revocationType;
	}
	
	public byte[] getRevocationData() {
		return revocationData;
	}
	
	public void setRevocationData(byte[] revocationData) {
		this.revocationData = revocationData;
	}
	
	public Date getRevocationDate() {
		return revocationDate;
	}
	
	public void setRevocationDate(Date revocationDate) {
		this.revocationDate = revocationDate;
	}
	
	public CertificateVerificationResult getRevocationCertificateVerificationResult() {
		return revocationCertificateVerificationResult;
	}
	
	public void setRevocationCertificateVerificationResult(CertificateVerificationResult revocationCertificateVerificationResult) {
		this.revocationCertificateVerificationResult = revocationCertificateVerificationResult;
	}
	
	public String debug() {
		return debug("", "en");
	}
	
	public String debug(String lang) {
		return debug("", lang);
	}
	
	/**
	 * Writes a localized, human-readable report with each line led by prefix and '>'. Errors and
	 * the nested result are indented by an extra tab. The label line for the nested result is
	 * written even when there is none.
	 */
	public String debug(String prefix, String lang) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		PrintStream out = new PrintStream(baos);
		
		out.println(prefix + ">" + 
				VerificationError.getLocalizedMsg("revocation_status", lang) + ": " + 
				VerificationError.getLocalizedMsg("rev_status_" + getStatus(), lang) + " " +
				VerificationError.getLocalizedMsg("revocation_date", lang) + ": " + 
				VerificationError.getLocalizedDate(getRevocationDate(), lang) + " " + 
				VerificationError.getLocalizedMsg("revocation_query_type", lang) + ": " + 
				VerificationError.getLocalizedMsg("rev_type_" + getRevocationType(), lang)
		);
		
		if (getRevocationCertificate() != null) {
			out.println(prefix + ">" + 
					VerificationError.getLocalizedMsg("rev_cert", lang) + ": " + 
					getRevocationCertificate().getSubjectX500Principal().toString()
			);
		}
		
		if (getErrors().size() > 0) {
			out.println(prefix + ">" + 
					VerificationError.getLocalizedMsg("errors", lang) + ": "
			);
		}
		
		for (VerificationError e : (List<VerificationError>)getErrors()) {
			out.println(prefix + "\t" + e.toString(lang));
		}
		
		out.println(prefix + ">" + VerificationError.getLocalizedMsg("rev_cert_ver_result", lang) + ":");
		
		if (getRevocationCertificateVerificationResult() != null) {
			// The nested report gets a tab before the prefix, so each level of nesting adds one
			// tab.
			out.print(getRevocationCertificateVerificationResult().debug("\t" + prefix, lang));
		}
		
		// The bytes are decoded with the platform default charset, the same one the PrintStream
		// used to encode them.
		return new String(baos.toByteArray());
	}
	
	public String toXMLEncoded() {
		return toXMLEncoded("");
	}
	
	/**
	 * Dates are written as milliseconds, with null written as 0. Certificates are written as
	 * Base64 DER through getCertEncoded, and a null certificate becomes empty text. Errors are
	 * indented by prefix plus two tabs.
	 */
	public String toXMLEncoded(String prefix) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		PrintStream out = new PrintStream(baos);
		
		out.println(prefix + "<certificate-revocation-result>");
		out.println(prefix + "\t<status>" + status + "</status>");
		
		out.println(prefix + "\t<certificate>" + CertificateVerificationResult.getCertEncoded(certificate) + "</certificate>");
		out.println(prefix + "\t<verification-date>" + ((verificationDate == null) ? 0 : verificationDate.getTime()) + "</verification-date>");
		out.println(prefix + "\t<revocation-certificate>" + CertificateVerificationResult.getCertEncoded(revocationCertificate) + "</revocation-certificate>");
		
		out.println(prefix + "\t<errors>");
		for (VerificationError e : (List<VerificationError>)errors) {
			out.print(e.toXMLEncoded(prefix + "\t\t"));
		}
		out.println(prefix + "\t</errors>");
		
		out.println(prefix + "\t<revocation-type>" + revocationType + "</revocation-type>");
		
		out.println(prefix + "\t<revocation-date>" + ((revocationDate == null) ? 0 : revocationDate.getTime()) + "</revocation-date>");
		
		if (revocationCertificateVerificationResult != null) {
			// The nested block is written only when present; the reader treats its absence as
			// blank and leaves the field null.
			out.print(revocationCertificateVerificationResult.toXMLEncoded("\t" + prefix));
		}
		
		out.println(prefix + "</certificate-revocation-result>");
		
		return new String(baos.toByteArray());
	}
	
	public List getAllErrors(String lang) {
		return getAllErrors("", lang);
	}
	
	/**
	 * Flattens the errors of this result and of its nested result into a new list. Each error is
	 * cloned before setPath, so the stored errors keep their own path. The path becomes prefix, "
	 * -> ", the localized cert_rev_result label and the CN in parentheses; for example prefix A
	 * and CN X give "A -> label(X)". The nested result then extends that path.
	 */
	public List getAllErrors(String prefix, String lang) {
		List out = new LinkedList();
		
		String mPrefix = prefix + " -> " + VerificationError.getLocalizedMsg("cert_rev_result", lang) + "(" +  CertificateVerificationResult.getCN(certificate) + ")";
		
		for (VerificationError e : (List<VerificationError>)errors) {
			VerificationError errorWithPath = (VerificationError)e.clone();
			errorWithPath.setPath(mPrefix);
			out.add(errorWithPath);
		}
		
		if (revocationCertificateVerificationResult != null) {
			out.addAll(revocationCertificateVerificationResult.getAllErrors(mPrefix, lang));
		}
		
		return out;
	}
}
