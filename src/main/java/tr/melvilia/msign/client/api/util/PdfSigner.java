/*
 * Signs a PDF in two phases against a remote signing service reached through the client API, with
 * the CMS value built remotely from a signature the caller supplies. getDataToSign optionally
 * flattens or locks form fields, then prepares a signature with a reserved hex Contents area and
 * hashes the bytes around it. It closes that PDF with a zero placeholder and records the area's
 * offset, then asks the service for the data to sign. sign sends the caller's signature, patches
 * the returned CMS into the recorded offset and, for PAdES-LTV, adds validation data and a
 * document timestamp. Both phases share the instance fields, so getDataToSign must run first on
 * the same instance.
 */
package tr.melvilia.msign.client.api.util;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfDocumentSecurityStore;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfLiteral;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tr.melvilia.msign.client.api.Base64;
import tr.melvilia.msign.client.api.SignArtApiException;
import tr.melvilia.msign.client.api.SignArtClientAPI;
import tr.melvilia.msign.client.api.domain.CrlResponse;
import tr.melvilia.msign.client.api.domain.EndUserInfo;
import tr.melvilia.msign.client.api.domain.FingerPrintRequest;
import tr.melvilia.msign.client.api.domain.FingerPrintResponse;
import tr.melvilia.msign.client.api.domain.OcspResponse;
import tr.melvilia.msign.client.api.domain.SignaturePolicyIdentifier;
import tr.melvilia.msign.client.api.domain.SignatureRequest;
import tr.melvilia.msign.client.api.domain.SignatureResponse;
import tr.melvilia.msign.client.api.domain.TimestampResponse;
import tr.melvilia.msign.client.api.domain.verification.SignatureVerificationResult;
import tr.melvilia.msign.client.api.domain.verification.SignerStatus;

/**
 * One instance carries one signing operation: the setters configure it, getDataToSign fills
 * messageDigest, content, signedPdfBytes, pdfSignaturePosition and possibly ocspResponse, and sign
 * reads them back.
 */
public class PdfSigner implements Serializable {

    /**
     * Sentinel value in the fieldsToFlatten map: the field keeps its current value but is still
     * flattened (certify) or made read-only.
     */
    public static final String FLATTEN_FIELD_ORIG_VALUE = "___skip";
    /**
     * Sentinel value in the fieldsToFlatten map: the field only gets the read-only flag, with no
     * value change or flattening, even when certifying.
     */
    public static final String FLATTEN_FIELD_SET_READONLY = "___readonly";

    private SignArtClientAPI clientAPI;

    private String signerCertificate;
    private String digestAlgorithm;
    private String signatureAlgorithm;
    private Calendar signingTime; // null means unspecified

    private boolean timeStampSignature = false;
    private boolean embedOcsp = false;
    private boolean embedCrl = false;
    /**
     * Compared in sign against the client API constants CADES_A, CADES_A_NOESC and PADES_LTV; the
     * value is also forwarded as is in the signature request.
     */
    private int extendedSignatureFormat = 0;

    /**
     * Raw CMS bytes reserved in the Contents entry; 0 is replaced with 10000 in getDataToSign, and
     * that replacement is kept for sign.
     */
    private int cmsSignatureSize = 0;
    /**
     * Byte offset of the reserved Contents string inside signedPdfBytes, where sign writes the
     * hex-encoded CMS.
     */
    private int pdfSignaturePosition;

    /**
     * Digest of the signed byte range, sent to the service in both the fingerprint and the
     * signature request.
     */
    private byte[] messageDigest;
    /**
     * The prepared PDF with a zero-filled Contents placeholder; sign overwrites the placeholder in
     * this array and then writes it out.
     */
    private byte[] signedPdfBytes;
    /**
     * Every byte of the prepared PDF except the Contents string; sent as alternative encapsulated
     * content for the CAdES-A formats.
     */
    private byte[] content;
    private String signatureFieldName;
    private String signatureText;
    private String signatureTextFontFile = null;
    private String signatureTextFontEncoding = null;
    private int signatureTextFontSize = -1;
    /**
     * Controls three things in getDataToSign: append mode is switched off, listed fields are
     * flattened instead of locked, and a certification level is set.
     */
    private boolean certify = false;

