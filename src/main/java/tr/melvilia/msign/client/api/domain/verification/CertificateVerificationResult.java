/*
 * Holds the outcome of validating one certificate: a stored status, CA certificates, errors, a
 * revocation result for the certificate and a list of further revocation results. It round-trips
 * through the same tab-indented XML text as CertificateRevocationResult. The two classes nest
 * inside each other, so debug, toXMLEncoded and getAllErrors recurse between them. The static
 * helpers convert certificates to and from Base64 text and pull a CN from a subject name, and
 * CertificateRevocationResult also calls them.
 */
package tr.melvilia.msign.client.api.domain.verification;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import tr.melvilia.msign.client.api.Base64;

public class CertificateVerificationResult {
	public static final int CERT_VALID = 0;
	public static final int CERT_INVALID = 1;
	public static final int CERT_UNKNOWN = 2;
	
	/**
	 * Raw stored status. getStatus combines it with the revocation result, while toXMLEncoded
	 * writes this raw value.
	 */
	private int status = CERT_UNKNOWN;
	private X509Certificate certificate;
	private Date verificationDate;
	private List caCertificates;
	private List errors;
	
	private CertificateRevocationResult certificateRevocationResult;
	private List caCertificateRevocationResults;
	
	/**
	 * Parses the form toXMLEncoded writes. Certificate entries under ca-certificates that are
	 * empty or fail to decode are skipped, because toX509Certificate returns null for them. Blank
	 * entries under ca-certificate-revocation-results are also skipped. A non-numeric status or
	 * verification-date throws NumberFormatException.
	 */
	public CertificateVerificationResult(String data) {
		this.errors = new LinkedList();
		this.caCertificates = new LinkedList();
		this.caCertificateRevocationResults = new LinkedList();
		
		SimpleXmlParser p = new SimpleXmlParser(data);
		
		status = Integer.parseInt(p.getTagContent("status", false));
		certificate = toX509Certificate(p.getTagContent("certificate", false));
		verificationDate = new Date(Long.parseLong(p.getTagContent("verification-date", false)));
		
		SimpleXmlParser caParser = new SimpleXmlParser(p.getTagContent("ca-certificates", true));
		
		for (Iterator i = caParser.getTagContents("certificate", false).iterator(); i.hasNext(); ) {
			String encodedCertificate = (String)i.next();
			X509Certificate caCertificate = toX509Certificate(encodedCertificate);
			if (caCertificate != null) {
				caCertificates.add(caCertificate);
			}
		}
			
		SimpleXmlParser errorsParser = new SimpleXmlParser(p.getTagContent("errors", true));
		
		for (String s : (List<String>) errorsParser.getTagContents("verification-error", true)) {
			errors.add(new VerificationError(s));
		}
		
		// A blank block leaves certificateRevocationResult null.
		String content = p.getTagContent("certificate-revocation-result", true);
		if (!content.trim().equals("")) {
			certificateRevocationResult = new CertificateRevocationResult(content);
		}
		
		SimpleXmlParser caRevParser = new SimpleXmlParser(p.getTagContent("ca-certificate-revocation-results", true));
		for (Iterator i = caRevParser.getTagContents("certificate-revocation-result", true).iterator(); i.hasNext(); ) {
			String revocationResultXml = (String)i.next();
			if (revocationResultXml.trim().equals("")) {
				continue;
			}
			
			caCertificateRevocationResults.add(new CertificateRevocationResult(revocationResultXml));
		}
	}
	
	/**
	 * Starts an empty result with status CERT_UNKNOWN and empty lists, to be filled through the
	 * setters and the returned lists.
	 */
	public CertificateVerificationResult(X509Certificate certificate, Date verificationDate) {
		this.certificate = certificate;
		this.verificationDate = verificationDate;
		this.errors = new LinkedList();
		this.caCertificates = new LinkedList();
		this.caCertificateRevocationResults = new LinkedList();
	}
	
