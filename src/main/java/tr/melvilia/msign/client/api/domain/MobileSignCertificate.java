/*
 * Wraps a certificate given as a Base64 string and, when built with one, parses it into readable
 * subject fields, validity dates, an e-mail address and a qualified-signature flag. The string
 * constructor wraps the text in PEM header and footer lines and decodes it with the X.509
 * CertificateFactory. It then fills the fields from the subject name and extensions. Those fields
 * are computed only there, so later setCertificate or setSubject calls do not refresh them. The
 * no-argument constructor leaves subject, certificate and dates null and the text fields empty.
 */
package tr.melvilia.msign.client.api.domain;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MobileSignCertificate {

	private String subject;
	private String certificate;
	private String fullName = "";
	private String citizenshipNumber = "";
	private String placeOfBirth = "";
	private String dateOfBirth = "";
	private Date validFrom;
	private Date validTo;
	private String companyName = "";
	private String nationality = "";
	private String country = "";
	private String eMail = "";
	private String organization = "";
	private String organizationalUnit = "";
	private boolean qualifiedDigitalSignatureCertificate = false;

	public MobileSignCertificate() {
		super();
	}

	public MobileSignCertificate(String certificate) {
		this.certificate = certificate;
		parseCertificate(toX509Certificate(certificate));
	}

	private void parseCertificate(X509Certificate cert) {
		subject = cert.getSubjectX500Principal().toString();
		validFrom = cert.getNotBefore();
		validTo = cert.getNotAfter();

		// Splits the subject on commas and each piece on '='; keys are trimmed but values are not.
		// "CN=Test User, SERIALNUMBER=12345" gives fullName "Test User" and citizenshipNumber
		// "12345", keys not listed leave their fields empty, and a repeated key keeps its last
		// value.
		String[] splittedDN = subject.split(",");

		for (int i = 0; i < splittedDN.length; ++i) {
			String[] s = splittedDN[i].split("=");
			if (s[0].trim().equals("CN"))
				fullName = s[1];
			else if (s[0].trim().equals("SERIALNUMBER"))
				citizenshipNumber = s[1];
			else if (s[0].trim().equals("OID.1.3.6.1.5.5.7.9.4"))
				nationality = s[1];
			else if (s[0].trim().equals("OID.1.3.6.1.5.5.7.9.2"))
				placeOfBirth = s[1];
			else if (s[0].trim().equals("OU"))
				dateOfBirth = s[1];
			else if (s[0].trim().equals("O"))
				organization = s[1];
			else if (s[0].trim().equals("COMPANY"))
				companyName = s[1];
			else if (s[0].trim().equals("C"))
				country = s[1];
		}
		qualifiedDigitalSignatureCertificate = checkQualifiedDigitalSignatureCertificate(cert);
		try {
			if (cert.getSubjectAlternativeNames() != null) {
				// When several e-mail entries exist, the last one wins; other name types are
				// skipped.
				for (Iterator iterator = cert.getSubjectAlternativeNames().iterator(); iterator.hasNext();) {
					List san = (List) iterator.next();
					// check only email address type who has value 1
					if (((Integer) san.get(0)).intValue() == 1)
						eMail = (String) san.get(1);
				}
			}
		} catch (CertificateParsingException e) {
			// A parsing failure is only printed, leaving eMail empty while the fields set above
			// keep their values.
			e.printStackTrace();
		}

	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	/**
	 * Expects only the Base64 body, since the header and footer lines are added here. Returns null
	 * for a null or blank string, and also when parsing fails, after printing the
	 * CertificateException.
	 */
	public X509Certificate toX509Certificate() {
		if (certificate != null && !certificate.trim().equals("")) {
			X509Certificate x509Certificate = null;
			try {
				String newCert = "-----BEGIN CERTIFICATE-----\n" + certificate + "\n-----END CERTIFICATE-----";
				byte[] certificateBytes = newCert.getBytes();
				ByteArrayInputStream bais = new ByteArrayInputStream(certificateBytes);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				x509Certificate = (X509Certificate) cf.generateCertificate(bais);
			} catch (CertificateException e) {
				e.printStackTrace();
			}
			return x509Certificate;
		} else
			return null;
	}

	/**
	 * Same conversion as the instance method but for the given string; the constructor uses it.
	 */
	public static X509Certificate toX509Certificate(String certificate) {
		if (certificate != null && !certificate.trim().equals("")) {
			X509Certificate x509Certificate = null;
			try {
				String newCert = "-----BEGIN CERTIFICATE-----\n" + certificate + "\n-----END CERTIFICATE-----";
				byte[] certificateBytes = newCert.getBytes();
				ByteArrayInputStream bais = new ByteArrayInputStream(certificateBytes);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				x509Certificate = (X509Certificate) cf.generateCertificate(bais);
			} catch (CertificateException e) {
				e.printStackTrace();
			}
			return x509Certificate;
		} else
			return null;
	}

	public String getFullName() {
		return fullName;
	}

	public String getCitizenshipNumber() {
		return citizenshipNumber;
	}

	public String getPlaceOfBirth() {
		return placeOfBirth;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public String getNationality() {
		return nationality;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getCountry() {
		return country;
	}

	public String getEMail() {
		return eMail;
	}

	public String getOrganization() {
		return this.organization;
	}

	public String getOrganizationalUnit() {
		// the OU value is stored in dateOfBirth while parsing the subject
		organizationalUnit = dateOfBirth;
		return organizationalUnit;
	}

	/**
	 * Returns false for a null certificate or one without a key usage extension; it reads no
	 * instance state, so it works on any certificate.
	 */
	public boolean checkQualifiedDigitalSignatureCertificate(X509Certificate cert) {
		// digitalSignature key usage and the qcStatements extension are both required
		if (cert != null && cert.getKeyUsage() != null && cert.getKeyUsage()[0]) {
			if (cert.getExtensionValue("1.3.6.1.5.5.7.1.3") != null)
				return true;
		}
		return false;
	}

	public boolean isQualifiedDigitalSignatureCertificate() {
		return this.qualifiedDigitalSignatureCertificate;
	}

	public void setQualifiedDigitalSignatureCertificate(boolean qualifiedDigitalSignatureCertificate) {
		this.qualifiedDigitalSignatureCertificate = qualifiedDigitalSignatureCertificate;
	}

}