    /**
     * Field name to new value or to one of the sentinels; when null the whole flattening pass is
     * skipped.
     */
    private Map fieldsToFlatten;

    private String contact;
    private String signatureReason;
    private String name;
    private String location;
    private byte[] signatureImageBytes;

    private EndUserInfo endUserInfo;

    private SignaturePolicyIdentifier signaturePolicyIdentifier;

    /**
     * Base64 OCSP response sent in the fingerprint and signature requests; set in getDataToSign
     * when embedOcsp is on and the query succeeds, and also overwritten by registerSignerStatus.
     */
    private String ocspResponse;

    public PdfSigner(SignArtClientAPI clientAPI) {
        this.clientAPI = clientAPI;
    }

    public void setPdfParams(String signatureFieldName, String signatureText) {
        this.signatureFieldName = signatureFieldName;
        this.signatureText = signatureText;
    }

    public void setPdfParamsEx(String contact, String name, String reason, String location, byte[] signatureImageBytes) {
        this.contact = contact;
        this.signatureReason = reason;
        this.name = name;
        this.location = location;
        this.signatureImageBytes = signatureImageBytes;
    }

    /**
     * A null signingTime leaves any earlier value in place rather than clearing it; a non-null one
     * is wrapped in a calendar in the default time zone.
     */
    public void setSignatureParams(String signerCertificate, Date signingTime, String digestAlgorithm,
                                   String signatureAlgorithm) {
        this.signerCertificate = signerCertificate;
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
        if (signingTime != null) {
            this.signingTime = new GregorianCalendar();
            this.signingTime.setTime(signingTime);
        }
    }

    /**
     * Replaces only the certificate sent by the following OCSP, fingerprint and signature
     * requests.
     */
    public void updateCertificate(String signerCertificate) {
        this.signerCertificate = signerCertificate;
    }

    public void setTimeStampSignature(boolean timeStampSignature) {
        this.timeStampSignature = timeStampSignature;
    }

    public void setExtendedSignatureFormat(int extendedSignatureFormat) {
        this.extendedSignatureFormat = extendedSignatureFormat;
    }

    public void setEmbedOcsp(boolean embedOcsp) {
        this.embedOcsp = embedOcsp;
    }

    public void setEmbedCrl(boolean embedCrl) {
        this.embedCrl = embedCrl;
    }

    /**
     * Size in raw bytes, not hex characters; it must be set before getDataToSign because the space
     * is reserved there, and sign fails if the CMS turns out larger.
     */
    public void setSignatureSize(int signatureSize) {
        this.cmsSignatureSize = signatureSize;
    }

    /**
     * A null encoding falls back to Cp1254 and a null font file to the built-in Times-Roman font.
     */
    public void setSignatureTextFont(String fontFilePath, String fontEncoding, int fontSize) {
        this.signatureTextFontFile = fontFilePath;
        this.signatureTextFontSize = fontSize;
        this.signatureTextFontEncoding = fontEncoding;
    }

    public void setCertifySignature(boolean certify, Map fieldsToFlatten) {
        this.certify = certify;
        this.fieldsToFlatten = fieldsToFlatten;
    }

    /**
     * This is equivalent to calling getDataToSign(InputStream pdfToSign, false)
     */
    public String getDataToSign(InputStream pdfToSign) throws SignArtApiException {
        return getDataToSign(pdfToSign, false);
    }