	/**
	 * Derives the effective status. Any stored status other than CERT_VALID is returned as it is;
	 * otherwise the revocation result decides. Example: stored CERT_VALID with REV_REVOKED gives
	 * CERT_INVALID when the revocation date is before the verification date, and CERT_VALID when
	 * it is on or after it. A revocation status outside the three constants gives CERT_UNKNOWN.
	 * When the stored status is CERT_VALID, certificateRevocationResult must be set. For
	 * REV_REVOKED, its revocation date and verificationDate must also be set.
	 */
	public int getStatus() {
		if (status != CERT_VALID) return status;
		
		int rStatus = certificateRevocationResult.getStatus();
		
		if (rStatus == CertificateRevocationResult.REV_GOOD) {
			return CERT_VALID;
		}
		
		if (rStatus == CertificateRevocationResult.REV_UNKNOWN) {
			return CERT_UNKNOWN;
		}
		
		if (rStatus == CertificateRevocationResult.REV_REVOKED) {
			if (certificateRevocationResult.getRevocationDate().before(verificationDate)) {
				return CERT_INVALID;
			}
			
			return CERT_VALID;
		}
		
		return CERT_UNKNOWN;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public List getErrors() {
		return errors;
	}
	
	public X509Certificate getCertificate() {
		return certificate;
	}
	
	public List getCaCertificates() {
		return caCertificates;
	}
	
	public CertificateRevocationResult getCertificateRevocationResult() {
		return certificateRevocationResult;
	}
	
	public void setCertificateRevocationResult(
			CertificateRevocationResult certificateRevocationResult) {
		this.certificateRevocationResult = certificateRevocationResult;
	}
	
	public List getCaCertificateRevocationResults() {
		return caCertificateRevocationResults;
	}
	
	public void setCaCertificateRevocationResults(
			List caCertificateRevocationResults) {
		this.caCertificateRevocationResults = caCertificateRevocationResults;
	}
	
	public String debug() {
		return debug("", "en");
	}
	
	public String debug(String lang) {
		return debug("", lang);
	}
	
	/**
	 * Returns an empty string when there is no certificate, and then not even the revocation
	 * reports are printed. Otherwise it prints the effective status from getStatus, the subject,
	 * the CA subjects and the errors. It then prints the certificate's and the CA certificates'
	 * revocation reports, each one tab deeper.
	 */
	public String debug(String prefix, String lang) {
		if (this.getCertificate() == null) {
			return "";
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		PrintStream out = new PrintStream(baos);
		
		out.println(prefix + ">" +
				VerificationError.getLocalizedMsg("cert_ver_result", lang) + ": " +
				VerificationError.getLocalizedMsg("cert_status_" + this.getStatus(), lang)
		);
		
		out.println(prefix + ">" +
				VerificationError.getLocalizedMsg("cert", lang) + ": " + 
				getCertificate().getSubjectX500Principal().toString()
		);
		
		out.println(prefix + ">" + VerificationError.getLocalizedMsg("cert_path", lang) + ": ");
		for (X509Certificate c : (List<X509Certificate>)getCaCertificates()) {
			out.println(prefix + "\t" + c.getSubjectX500Principal().toString());
		}
		
		if (this.getErrors().size() > 0) {
			out.println(prefix + ">" + VerificationError.getLocalizedMsg("errors", lang) + ": ");
		}
		
		for (VerificationError e : (List<VerificationError>)getErrors()) {
			out.println(prefix + "\t" + e.toString(lang));
		}
		
		out.println(prefix + ">" + VerificationError.getLocalizedMsg("cert_rev_result", lang) + ":");
		if (getCertificateRevocationResult() != null) {
			out.print(getCertificateRevocationResult().debug("\t" + prefix, lang));
		}
		
		Iterator j = getCaCertificateRevocationResults().iterator();
		
		out.println(prefix + ">" + VerificationError.getLocalizedMsg("ca_cert_rev_result", lang) + ":");
		while (j.hasNext()) {
			out.print(((CertificateRevocationResult)j.next()).debug("\t" + prefix, lang));
		}
		
		return new String(baos.toByteArray());
	}
	
	/**
	 * Returns Base64 of the DER encoding, or an empty string when cert is null or cannot be
	 * encoded. toX509Certificate reads that empty string back as null.
	 */
	public static String getCertEncoded(X509Certificate cert) {
		if (cert == null) {
			return "";
		}
		
		try {
			return Base64.encodeBytes(cert.getEncoded());
		} catch (CertificateEncodingException e) {
			return "";
		}
	}
	
	/**
	 * Wraps the Base64 text in PEM header and footer lines so CertificateFactory can parse it.
	 * Null, blank or unparsable input gives null instead of an exception.
	 */
	public static X509Certificate toX509Certificate(String encodedCertificate) {
		if (encodedCertificate == null || encodedCertificate.trim().equals("")) {
			return null;
		}
		
		try {
			String pemCertificate = "-----BEGIN CERTIFICATE-----\n" + encodedCertificate + "\n-----END CERTIFICATE-----"; 
			
			byte[] bytes = pemCertificate.getBytes();
			
			ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
			
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			
			return (X509Certificate)cf.generateCertificate(inputStream);
		} catch (CertificateException e) {
			return null;
		}
		
	}
	
	/**
	 * Splits the subject's string form at commas and then at '=', and returns the value of the
	 * last CN attribute it finds. Returns empty when there is no certificate or no CN. Example:
	 * "CN=Test, O=Org" splits into "CN=Test" and " O=Org", giving "Test".
	 */
	public static String getCN(X509Certificate cert) {
		if (cert == null) {
			return "";
		}
		
		String subject;
		if ((subject = cert.getSubjectX500Principal().toString()) == null || subject.trim().equals("")) {
			return "";
		}
		
		String cn = "";
		
		String[] parts = subject.split(",");
		String[] pd;
		for (int i = 0; i < parts.length; i++) {
			pd = parts[i].split("=");
			if (pd[0].trim().equals("CN")) {
				cn = pd[1];
			}
		}
		
		return cn;
	}
	
	public String toXMLEncoded() {
		return toXMLEncoded("");
	}
	
	/**
	 * Writes the layout the string constructor reads. It writes the raw status field rather than
	 * getStatus, so a reader restores the stored value and recomputes the effective status. The
	 * certificate's revocation result is nested one tab deeper and the CA revocation results two
	 * tabs deeper.
	 */
	public String toXMLEncoded(String prefix) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		PrintStream out = new PrintStream(baos);
		
		out.println(prefix + "<certificate-verification-result>");
		out.println(prefix + "\t<status>" + status + "</status>");
		
		out.println(prefix + "\t<certificate>" + getCertEncoded(certificate) + "</certificate>");
		out.println(prefix + "\t<verification-date>" + ((verificationDate == null) ? 0 : verificationDate.getTime()) + "</verification-date>");

		out.println(prefix + "\t<ca-certificates>");
		for (X509Certificate c :  (List<X509Certificate>)caCertificates) {
			out.println(prefix + "\t\t<certificate>" + getCertEncoded(c) + "</certificate>");
		}
		out.println(prefix + "\t</ca-certificates>");
		
		out.println(prefix + "\t<errors>");
		for (VerificationError e : (List<VerificationError>)errors) {
			out.print(e.toXMLEncoded(prefix + "\t\t"));
		}
		out.println(prefix + "\t</errors>");
		
		if (certificateRevocationResult != null) {
			out.print(certificateRevocationResult.toXMLEncoded("\t" + prefix));
		}
		
		out.println(prefix + "\t<ca-certificate-revocation-results>");
		for (CertificateRevocationResult crr : (List<CertificateRevocationResult>)caCertificateRevocationResults) {
			out.print(crr.toXMLEncoded("\t\t" + prefix));
		}
		out.println(prefix + "\t</ca-certificate-revocation-results>");
		
		out.println(prefix + "</certificate-verification-result>");
		
		return new String(baos.toByteArray());
	}
	
	public List getAllErrors(String lang) {
		return getAllErrors("", lang);
	}
	
	/**
	 * Collects, in order, this result's errors, those of its revocation result and those of each
	 * CA revocation result into a new list. At the top level the path is just the localized
	 * cert_ver_result label with the CN in parentheses; a non-blank prefix is put before it with "
	 * -> ". Errors are cloned before their path is set, so the stored errors are left unchanged.
	 */
	public List getAllErrors(String prefix, String lang) {
		List out = new LinkedList();
		
		String mPrefix = ((prefix.trim().equals("")) ? ("") : (prefix + " -> ")) + VerificationError.getLocalizedMsg("cert_ver_result", lang) + "(" +  getCN(certificate) + ")";
		
		for (VerificationError e1 : (List<VerificationError>)errors) {
			VerificationError e = (VerificationError)e1.clone();
			e.setPath(mPrefix);
			out.add(e);
		}
		
		if (certificateRevocationResult != null) {
			out.addAll(certificateRevocationResult.getAllErrors(mPrefix, lang));
		}
		
		for (CertificateRevocationResult crr : (List<CertificateRevocationResult>)caCertificateRevocationResults) {
			out.addAll(crr.getAllErrors(mPrefix, lang));
		}
		
		return out;
	}
}
