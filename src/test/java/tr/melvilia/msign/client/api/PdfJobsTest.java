/*
 * Exercises PDF signing and verification end to end against the shared server started by
 * StubServerSupport. Each test builds a document and signs it through PdfSigner's two steps:
 * getDataToSign first, then sign with a signature computed locally from the server PKI's signer
 * key. It then checks the output both through the PDF library's AcroFields view and through
 * PdfVerifier. The helpers pdfSigner, sign, assertAllValid, tampered and assertLtv are reused
 * across the tests, which cover invisible and visible signatures, certification with field
 * flattening, the signature size limit, PAdES-LTV output, CMS export and signature transformation.
 */
package tr.melvilia.msign.client.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tr.melvilia.msign.client.api.util.TestDocuments.in;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import stub.signart.Pki;
import tr.melvilia.msign.client.api.domain.verification.SignatureVerificationResult;
import tr.melvilia.msign.client.api.domain.verification.SignerStatus;
import tr.melvilia.msign.client.api.util.PdfField;
import tr.melvilia.msign.client.api.util.PdfFiller;
import tr.melvilia.msign.client.api.util.PdfSigner;
import tr.melvilia.msign.client.api.util.PdfVerificationResult;
import tr.melvilia.msign.client.api.util.PdfVerifier;
import tr.melvilia.msign.client.api.util.TestDocuments;

class PdfJobsTest {

    /**
     * Declares the server signer's certificate, as Base64 DER, with the current time, SHA-2 digest
     * and RSA encryption. The sign helper below signs with that same entry's key using
     * SHA256withRSA, so the declared certificate and algorithms agree with the signature it
     * produces.
     */
    static PdfSigner pdfSigner(SignArtClientAPI api) throws Exception {
        PdfSigner signer = new PdfSigner(api);
        signer.setSignatureParams(Base64.encodeBytes(StubServerSupport.server().pki().signer.certificate.getEncoded()), new Date(),
                SignArtClientAPI.DIGEST_SHA2, SignArtClientAPI.ENCRYPTION_RSA);
        return signer;
    }

    /** Both steps of PdfSigner, with the caller's signature made by the signer's key. */
    static byte[] sign(PdfSigner signer, byte[] pdf) throws Exception {
        Pki.Entry entry = StubServerSupport.server().pki().signer;
        // getDataToSign must run before sign on the same PdfSigner: sign gets no document
        // argument, so the signer itself holds the prepared document between the two calls.
        String signature = CmsJobsTest.signData(signer.getDataToSign(in(pdf)), entry.key, "SHA256withRSA");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        signer.sign(signature, out);
        return out.toByteArray();
    }

    static void assertAllValid(PdfVerificationResult result) {
        // Guards against a vacuous pass: with no signature fields the loop below would check
        // nothing.
        assertTrue(result.getSignatureFieldNames().size() > 0);
        // The results come back untyped, hence the Object loop variable and the cast. Each field's
        // debug text becomes the assertion message when it is not VALID.
        for (Object item : result.getSignatureVerificationResults()) {
            SignatureVerificationResult field = (SignatureVerificationResult) item;
            assertEquals(SignatureVerificationResult.VALID, field.getStatus(), field.debug());
        }
    }

    /** A byte of the file's binary header comment, inside every signed range. */
    static byte[] tampered(byte[] pdf) {
        // Works on a copy so the caller's signed bytes stay usable for later checks.
        byte[] copy = pdf.clone();
        // XOR with 1 flips only the lowest bit, so the byte always changes while the length and
        // every offset in the file stay the same.
        copy[11] ^= 1;
        return copy;
    }

    @Test
    void invisibleSignatureVerifiesFieldByFieldAndFailsWhenTampered() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        byte[] signed = sign(pdfSigner(api), TestDocuments.pdf(1));

        // Reads the output independently of PdfVerifier to confirm that exactly one signature
        // field was created, even though no field name was set.
        AcroFields fields = new PdfReader(signed).getAcroFields();
        assertEquals(1, fields.getSignatureNames().size());
        PdfVerifier verifier = new PdfVerifier(api);
        PdfVerificationResult result = verifier.verify(in(signed), SignArtClientAPI.DIGEST_SHA2, true);
        assertAllValid(result);
        String name = (String) result.getSignatureFieldNames().get(0);
        assertNotNull(result.getSignedRevision(name));