    /**
     * Runs the whole preparation phase and returns the service's data to sign; includeAlgorithmId
     * is only forwarded in the fingerprint request.
     */
    public String getDataToSign(InputStream pdfToSign, boolean includeAlgorithmId) throws SignArtApiException {

        if (pdfToSign == null) {
            throw new SignArtApiException("pdf-00", "Pdf to sign cannot be null", null);
        }

        try {

            PdfReader pdfReader = new PdfReader(pdfToSign);

            // Flattening is done in its own stamper pass and the output is read back, so the
            // signature below covers the already modified document.
            if (fieldsToFlatten != null) {
                ByteArrayOutputStream fieldFlattenedOutputStream = new ByteArrayOutputStream();
                // The last argument is append mode: when certifying the file is fully rewritten so
                // fields can be flattened, otherwise changes go into an incremental update; '\0'
                // keeps the PDF version.
                PdfStamper fieldFlattenStamper = new PdfStamper(pdfReader, fieldFlattenedOutputStream, '\0',
                        !certify);
                AcroFields acroFields = fieldFlattenStamper.getAcroFields();
                HashMap allFields = acroFields.getFields();
                Set allFieldsKeySet = allFields.keySet();
                Iterator allFieldsIterator = allFieldsKeySet.iterator();
                while (allFieldsIterator.hasNext()) {
                    String currentKey = (String) allFieldsIterator.next();

                    // Fields not named in the map are left untouched.
                    String fieldValue = (String) fieldsToFlatten.get(currentKey);
                    if (fieldValue != null) {

                        // Read-only wins over certify: the field is locked and the loop moves on
                        // without setting a value or flattening.
                        if (fieldValue.equals(FLATTEN_FIELD_SET_READONLY)) {
                            acroFields.setFieldProperty(currentKey, "setfflags", PdfFormField.FF_READ_ONLY, null);
                            continue;
                        }

                        if (!fieldValue.equals(FLATTEN_FIELD_ORIG_VALUE)) {
                            acroFields.setField(currentKey, fieldValue);
                        }

                        if (certify) {
                            // Restricted to the names passed here: with none passed, iText would
                            // flatten every field.
                            fieldFlattenStamper.setFormFlattening(true);
                            fieldFlattenStamper.partialFormFlattening(currentKey);
                        } else {
                            // Without certification the field is not flattened, only marked
                            // read-only, so it stays a form field.
                            acroFields.setFieldProperty(currentKey, "setfflags", PdfFormField.FF_READ_ONLY, null);
                        }
                    }
                }
                fieldFlattenStamper.close();
                pdfReader = new PdfReader(fieldFlattenedOutputStream.toByteArray());
            }

            ByteArrayOutputStream preparedPdf = new ByteArrayOutputStream();
            // Same append rule as the flattening pass; a null temporary file keeps the whole
            // signed document in memory.
            PdfStamper pdfStamper = PdfStamper.createSignature(pdfReader, preparedPdf, '\0', null, !certify);

            PdfSignatureAppearance pdfSignatureAppearance = pdfStamper.getSignatureAppearance();

            Font font;
            if (signatureTextFontFile != null) {
                // The third argument embeds the font file into the PDF.
                BaseFont fontFace = BaseFont.createFont(signatureTextFontFile,
                        signatureTextFontEncoding == null ? "Cp1254" : signatureTextFontEncoding, true);
                font = new Font(fontFace, signatureTextFontSize);
            } else {
                font = FontFactory.getFont("Times-Roman", signatureTextFontEncoding == null ? "Cp1254"
                        : signatureTextFontEncoding, true, signatureTextFontSize);
            }
            pdfSignatureAppearance.setLayer2Font(font);

            pdfSignatureAppearance.setLayer2Text(signatureText);

            if (certify) {
                // The certifying signature still permits form filling and annotations after
                // signing.
                pdfSignatureAppearance.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS);
            }

            if (signatureImageBytes != null) {
                pdfSignatureAppearance.setImage(Image.getInstance(signatureImageBytes));
            }

            // With a null field name setVisibleSignature is not called, so no field is made
            // visible; an unknown name raises a runtime error mapped to pdf-01.
            try {
                if (signatureFieldName != null) {
                    pdfSignatureAppearance.setVisibleSignature(signatureFieldName);
                }
            } catch (RuntimeException e) {
                throw new SignArtApiException("pdf-01", "Specified signature field not found", e);
            }

            // Detached PKCS#7 subfilter: the CMS produced later covers the byte range without
            // carrying the PDF bytes.
            PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
            if (signingTime != null) {
                dic.setDate(new PdfDate(signingTime));
            }

            // Null descriptive values are replaced by empty strings and stored back into the
            // fields, so later calls see "".
            if (contact == null) {
                contact = "";
            }
            dic.setContact(contact);
            if (name == null) {
                name = "";
            }
            dic.setName(name);
            if (signatureReason == null) {
                signatureReason = "";
            }
            dic.setReason(signatureReason);
            if (location == null) {
                location = "";
            }
            dic.setLocation(location);

            pdfSignatureAppearance.setCryptoDictionary(dic);

            if (cmsSignatureSize == 0) {
                cmsSignatureSize = 10000;
            }
            HashMap exc = new HashMap();
            // Contents is written as hex, two characters per byte plus the angle brackets; for the
            // default 10000 bytes this reserves 20002 characters.
            exc.put(PdfName.CONTENTS, new Integer((cmsSignatureSize * 2) + 2));

            // preClose writes everything but the reserved area and makes the range stream, the
            // bytes to be hashed, available.
            pdfSignatureAppearance.preClose(exc);
            content = readStream(pdfSignatureAppearance.getRangeStream());
            // The digest name is mapped through getAlgorithmName; an unknown algorithm raises
            // NoSuchAlgorithmException, reported as pdf-05.
            messageDigest = MessageDigest.getInstance(SignArtClientAPI.getAlgorithmName(digestAlgorithm))
                    .digest(content);
            // Closing with a zero-filled Contents of exactly the reserved size gives the prepared
            // bytes; sign() later overwrites that placeholder.
            PdfDictionary placeholder = new PdfDictionary();
            placeholder.put(PdfName.CONTENTS, new PdfString(new byte[cmsSignatureSize]).setHexWriting(true));
            pdfSignatureAppearance.close(placeholder);
            signedPdfBytes = preparedPdf.toByteArray();

            // After preClose the crypto dictionary holds each reserved entry as a PdfLiteral whose
            // position is its offset in the prepared bytes.
            PdfDictionary exclusionLocations = pdfSignatureAppearance.getCryptoDictionary();
            // A missing entry means the offset cannot be found, so signing stops with pdf-02.
            PdfLiteral cm = (PdfLiteral) exclusionLocations.get(PdfName.CONTENTS);
            if (cm == null) {
                throw new SignArtApiException("pdf-02", "Unknown error in signing, please report this.", null);
            }

            pdfSignaturePosition = cm.getPosition();

        } catch (IOException e) {
            throw new SignArtApiException("pdf-03", "I/O Error", e);
        } catch (DocumentException e) {
            throw new SignArtApiException("pdf-04", "Error writing to pdf output stream", e);
        } catch (NoSuchAlgorithmException e) {
            throw new SignArtApiException("pdf-05", "Digest algorithm invalid", e);
        }

