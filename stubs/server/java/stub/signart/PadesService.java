/*
 * Part of the stand-in for the SignArt server (stubs/server): PAdES verification of the signature
 * fields of a PDF (read with iText): each signature's CMS over its byte range, each document
 * timestamp (ETSI.RFC3161) over its byte range, and the revocation data of the PDF's /DSS.
 */
package stub.signart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import tr.melvilia.msign.client.api.domain.verification.SignatureVerificationResult;
import tr.melvilia.msign.client.api.domain.verification.SignerStatus;
import tr.melvilia.msign.client.api.domain.verification.VerificationError;
import tr.melvilia.msign.client.api.util.PdfVerificationResult;

/**
 * Serves the PAdES verification endpoint. It parses the uploaded PDF with iText, sorts the
 * signature names by revision, and checks every signature, or only the one named by signatureName.
 * Document timestamps (SubFilter ETSI.RFC3161) go to CmsVerifier.timestamp, and other signatures
 * go to CmsVerifier.verify, each over the bytes its ByteRange covers. When the catalog has a /DSS,
 * each signer's certificate is looked up in its OCSP responses (those not signed by the Pki's OCSP
 * responder are skipped) and in its CRLs (verified with the CA key). Finding no match adds pv-02,
 * and a revoked status adds pv-04 and marks the signer invalid.
 */
final class PadesService {
    private static final PdfName DOCUMENT_TIMESTAMP = new PdfName("ETSI.RFC3161");

    private final CmsVerifier verifier;
    private final Pki pki;

    PadesService(StubServer server, CmsVerifier verifier, Pki pki) {
        this.verifier = verifier;
        this.pki = pki;
        server.endpoint("/api/verifyPAdESSignature.htm", this::verify);
    }

    private Reply verify(StubRequest request) throws Exception {
        byte[] pdf = request.files.get("signature");
        PdfReader reader;
        try {
            reader = new PdfReader(pdf);
        }
        catch (Exception e) {
            return Reply.fail("pv-01", "The data is not a PDF");
        }
        AcroFields fields = reader.getAcroFields();
        List<?> names = fields.getSignatureNames();
        // In document order, as iText lists the names in hash order.
        names.sort(Comparator.comparingInt(name -> fields.getRevision((String) name)));
        String wanted = request.param("signatureName");
        if (names.isEmpty() || (!wanted.isEmpty() && !names.contains(wanted))) {
            return Reply.fail("pv-03", "The PDF has no such signature field");
        }
        List<byte[]> ocsps = new ArrayList<>();
        List<byte[]> crls = new ArrayList<>();
        PdfDictionary dss = reader.getCatalog().getAsDict(new PdfName("DSS"));
        if (dss != null) {
            streams(dss.getAsArray(new PdfName("OCSPs")), ocsps);
            streams(dss.getAsArray(new PdfName("CRLs")), crls);
        }
        PdfVerificationResult result = new PdfVerificationResult();
        for (Object item : names) {
            String name = (String) item;
            if (!wanted.isEmpty() && !wanted.equals(name)) {
                continue;
            }
            PdfDictionary signature = fields.getSignatureDictionary(name);
            byte[] contents = signature.getAsString(PdfName.CONTENTS).getOriginalBytes();
            byte[] covered = range(pdf, signature.getAsArray(PdfName.BYTERANGE));
            SignatureVerificationResult verification;
            if (DOCUMENT_TIMESTAMP.equals(signature.getAsName(PdfName.SUBFILTER))) {
                verification = verifier.timestamp(new ASN1InputStream(contents).readObject(), covered);
            }
            else {
                verification = verifier.verify(contents, covered, null, null);
                if (dss != null) {
                    for (Object signer : verification.getSigners()) {
                        checkRevocationData((SignerStatus) signer, ocsps, crls);
                    }
                }
            }
            result.addSignatureVerificationResult(name, verification);
        }
        return Reply.ok().xml("<signature-verification-results>\n" + result.toXMLEncoded("") + "</signature-verification-results>\n");
    }

    private static void streams(PdfArray array, List<byte[]> into) throws Exception {
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                into.add(PdfReader.getStreamBytes((PRStream) PdfReader.getPdfObject(array.getPdfObject(i))));
            }
        }
    }

    private static byte[] range(byte[] pdf, PdfArray byteRange) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < byteRange.size(); i += 2) {
            int start = byteRange.getAsNumber(i).intValue();
            int length = byteRange.getAsNumber(i + 1).intValue();
            out.write(pdf, start, Math.max(0, Math.min(length, pdf.length - start)));
        }
        return out.toByteArray();
    }

    /**
     * The /DSS must hold revocation data for the signer's certificate: an OCSP response from the
     * responder or a CRL from the issuer, checked here. Revoked there makes the signer invalid.
     */
    private void checkRevocationData(SignerStatus signer, List<byte[]> ocsps, List<byte[]> crls) throws Exception {
        X509Certificate certificate = signer.getSignerCertificate();
        if (certificate == null) {
            return;
        }
        boolean found = false;
        boolean revoked = false;
        for (byte[] der : ocsps) {
            BasicOCSPResp basic = (BasicOCSPResp) new OCSPResp(der).getResponseObject();
            if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(pki.ocsp.certificate))) {
                continue;
            }
            for (SingleResp single : basic.getResponses()) {
                if (single.getCertID().getSerialNumber().equals(certificate.getSerialNumber())
                        && single.getCertID().matchesIssuer(new JcaX509CertificateHolder(pki.ca.certificate),
                                new JcaDigestCalculatorProviderBuilder().build())) {
                    found = true;
                    revoked |= single.getCertStatus() instanceof RevokedStatus;
                }
            }
        }
        for (byte[] der : crls) {
            X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
            if (crl.getIssuerX500Principal().equals(certificate.getIssuerX500Principal())) {
                crl.verify(pki.ca.certificate.getPublicKey());
                found = true;
                revoked |= crl.isRevoked(certificate);
            }
        }
        if (!found) {
            signer.getErrors().add(new VerificationError("pv-02", "The DSS holds no revocation data for the signer's certificate"));
        }
        if (revoked) {
            signer.setStatus(SignerStatus.INVALID);
            signer.getErrors().add(new VerificationError("pv-04", "The DSS reports the signer's certificate revoked"));
        }
    }
}