        // The tampered file still parses, so the same field name is looked up and must report
        // INVALID instead of the call failing outright.
        SignatureVerificationResult broken = verifier.verify(in(tampered(signed)), SignArtClientAPI.DIGEST_SHA2, false)
                .getSignatureVerificationResult(name);
        assertEquals(SignatureVerificationResult.INVALID, broken.getStatus());
    }

    @Test
    void visibleSignatureGoesIntoTheNamedFieldWithTextFontAndImage() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        ByteArrayOutputStream withField = new ByteArrayOutputStream();
        // Adds a signature field named imza first, because setPdfParams below names a field that
        // the signer must find in the document.
        PdfFiller.addSignField(in(TestDocuments.pdf(1)), withField, "imza", 1, 50, 50, 200, 60, true);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 20 by 10 RGB image, encoded as PNG, is the appearance image passed to
        // setPdfParamsEx.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        PdfSigner signer = pdfSigner(api);
        signer.setPdfParams("imza", "İmzalayan: Test Signer");
        // Cp1254 is the Windows Turkish code page, which covers the dotted capital İ in the
        // signature text.
        signer.setSignatureTextFont("Helvetica", "Cp1254", 9);
        // The third argument, Onay, is what the test later reads back as the signature
        // dictionary's /Reason.
        signer.setPdfParamsEx("test@example.com", "Test Signer", "Onay", "Ankara", png.toByteArray());

        byte[] signed = sign(signer, withField.toByteArray());

        AcroFields fields = new PdfReader(signed).getAcroFields();
        // Exactly the named field is signed, and no extra signature field appears.
        assertEquals(Arrays.asList("imza"), fields.getSignatureNames());
        assertEquals("Onay", fields.getSignatureDictionary("imza").getAsString(PdfName.REASON).toUnicodeString());
        assertAllValid(new PdfVerifier(api).verify(in(signed), SignArtClientAPI.DIGEST_SHA2, false));

        PdfSigner unknownField = pdfSigner(api);
        // Naming a field that is not in the document makes getDataToSign throw with error code
        // pdf-01, before anything is signed.
        unknownField.setPdfParams("yok", "x");
        assertEquals("pdf-01", assertThrows(SignArtApiException.class,
                () -> unknownField.getDataToSign(in(withField.toByteArray()))).getErrorCode());
    }

    @Test
    void certificationFlattensSkipsAndLocksTheListedFields() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        // Three form fields on page 1, one for each treatment set in the map below.
        PdfFiller.addFields(in(TestDocuments.pdf(1)), form, Arrays.asList(
                new PdfField("name", PdfField.FIELD_TYPE_FORM, 1, 100, 700, 200, 20, true),
                new PdfField("city", PdfField.FIELD_TYPE_FORM, 1, 100, 650, 200, 20, true),
                new PdfField("note", PdfField.FIELD_TYPE_FORM, 1, 100, 600, 200, 20, true)));
        // The map value for each field picks its treatment. Both the literal Ali and
        // FLATTEN_FIELD_ORIG_VALUE remove the field from the form, while
        // FLATTEN_FIELD_SET_READONLY keeps it and sets its read-only flag, as the assertions after
        // signing show.
        Map values = new HashMap();
        values.put("name", "Ali");
        values.put("city", PdfSigner.FLATTEN_FIELD_ORIG_VALUE);
        values.put("note", PdfSigner.FLATTEN_FIELD_SET_READONLY);
        PdfSigner signer = pdfSigner(api);
        signer.setCertifySignature(true, values);

        byte[] signed = sign(signer, form.toByteArray());

        PdfReader reader = new PdfReader(signed);
        AcroFields fields = reader.getAcroFields();
        assertNull(fields.getFieldItem("name"));
        assertNull(fields.getFieldItem("city"));
        // getMerged(0) gives the first widget's merged field and widget entries. The /Ff flags are
        // masked so that only the read-only bit is compared.
        int flags = ((PdfDictionary) fields.getFieldItem("note").getMerged(0)).getAsNumber(PdfName.FF).intValue();
        assertEquals(PdfFormField.FF_READ_ONLY, flags & PdfFormField.FF_READ_ONLY);
        // A certification signature is recorded under /DocMDP in the catalog's /Perms dictionary.
        assertNotNull(reader.getCatalog().getAsDict(PdfName.PERMS).get(PdfName.DOCMDP));
        assertAllValid(new PdfVerifier(api).verify(in(signed), SignArtClientAPI.DIGEST_SHA2, false));

        // Reuses the signer with a map that lists only note and signs the unsigned form again,
        // which also shows the two steps can be repeated on one PdfSigner.
        signer.setCertifySignature(true, Collections.singletonMap("note", PdfSigner.FLATTEN_FIELD_SET_READONLY));
        assertNotNull(new PdfReader(sign(signer, form.toByteArray())).getAcroFields().getFieldItem("name"), "a field not listed is left untouched");
    }

    @Test
    void tooSmallSignatureSizeIsRefused() throws Exception {
        PdfSigner signer = pdfSigner(StubServerSupport.loggedInClient());
        // The test expects 200 to be too small to hold this signature, so signing must fail with
        // error code pdf-03.
        signer.setSignatureSize(200);
        assertEquals("pdf-03", assertThrows(SignArtApiException.class, () -> sign(signer, TestDocuments.pdf(1))).getErrorCode());
    }

    @Test
    void padesLtvAddsValidationDataAndADocumentTimestamp() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        PdfSigner signer = pdfSigner(api);
        signer.setExtendedSignatureFormat(SignArtClientAPI.PADES_LTV);
        Pki.Entry entry = StubServerSupport.server().pki().signer;
        String signature = CmsJobsTest.signData(signer.getDataToSign(in(TestDocuments.pdf(1))), entry.key, "SHA256withRSA");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Here the PdfVerificationResult returned by sign is used. Its two fields are the caller's
        // signature and the document timestamp added for LTV, which assertLtv then locates.
        PdfVerificationResult serverResult = signer.sign(signature, out);

        assertAllValid(serverResult);
        assertEquals(2, serverResult.getSignatureFieldNames().size());
        byte[] ltv = out.toByteArray();
        assertLtv(ltv);
        assertAllValid(new PdfVerifier(api).verify(in(ltv), SignArtClientAPI.DIGEST_SHA2, false));
        // Both the signature and the document timestamp must turn INVALID on the tampered copy.
        for (Object item : new PdfVerifier(api).verify(in(tampered(ltv)), SignArtClientAPI.DIGEST_SHA2, false).getSignatureVerificationResults()) {
            assertEquals(SignatureVerificationResult.INVALID, ((SignatureVerificationResult) item).getStatus());
        }
    }

    /** A /DSS with certificates, OCSP responses, CRLs and VRI, and a document timestamp field. */
    static void assertLtv(byte[] pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        PdfDictionary dss = reader.getCatalog().getAsDict(new PdfName("DSS"));
        // Each of the three DSS arrays must be non-empty, and the key name is the failure message.
        for (String key : new String[] {"Certs", "OCSPs", "CRLs"}) {
            assertTrue(dss.getAsArray(new PdfName(key)).size() > 0, key);
        }
        // One VRI entry, matching the single signature these tests apply before extending to LTV.
        assertEquals(1, dss.getAsDict(new PdfName("VRI")).size());
        AcroFields fields = reader.getAcroFields();
        // Picks the field signed in the final revision, which must be the document timestamp:
        // subfilter ETSI.RFC3161, covering the whole file.
        String last = null;
        for (Object name : fields.getSignatureNames()) {
            if (fields.getRevision((String) name) == fields.getTotalRevisions()) {
                last = (String) name;
            }
        }
        assertEquals(new PdfName("ETSI.RFC3161"), fields.getSignatureDictionary(last).getAsName(PdfName.SUBFILTER));
        assertTrue(fields.signatureCoversWholeDocument(last));
    }

    @Test
    void convertToCmsWritesTheSignatureWithItsRevocationDataAndSignedRange() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        PdfSigner signer = pdfSigner(api);
        // Embedding both kinds of revocation data makes the exported CMS carry exactly one CRL and
        // one OCSP response, checked below.
        signer.setEmbedCrl(true);
        signer.setEmbedOcsp(true);
        byte[] signed = sign(signer, TestDocuments.pdf(1));
        ByteArrayOutputStream cms = new ByteArrayOutputStream();
        ByteArrayOutputStream range = new ByteArrayOutputStream();

        // Index 1 selects the first signature; cms receives its signature container and range
        // receives the bytes it signs.
        new PdfVerifier(api).convertToCMS(in(signed), cms, range, 1);

        // Reading and re-encoding only the first ASN.1 object drops any trailing bytes that follow
        // it in the exported container.
        byte[] trimmed = new org.bouncycastle.asn1.ASN1InputStream(cms.toByteArray()).readObject().getEncoded();
        // The range bytes are passed as the signed content of the detached CMS.
        CMSSignedData signedData = CmsJobsTest.verifiedByBouncyCastle(trimmed, range.toByteArray());
        assertEquals(1, signedData.getCRLs().getMatches(null).size());
        assertEquals(1, signedData.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null).size());
        // The signed range starts at the file's first byte, so its first 100 bytes equal the
        // document's.
        assertArrayEquals(Arrays.copyOf(signed, 100), Arrays.copyOf(range.toByteArray(), 100));

        // Signed again, index 1 still names the first signature.
        byte[] signedTwice = sign(pdfSigner(api), signed);
        ByteArrayOutputStream firstCms = new ByteArrayOutputStream();
        ByteArrayOutputStream firstRange = new ByteArrayOutputStream();
        new PdfVerifier(api).convertToCMS(in(signedTwice), firstCms, firstRange, 1);
        // Byte-for-byte equality of both outputs shows that the appended revision leaves the first
        // signature's container and range unchanged.
        assertArrayEquals(cms.toByteArray(), firstCms.toByteArray());
        assertArrayEquals(range.toByteArray(), firstRange.toByteArray());
    }

    @Test
    void transformToPadesLtvWithAndWithoutAFieldName() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        byte[] signed = sign(pdfSigner(api), TestDocuments.pdf(1));

        // The document timestamp goes into Signature2, which iText's hash order lists first.
        for (String field : new String[] {"Signature1", null}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Runs once with the field named and once with null, and both runs must report a VALID
            // result and produce the same LTV structure.
            SignatureVerificationResult result = api.transformSignature(signed, SignArtClientAPI.PADES_LTV, out, field);
            assertEquals(SignatureVerificationResult.VALID, result.getStatus(), result.debug());
            // The first signer entry holds the PKI signer's certificate, so the result describes
            // the original signature rather than the added timestamp.
            assertEquals(StubServerSupport.server().pki().signer.certificate,
                    ((SignerStatus) result.getSigners().get(0)).getSignerCertificate());
            assertLtv(out.toByteArray());
        }
    }
}