        // OCSP is queried after the PDF is prepared; a status other than "0" leaves ocspResponse
        // unchanged, possibly null.
        if (embedOcsp) {
            OcspResponse ocspResponse = clientAPI.queryOCSP(signerCertificate, endUserInfo);
            if (ocspResponse.getStatusCode().equals("0")) {
                this.ocspResponse = ocspResponse.getOcspResponse();
            }
        }

        // The service turns the digest, certificate, signing time, OCSP response, CRL flag and
        // policy into the data the caller must sign.
        FingerPrintRequest fingerPrintRequest = new FingerPrintRequest();
        fingerPrintRequest.setMessageDigest(messageDigest);
        fingerPrintRequest.setIncludeAlgorithmId(includeAlgorithmId);
        fingerPrintRequest.setDigestAlgorithm(digestAlgorithm);
        fingerPrintRequest.setSigningCertificate(signerCertificate);
        if (signingTime != null) {
            fingerPrintRequest.setSigningTime(signingTime.getTime());
        }
        fingerPrintRequest.setOcspResponse(ocspResponse);
        fingerPrintRequest.setEmbedCrl(embedCrl);
        fingerPrintRequest.setSignaturePolicyIdentifier(signaturePolicyIdentifier);
        FingerPrintResponse fingerPrintResponse = clientAPI.requestFingerPrint(fingerPrintRequest, endUserInfo);
        // A failed fingerprint request is reported with the service's own status code and message.
        if (!fingerPrintResponse.isResult()) {
            throw new SignArtApiException(fingerPrintResponse.getStatusCode(),
                    fingerPrintResponse.getStatusMessage(), null);
        }

        return fingerPrintResponse.getDataToSign();
    }

    public String getMessageDigest() {
        return Base64.encodeBytes(messageDigest);
    }

    /**
     * signature is the caller's value over the data from getDataToSign; this method depends on the
     * fields that call filled and fails without them.
     */
    public PdfVerificationResult sign(String signature, OutputStream signedPdf) throws SignArtApiException {
        try {
            SignatureRequest signatureRequest = new SignatureRequest();
            signatureRequest.setDigestAlgorithm(digestAlgorithm);
            signatureRequest.setMessageDigest(messageDigest);
            signatureRequest.setSignature(signature);
            signatureRequest.setSignatureAlgorithm(signatureAlgorithm);
            signatureRequest.setSigningCertificate(signerCertificate);
            if (signingTime != null) {
                signatureRequest.setSigningTime(signingTime.getTime());
            }
            signatureRequest.setTimeStampSignature(timeStampSignature);
            signatureRequest.setOcspResponse(ocspResponse);
            signatureRequest.setEmbedCrl(embedCrl);
            signatureRequest.setExtendedSignatureFormat(extendedSignatureFormat);
            signatureRequest.setSignaturePolicyIdentifier(signaturePolicyIdentifier);
            signatureRequest.setPdfSignature(true);

            // Only the CAdES-A formats send the signed byte range content itself along with the
            // digest.
            if (extendedSignatureFormat == SignArtClientAPI.CADES_A || extendedSignatureFormat == SignArtClientAPI.CADES_A_NOESC) {
                signatureRequest.setEncapsulatedContentAlt(content);
            }

            SignatureResponse signatureResponse = clientAPI.requestSignature(signatureRequest, endUserInfo);
            if (!signatureResponse.isResult()) {
                System.out.println(signatureResponse.getStatusCode() + " " + signatureResponse.getStatusMessage());
                throw new SignArtApiException(signatureResponse.getStatusCode(),
                        signatureResponse.getStatusMessage(), null);
            }

            // The CMS is copied to the front of a zero array of the reserved size, so its hex form
            // has exactly the reserved length and overwriting it shifts no offset in the file.
            byte zeroArray[] = new byte[cmsSignatureSize];
            byte[] signatureBytes = Base64.decode(signatureResponse.getCmsSignedData());
            // Example: with the default size 10000 and a 12000-byte CMS the copy would overrun, so
            // this throws and asks for a size above 12000.
            if (signatureBytes.length > cmsSignatureSize) {
                throw new SignArtApiException("pdf-03",
                        "Signature size is less than the required size. " +
                        "Current signatureSize value: " + cmsSignatureSize + " " +
                        "Set signatureSize paremeter to a value greater than " +
                        signatureBytes.length, null);
            }
            System.arraycopy(signatureBytes, 0, zeroArray, 0, signatureBytes.length);
            PdfString signatureString = new PdfString(zeroArray);
            signatureString.setHexWriting(true);
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // toPdf writes the bracketed hex form, 2 * size + 2 bytes, matching the placeholder
            // length written in getDataToSign.
            signatureString.toPdf(null, bs);
            byte[] signatureStringBytes = bs.toByteArray();

            System.arraycopy(signatureStringBytes, 0, signedPdfBytes, pdfSignaturePosition, signatureStringBytes.length);

            // PAdES-LTV adds a security store update and then a document timestamp, each as a
            // further revision, and has the service verify the final file; other formats return
            // only the signer result from the signature response.
            if (extendedSignatureFormat == SignArtClientAPI.PADES_LTV) {
                // Add validation data, then a document timestamp, and verify the result
                ByteArrayInputStream signedPdfInputStream = new ByteArrayInputStream(signedPdfBytes);
                ByteArrayOutputStream signedPdfWithLTVOutputStream = new ByteArrayOutputStream();
                List svrList = new ArrayList();
                svrList.add(signatureResponse.getSignatureVerificationResult());
                putValidationData(signedPdfInputStream, signedPdfWithLTVOutputStream, svrList);
                signedPdfInputStream = new ByteArrayInputStream(signedPdfWithLTVOutputStream.toByteArray());
                ByteArrayOutputStream documentTimestampOutputStream = new ByteArrayOutputStream();
                putDocumentTimestamp(signedPdfInputStream, documentTimestampOutputStream);
                // The output is written before verification, so it is already produced even when
                // the verify call fails.
                signedPdf.write(documentTimestampOutputStream.toByteArray());
                InputStream signedPdfWithLTVInputStream = new ByteArrayInputStream(documentTimestampOutputStream.toByteArray());
                return clientAPI.verifyPAdESSignature(signedPdfWithLTVInputStream, null, null);
            } else {
                signedPdf.write(signedPdfBytes);
                // The result is keyed by the signature field name, which is null when no field
                // name was set.
                PdfVerificationResult pdfVerificationResult = new PdfVerificationResult();
                pdfVerificationResult.addSignatureVerificationResult(signatureFieldName,
                        signatureResponse.getSignatureVerificationResult());
                return pdfVerificationResult;
            }

        } catch (IOException e) {
            throw new SignArtApiException("pdf-03", "I/O Error", e);
        }
    }

    /**
     * Adds a document security store with certificates, OCSP responses and CRLs
     * for the given signature verification results.
     */
    public void putValidationData(InputStream signedPdf, OutputStream signedPdfWithLTV, List svrList) throws SignArtApiException {
        // Any failure, including a SignArtApiException from registerSignerStatus, is rewrapped as
        // pdf-11.
        try {
            byte pdf[] = readStream(signedPdf);
            PdfReader reader = new PdfReader(pdf);
            // Append mode keeps earlier revisions byte-identical, so existing signatures remain
            // valid after the store is added.
            PdfStamper stp = new PdfStamper(reader, signedPdfWithLTV, '\0', true);

            PdfDocumentSecurityStore dss = new PdfDocumentSecurityStore();

            for (Iterator iterator = svrList.iterator(); iterator.hasNext();) {
                SignatureVerificationResult svr = (SignatureVerificationResult) iterator.next();
                // Only the first signer of each result is registered, plus the first signer of
                // each of its timestamps.
                SignerStatus signerStatus = (SignerStatus) svr.getSigners().get(0);
                registerSignerStatus(dss, signerStatus);
                if (!signerStatus.getTimeStamps().isEmpty()){
                    for (Iterator iterator1 = signerStatus.getTimeStamps().iterator(); iterator1.hasNext();) {
                        SignatureVerificationResult tsSvr = (SignatureVerificationResult) iterator1.next();
                        SignerStatus tsSignerStatus = (SignerStatus) tsSvr.getSigners().get(0);
                        registerSignerStatus(dss, tsSignerStatus);
                    }
                }
            }
            dss.addTo(stp);
            stp.close();

        } catch (Exception exception) {
            throw new SignArtApiException("pdf-11", "PAdES-LTV iptal bilgileri eklenirken hata oluştu!", exception);
        }

    }

    private void registerSignerStatus(PdfDocumentSecurityStore dss, SignerStatus signerStatus) throws
            CertificateEncodingException, SignArtApiException {
        // Index 0 holds the signer certificate and indexes 1 onward the CA certificates in their
        // list order; for 2 CAs the array has length 3.
        int certIndexes[] = new int[signerStatus.getSignerCertificateVerificationResult().getCaCertificates().size() + 1];
        certIndexes[0] = dss.registerCertificate(signerStatus.getSignerCertificate().getEncoded());
        for (int i = 0; i < signerStatus.getSignerCertificateVerificationResult().getCaCertificates().size(); i++) {
            X509Certificate caCertificate = (X509Certificate) signerStatus.getSignerCertificateVerificationResult().getCaCertificates().get(i);
            certIndexes[i+1] = dss.registerCertificate(caCertificate.getEncoded());
        }

        int ocspIndex = -1;
        // OCSP is queried for the signer certificate only; a successful answer also overwrites the
        // instance's ocspResponse, and otherwise ocspIndex stays -1 and no OCSP list is
        // registered.
        OcspResponse ocspResponse = clientAPI.queryOCSP(signerStatus.getSignerCertificateBase64());
        if (ocspResponse.getStatusCode().equals("0")) {
            this.ocspResponse = ocspResponse.getOcspResponse();
            byte[] ocspBytes = Base64.decode(this.ocspResponse);
            if (ocspBytes != null){
                ocspIndex = dss.registerOcspResp(ocspBytes);
            }
        }

        // Parallel to certIndexes; entries for self-signed CAs or for CRLs that fail to decode
        // stay 0.
        int crlIndexes[] = new int[signerStatus.getSignerCertificateVerificationResult().getCaCertificates().size() + 1];
        CrlResponse crlResponse = clientAPI.queryCRL(signerStatus.getSignerCertificateBase64(), null);
        // A failed CRL query for the signer, or for any CA that is not self-signed, aborts with
        // pdf-11.
        if (crlResponse.getStatusCode().equals("0")) {
            String crlBase64 = crlResponse.getCrlResponse();
            byte[] crlBytes = Base64.decode(crlBase64);
            if (crlBytes != null){
                int crlIndex = dss.registerCrl(crlBytes);
                crlIndexes[0] = crlIndex;
            }
            //Not self signed
            for (int i = 0; i < signerStatus.getSignerCertificateVerificationResult().getCaCertificates().size(); i++) {
                X509Certificate caCertificate = (X509Certificate) signerStatus.getSignerCertificateVerificationResult().getCaCertificates().get(i);
                // Self-signed CAs, where subject and issuer match, get no CRL query; with an
                // intermediate and a root, crlIndexes[1] is filled and crlIndexes[2] stays 0.
                if (!caCertificate.getSubjectDN().equals(caCertificate.getIssuerDN())){
                    CrlResponse crlResponse1 = clientAPI.queryCRL(Base64.encodeBytes(caCertificate.getEncoded()), null);
                    if (crlResponse1.getStatusCode().equals("0")) {
                        crlBase64 = crlResponse1.getCrlResponse();
                        crlBytes = Base64.decode(crlBase64);
                        if (crlBytes != null){
                            int crlIndex = dss.registerCrl(crlBytes);
                            crlIndexes[i+1] = crlIndex;
                        }
                    }else {
                        throw new SignArtApiException("pdf-11", "PAdES-LTV iptal bilgileri eklenirken hata oluştu! " +
                                "CRL sorgusu yapılamadı. Certificate: " + caCertificate.getSubjectDN(), null);
                    }
                }
            }
            // The signature bytes are registered with the certificate, OCSP and CRL indexes
            // collected above.
            dss.registerSignature(Base64.decode(signerStatus.getSignature()), certIndexes, ocspIndex == -1 ? null : new int[]{ocspIndex}, crlIndexes);
        }else {
            throw new SignArtApiException("pdf-11", "PAdES-LTV iptal bilgileri eklenirken hata oluştu! CRL sorgusu yapılamadı.", null);
        }
    }

    /**
     * Adds a document timestamp signature to the given pdf.
     */
    public void putDocumentTimestamp(InputStream originalPdf, OutputStream timestampedPdf) throws SignArtApiException {
        // Any failure, including an oversized token, is wrapped as pdf-11.
        try {

            PdfReader reader = new PdfReader(originalPdf);
            // Append mode again keeps the earlier signatures intact beneath the timestamp
            // revision.
            PdfStamper stp = PdfStamper.createSignature(reader, timestampedPdf, '\0', null, true);
            PdfSignatureAppearance sap = stp.getSignatureAppearance();
            PdfSignature timestampDictionary = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("ETSI.RFC3161"));
            timestampDictionary.put(PdfName.V, new PdfNumber(0));
            timestampDictionary.put(PdfName.TYPE, new PdfName("DocTimeStamp"));
            sap.setCryptoDictionary(timestampDictionary);
            // 6000 raw bytes are reserved for the token, written as 12000 hex characters plus two
            // brackets.
            int estimatedSize = 6000 * 2;
            HashMap exc = new HashMap();
            exc.put(PdfName.CONTENTS, new Integer(estimatedSize + 2));
            sap.preClose(exc);
            // The range stream bytes, everything except Contents, are sent to the timestamp
            // service.
            byte data[] = readStream(sap.getRangeStream());
            TimestampResponse timestampResponse = clientAPI.requestTimestamp(data, endUserInfo, true);
            if (!timestampResponse.isResult()){
                throw new SignArtApiException("pdf-11", "PAdES-LTV Belge zaman damgası" +
                        " eklenirken hata oluştu! Zaman damgası tanımlı mı?", null);
            }
            byte[] timestampBytes = timestampResponse.getTimestamp();
            // The token is padded with zeros to the reserved 6000 bytes; a longer token makes
            // arraycopy throw.
            byte[] paddedTimestampBytes = new byte[6000];
            PdfDictionary dic = new PdfDictionary();
            System.arraycopy(timestampBytes, 0, paddedTimestampBytes, 0, timestampBytes.length);
            dic.put(PdfName.CONTENTS, new PdfString(paddedTimestampBytes).setHexWriting(true));
            // Unlike getDataToSign, the real token is written at close, so no later patching is
            // needed.
            sap.close(dic);

        } catch (Exception exception) {
            throw new SignArtApiException("pdf-11", "PAdES-LTV Belge zaman damgası eklenirken hata oluştu!", exception);
        }

    }

    /**
     * Returns null for a null stream; otherwise copies 1024-byte chunks until read reports no more
     * data.
     */
    private static byte[] readStream(InputStream stream) throws IOException {

        if (stream == null) {
            return null;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte buffer[] = new byte[1024];
        int count = 0;
        while ((count = stream.read(buffer)) > 0) {
            bos.write(buffer, 0, count);
        }
        bos.flush();
        return bos.toByteArray();
    }

    public EndUserInfo getEndUserInfo() {
        return endUserInfo;
    }

    /**
     * Sent with the OCSP query in getDataToSign and with the fingerprint, signature and timestamp
     * requests, but not with the queries in registerSignerStatus.
     */
    public void setEndUserInfo(EndUserInfo endUserInfo) {
        this.endUserInfo = endUserInfo;
    }

    public SignaturePolicyIdentifier getSignaturePolicyIdentifier() {
        return signaturePolicyIdentifier;
    }

    /**
     * Sent in both the fingerprint and the signature request.
     */
    public void setSignaturePolicyIdentifier(SignaturePolicyIdentifier signaturePolicyIdentifier) {
        this.signaturePolicyIdentifier = signaturePolicyIdentifier;
    }

}
