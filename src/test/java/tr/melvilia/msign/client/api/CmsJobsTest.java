/*
 * Exercises CmsSigner and the signature calls of the client against a shared test server and its
 * key entries. Each signature is made in two steps: getDataToSign gets the bytes from the server,
 * the test signs them with the entry's private key, and sign assembles the CMS. The CMS is then
 * checked twice: independently with BouncyCastle, and by the server through verifySignature,
 * getSignedAttributes or transformSignature. The covered cases are attached and detached content,
 * parallel and serial (counter) signatures, timestamps, extended formats, signed attributes,
 * mobile signing, tampering, and the error codes for impossible requests.
 */
package tr.melvilia.msign.client.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.signart.Pki;
import tr.melvilia.msign.client.api.domain.ContentReference;
import tr.melvilia.msign.client.api.domain.DigestAlgorithm;
import tr.melvilia.msign.client.api.domain.MobileSignRequest;
import tr.melvilia.msign.client.api.domain.MobileSignResponse;
import tr.melvilia.msign.client.api.domain.QueryCertificateResponse;
import tr.melvilia.msign.client.api.domain.SignaturePolicyIdentifier;
import tr.melvilia.msign.client.api.domain.SignedAttributes;
import tr.melvilia.msign.client.api.domain.SignerLocation;
import tr.melvilia.msign.client.api.domain.verification.SignatureVerificationResult;
import tr.melvilia.msign.client.api.domain.verification.SignerStatus;
import tr.melvilia.msign.client.api.util.CmsSigner;

class CmsJobsTest {
    /**
     * The text holds non-ASCII letters, so its UTF-8 bytes differ from its characters. Those bytes
     * appear verbatim inside an attached CMS, where the tampering test finds them.
     */
    static final byte[] TEXT = "İmzalanacak metin".getBytes(StandardCharsets.UTF_8);

    /**
     * Sets only the shared parameters: the entry's certificate as Base64, the current time, SHA-2
     * and RSA. The caller still has to give content before asking for the data to sign.
     */
    static CmsSigner signer(SignArtClientAPI api, Pki.Entry entry) throws Exception {
        CmsSigner signer = new CmsSigner(api);
        signer.setSignatureParams(Base64.encodeBytes(entry.certificate.getEncoded()), new Date(),
                SignArtClientAPI.DIGEST_SHA2, SignArtClientAPI.ENCRYPTION_RSA);
        return signer;
    }

    /** A signer over TEXT, attached or detached. */
    static CmsSigner textSigner(SignArtClientAPI api, Pki.Entry entry, boolean detached) throws Exception {
        CmsSigner signer = signer(api, entry);
        signer.setEncapsulatedContentAlt(TEXT);
        signer.setDetachedSignature(detached);
        return signer;
    }

    /** The caller's side of the two steps: sign the data to sign with the private key. */
    static String signData(String dataToSign, PrivateKey key, String algorithm) throws Exception {
        // With SHA256withRSA the algorithm hashes the data itself. NONEwithRSA signs the given
        // bytes as they are, which suits data that is already a DigestInfo.
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(key);
        // The data to sign arrives as Base64, and the signature goes back as Base64 because
        // CmsSigner.sign expects it that way.
        signature.update(Base64.decode(dataToSign));
        return Base64.encodeBytes(signature.sign());
    }

    static byte[] sign(CmsSigner signer, PrivateKey key) throws Exception {
        String signature = signData(signer.getDataToSign(), key, "SHA256withRSA");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // sign also returns the server's verification of the new CMS. The test requires VALID and
        // uses the debug text as the failure message.
        SignatureVerificationResult result = signer.sign(signature, out);
        assertEquals(SignatureVerificationResult.VALID, result.getStatus(), result.debug());
        return out.toByteArray();
    }

    static byte[] signText(SignArtClientAPI api, Pki.Entry entry) throws Exception {
        return sign(textSigner(api, entry, false), entry.key);
    }

    /** The message imprint of the timestamp token held in the attribute of that type. */
    static byte[] timestampImprint(AttributeTable attributes, ASN1ObjectIdentifier type) throws Exception {
        // The attribute's first value is a timestamp token in CMS form. It is re-encoded, parsed
        // as signed data, and the digest it timestamps is returned.
        return new TimeStampToken(new CMSSignedData(attributes.get(type).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()))
                .getTimeStampInfo().getMessageImprintDigest();
    }

    /** BouncyCastle's own check of every signer, with the content for a detached signature. */
    static CMSSignedData verifiedByBouncyCastle(byte[] cms, byte[] detachedContent) throws Exception {
        // A detached CMS carries no content, so the content is supplied alongside it for
        // BouncyCastle to check the message digest.
        CMSSignedData signedData = detachedContent == null ? new CMSSignedData(cms)
                : new CMSSignedData(new CMSProcessableByteArray(detachedContent), cms);
        for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
            // The signer's certificate is taken as the first match for the signer id in the CMS's
            // own certificate store.
            X509CertificateHolder certificate = (X509CertificateHolder) signedData.getCertificates().getMatches(signer.getSID()).iterator().next();
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        }
        return signedData;
    }

    @Test
    void attachedSignatureIsARealCmsThatVerifies() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        byte[] cms = signText(api, StubServerSupport.server().pki().signer);

        CMSSignedData signedData = verifiedByBouncyCastle(cms, null);
        // The attached content is exactly the signed text.
        assertArrayEquals(TEXT, (byte[]) signedData.getSignedContent().getContent());

        // Attached content needs no external hash, so the second argument is null.
        SignatureVerificationResult result = api.verifySignature(Base64.encodeBytes(cms), null);
        assertEquals(SignatureVerificationResult.VALID, result.getStatus());
        assertArrayEquals(TEXT, result.getContent());
        SignerStatus status = (SignerStatus) result.getSigners().get(0);
        // No timestamp or policy was requested, so the format is CADES_BES.
        assertEquals("CADES_BES", status.getSignatureFormat());
        assertEquals(StubServerSupport.server().pki().signer.certificate, status.getSignerCertificate());
        // debug takes a language code, and the Turkish report contains the localized word for
        // valid.
        assertTrue(result.debug("tr").contains("GEÇERLİ"));
    }

    @Test
    void detachedSignatureCarriesNoContentAndVerifiesWithIt() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        Pki.Entry entry = StubServerSupport.server().pki().signer;
        CmsSigner signer = textSigner(api, entry, true);
        // With the algorithm id the data to sign is a DigestInfo, signed with raw RSA.
        String signature = signData(signer.getDataToSign(true), entry.key, "NONEwithRSA");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        signer.sign(signature, out);
        byte[] cms = out.toByteArray();

        // The detached CMS holds no content.
        assertNull(new CMSSignedData(cms).getSignedContent());
        verifiedByBouncyCastle(cms, TEXT);
        // This overload takes the content itself as its last stream.
        assertEquals(SignatureVerificationResult.VALID, api.verifySignature(new ByteArrayInputStream(cms), null, null, null,
                new ByteArrayInputStream(TEXT)).getStatus());
        // Instead of the content, its SHA-256 digest in Base64 also lets the server verify.
        String hash = Base64.encodeBytes(MessageDigest.getInstance("SHA-256").digest(TEXT));
        assertEquals(SignatureVerificationResult.VALID, api.verifySignature(new ByteArrayInputStream(cms), hash).getStatus());
        // With neither content nor hash the server cannot check the digest, and it reports UNKNOWN
        // rather than INVALID.
        assertEquals(SignatureVerificationResult.UNKNOWN, api.verifySignature(new ByteArrayInputStream(cms), null).getStatus());
    }

    @Test
    void parallelSignatureAddsASecondSigner(@TempDir File folder) throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        Pki pki = StubServerSupport.server().pki();
        // With both timestamps the first signer's encoding is the longer, so adding the new one sorts it first.
        CmsSigner firstSigner = textSigner(api, pki.signer, false);
        firstSigner.setTimeStampSignature(true);
        firstSigner.setContentTimestamp(true);
        byte[] first = sign(firstSigner, pki.signer.key);
        // Any phone entry will do, and its key makes the second signature.
        Pki.Entry phone = pki.phones.values().iterator().next();

        CmsSigner second = signer(api, phone);
        second.setParallelSignature(true);
        // The earlier CMS is given as content, and the parallel flag makes the signer add a second
        // SignerInfo beside the existing one.
        second.setEncapsulatedContentAlt(first);
        second.setContentTimestamp(true);
        second.setSignerLocation(new SignerLocation("DE", "Berlin", null));
        // The extended format applies to the added signer. The first signer stays CADES_T through
        // its signature timestamp.
        second.setExtendedSignatureFormat(SignArtClientAPI.CADES_X_LONG);
        byte[] both = sign(second, phone.key);

        CMSSignedData signedData = verifiedByBouncyCastle(both, null);
        assertEquals(2, signedData.getSignerInfos().size());
        SignatureVerificationResult result = api.verifySignature(Base64.encodeBytes(both), null);
        assertEquals(2, result.getSigners().size());
        // The test does not fix the order of the signers, so it finds the added one by its
        // certificate. A match at index 0 gives 0, otherwise 1.
        int added = ((SignerStatus) result.getSigners().get(0)).getSignerCertificate().equals(phone.certificate) ? 0 : 1;
        assertEquals("CADES_X_LONG", ((SignerStatus) result.getSigners().get(added)).getSignatureFormat());
        assertEquals("CADES_T", ((SignerStatus) result.getSigners().get(1 - added)).getSignatureFormat());
        // The same index is used in BouncyCastle's list of signers.
        SignerInformation info = new ArrayList<>(signedData.getSignerInfos().getSigners()).get(added);
        // The new signer's content timestamp covers the SHA-256 of the original text, not of the
        // earlier CMS.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(TEXT),
                timestampImprint(info.getSignedAttributes(), PKCSObjectIdentifiers.id_aa_ets_contentTimestamp));
        // The signer is chosen by its index written as text.
        SignerLocation location = api.getSignedAttributes(new ByteArrayInputStream(both), String.valueOf(added)).getSignerLocation();
        // The postal address was null when signing, and it reads back as empty text, so the joined
        // string ends with a bar.
        assertEquals("DE|Berlin|", location.getCountryName() + "|" + location.getLocalityName() + "|" + location.getPostalAddress());

        // A detached signature given as a File: the earlier signature is sent, the text is signed.
        File detached = new File(folder, "metin.p7s");
        Files.write(detached.toPath(), sign(textSigner(api, pki.signer, true), pki.signer.key));
        CmsSigner third = signer(api, phone);
        third.setParallelSignature(true);
        third.setDetachedSignature(true);
        // The earlier detached signature is given as a File, and the signed text is given
        // separately as external content.
        third.setEncapsulatedContent(detached);
        third.setExternalContent(TEXT);
        byte[] detachedBoth = sign(third, phone.key);
        assertNull(new CMSSignedData(detachedBoth).getSignedContent());
        // Both signers verify only when the text is supplied.
        assertEquals(2, verifiedByBouncyCastle(detachedBoth, TEXT).getSignerInfos().size());
    }

    @Test
    void serialSignatureCounterSignsTheSignerOnThePath() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        Pki pki = StubServerSupport.server().pki();
        byte[] first = signText(api, pki.signer);

        CmsSigner counter = signer(api, pki.signer);
        counter.setSerialSignature(true);
        // Path "0" names the first top-level signer, which receives the countersignature.
        counter.setSerialSignerPath("0");
        counter.setEncapsulatedContentAlt(first);
        byte[] countersigned = sign(counter, pki.signer.key);

        SignerInformation top = verifiedByBouncyCastle(countersigned, null).getSignerInfos().getSigners().iterator().next();
        // BouncyCastle finds the countersignature among the top signer's unsigned attributes.
        SignerInformation counterSigner = top.getCounterSignatures().getSigners().iterator().next();
        assertTrue(counterSigner.verify(new JcaSimpleSignerInfoVerifierBuilder().build(pki.signer.certificate)));
        SignerStatus status = (SignerStatus) api.verifySignature(Base64.encodeBytes(countersigned), null).getSigners().get(0);
        SignatureVerificationResult counterResult = (SignatureVerificationResult) status.getCounterSignatures().get(0);
        assertEquals(SignatureVerificationResult.VALID, counterResult.getStatus());
        // Path "0.0" picks the first countersigner of signer 0, so the result lists only that one.
        SignatureVerificationResult onPath = api.verifySignature(new ByteArrayInputStream(countersigned), null, null, "0.0");
        assertEquals(1, onPath.getSigners().size());
        assertEquals(SignatureVerificationResult.VALID, onPath.getStatus());
        // The key length in bits equals the RSA signature length in bytes times 8, for example 256
        // bytes for 2048 bits.
        assertEquals(counterSigner.getSignature().length * 8, ((SignerStatus) onPath.getSigners().get(0)).getKeyLength());

        CmsSigner lost = signer(api, pki.signer);
        lost.setSerialSignature(true);
        // Signer 0 has a single countersigner, so index 4 on the path does not exist.
        lost.setSerialSignerPath("0.4");
        lost.setEncapsulatedContentAlt(countersigned);
        // The error already surfaces when the data to sign is requested.
        assertEquals("cms-05", assertThrows(SignArtApiException.class, () -> lost.getDataToSign()).getErrorCode());
        lost.setParallelSignature(true);
        // Setting parallel as well as serial on the same signer changes the error to cms-04.
        assertEquals("cms-04", assertThrows(SignArtApiException.class, () -> lost.getDataToSign()).getErrorCode());
    }

    @Test
    void signatureTimestampCoversTheSignatureValue() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        Pki.Entry entry = StubServerSupport.server().pki().signer;
        CmsSigner signer = textSigner(api, entry, false);
        signer.setTimeStampSignature(true);
        byte[] cms = sign(signer, entry.key);

        SignerInformation info = verifiedByBouncyCastle(cms, null).getSignerInfos().getSigners().iterator().next();
        // The signature timestamp's imprint is the SHA-256 of the signature value, so it covers
        // the signature rather than the content.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(info.getSignature()),
                timestampImprint(info.getUnsignedAttributes(), PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
        SignerStatus status = (SignerStatus) api.verifySignature(Base64.encodeBytes(cms), null).getSigners().get(0);
        assertEquals("CADES_T", status.getSignatureFormat());
        // A signature timestamp gives CADES_T and a timestamp date.
        assertNotNull(status.getTimeStampDate());
        assertEquals(SignatureVerificationResult.VALID, ((SignatureVerificationResult) status.getTimeStamps().get(0)).getStatus());
    }

    @Test
    void extendedFormatIsReachedWhenSigningDetached(@TempDir File folder) throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        Pki.Entry entry = StubServerSupport.server().pki().signer;
        File content = new File(folder, "metin.txt");
        Files.write(content.toPath(), TEXT);
        CmsSigner signer = signer(api, entry);
        // The content comes from a File, and the detached flag keeps it out of the CMS.
        signer.setEncapsulatedContent(content);
        signer.setDetachedSignature(true);
        signer.setContentTimestamp(true);
        signer.setExtendedSignatureFormat(SignArtClientAPI.CADES_A);
        byte[] cms = sign(signer, entry.key);

        // The content is not in the CMS, so BouncyCastle needs the text to verify. The content
        // timestamp covers the text's digest.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(TEXT), timestampImprint(verifiedByBouncyCastle(cms, TEXT)
                .getSignerInfos().getSigners().iterator().next().getSignedAttributes(), PKCSObjectIdentifiers.id_aa_ets_contentTimestamp));

        SignerStatus status = (SignerStatus) api.verifySignature(new ByteArrayInputStream(cms), null, null, null,
                new ByteArrayInputStream(TEXT)).getSigners().get(0);
        assertEquals("CADES_A", status.getSignatureFormat());
        // CADES_A adds an archive timestamp, and that timestamp verifies.
        assertEquals(SignatureVerificationResult.VALID, ((SignatureVerificationResult) status.getArchiveTimeStamps().get(0)).getStatus());
        assertNotNull(status.getArchiveTimeStampDate());
    }

    @Test
    void signedAttributesAreReadBack() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        Pki.Entry entry = StubServerSupport.server().pki().signer;
        CmsSigner signer = textSigner(api, entry, false);
        signer.setCommitmentType(CmsSigner.COMMITMENT_TYPE_PROOF_OF_APPROVAL);
        signer.setSignerLocation(new SignerLocation("TR", "Ankara", "Atatürk Bulvarı 1"));
        signer.setContentIndentifier("doc-42");
        signer.setContentHintDescription("Sözleşme");
        // A content reference to another signature. Its last value is read back below as the other
        // signature value.
        signer.setContentReference(new ContentReference("1.2.840.113549.1.7.1", "doc-41", "imza-41"));
        signer.setContentTimestamp(true);
        signer.setClaimedRole("Müdür");
        // The policy hash is the Base64 SHA-256 of a fixed string. Adding a policy makes the
        // format CADES_EPES.
        String policyHash = Base64.encodeBytes(MessageDigest.getInstance("SHA-256").digest("policy".getBytes()));
        signer.setSignaturePolicy(new SignaturePolicyIdentifier("2.16.792.1.61.0.1.5070.3.1.1", SignArtClientAPI.DIGEST_SHA2,
                policyHash, "http://policy.example/p.pdf"));
        byte[] cms = sign(signer, entry.key);
        verifiedByBouncyCastle(cms, null);

        SignedAttributes attributes = api.getSignedAttributes(new ByteArrayInputStream(cms), "0");
        assertEquals(CmsSigner.COMMITMENT_TYPE_PROOF_OF_APPROVAL, attributes.getCommitmentType());
        assertEquals("Ankara", attributes.getSignerLocation().getLocalityName());
        assertEquals("Atatürk Bulvarı 1", attributes.getSignerLocation().getPostalAddress());
        assertEquals("doc-42", attributes.getContentIdentifier());
        assertEquals("Sözleşme", attributes.getContentHintDescription());
        assertEquals("imza-41", attributes.getContentReference().getOtherSignatureValue());
        assertEquals("Müdür", attributes.getClaimedRole());
        assertEquals(policyHash, attributes.getSignaturePolicyIdentifier().getHashValue());
        assertEquals("http://policy.example/p.pdf", attributes.getSignaturePolicyIdentifier().getSpuri());
        SignerStatus status = (SignerStatus) api.verifySignature(Base64.encodeBytes(cms), null).getSigners().get(0);
        assertEquals("CADES_EPES", status.getSignatureFormat());
        assertEquals("2.16.792.1.61.0.1.5070.3.1.1", status.getSignaturePolicyOID());
        // There is only signer 0, so index "3" is refused with sa-02.
        assertEquals("sa-02", assertThrows(SignArtApiException.class,
                () -> api.getSignedAttributes(new ByteArrayInputStream(cms), "3")).getErrorCode());
    }

    @Test
    void mobileSignatureEndToEnd() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        String phone = StubServerSupport.server().pki().phones.keySet().iterator().next();
        // The certificate is queried by phone number and operator, and the reply lists which
        // digest algorithms the phone supports.
        QueryCertificateResponse query = api.queryMobileSignCertificate(phone, "Turkcell");
        assertTrue(query.isAlgorithmSupported(DigestAlgorithm.SHA256));
        // The by-reference query returns the same certificate.
        assertEquals(query.getMobileSignCertificate().getCertificate(), api.queryMobileSignCertificateRef(phone, "Turkcell").getCertificate());

        // The certificate goes by reference: the server holds the phone's certificate.
        CmsSigner signer = new CmsSigner(api);
        // A "ref::" value with the phone number replaces the Base64 certificate, and the server
        // looks up the phone's certificate.
        signer.setSignatureParams("ref::" + phone, new Date(), SignArtClientAPI.DIGEST_SHA2, SignArtClientAPI.ENCRYPTION_RSA);
        signer.setEncapsulatedContentAlt(TEXT);
        // The data to sign goes straight into the mobile request, and the signature that comes
        // back is passed to sign.
        MobileSignResponse signed = api.mobileSign(new MobileSignRequest(phone, "Turkcell", "Sözleşmeyi imzala",
                signer.getDataToSign(), 60, DigestAlgorithm.SHA256));
        assertTrue(signed.isResult());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(SignatureVerificationResult.VALID, signer.sign(signed.getSignature(), out).getStatus());
        CMSSignedData signedData = verifiedByBouncyCastle(out.toByteArray(), null);
        X509CertificateHolder certificate = (X509CertificateHolder) signedData.getCertificates()
                .getMatches(signedData.getSignerInfos().getSigners().iterator().next().getSID()).iterator().next();
        // The certificate embedded in the CMS is the phone's registered one, so the reference was
        // resolved.
        assertEquals(query.getMobileSignCertificate().getCertificate(), Base64.encodeBytes(certificate.getEncoded()));

        // An unknown phone gives a false result for both signing and querying. This request uses
        // the constructor without a digest algorithm.
        assertFalse(api.mobileSign(new MobileSignRequest("5000000000", "Turkcell", "x", signer.getDataToSign(), 60)).isResult());
        assertFalse(api.queryMobileSignCertificate("5000000000", "Turkcell").isResult());
    }

    @Test
    void verificationFindsTamperingRevocationAndNonSignatures() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        Pki pki = StubServerSupport.server().pki();
        byte[] cms = signText(api, pki.signer);
        // The attached text appears byte for byte inside the CMS. Flipping the lowest bit of its
        // first byte changes the content but not the signed digest.
        int at = indexOf(cms, TEXT);
        byte[] tampered = cms.clone();
        tampered[at] ^= 1;
        SignatureVerificationResult result = api.verifySignature(Base64.encodeBytes(tampered), null);
        assertEquals(SignatureVerificationResult.INVALID, result.getStatus());
        // An invalid result carries at least one error message.
        assertFalse(result.getAllErrors("en").isEmpty());

        CmsSigner revoked = textSigner(api, pki.revoked, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A revoked certificate still yields a CMS, and sign reports it as INVALID instead of
        // throwing.
        assertEquals(SignatureVerificationResult.INVALID,
                revoked.sign(signData(revoked.getDataToSign(), pki.revoked.key, "SHA256withRSA"), out).getStatus());

        CmsSigner onPlainText = signer(api, pki.signer);
        onPlainText.setParallelSignature(true);
        onPlainText.setEncapsulatedContentAlt(TEXT);
        // A parallel signature needs an existing CMS. Plain text is refused with cms-03 already at
        // getDataToSign.
        assertEquals("cms-03", assertThrows(SignArtApiException.class, () -> onPlainText.getDataToSign()).getErrorCode());

        CmsSigner wrongKey = textSigner(api, pki.signer, false);
        // The data was prepared for one certificate but is signed with another entry's key, so
        // sign throws cms-11.
        String signature = signData(wrongKey.getDataToSign(), pki.revoked.key, "SHA256withRSA");
        assertEquals("cms-11", assertThrows(SignArtApiException.class,
                () -> wrongKey.sign(signature, new ByteArrayOutputStream())).getErrorCode());
    }

    /**
     * Searches by copying each window of the part's length. It returns the first index or -1, and
     * 0 for an empty part.
     */
    static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i <= data.length - part.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void detachedSignatureIsAttachedToItsContent() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        Pki.Entry entry = StubServerSupport.server().pki().signer;
        byte[] detached = sign(textSigner(api, entry, true), entry.key);

        // attachSignature puts the content into a detached CMS. The result still verifies with
        // BouncyCastle, without external content.
        String attached = api.attachSignature(detached, TEXT).getCmsSignedData();
        assertArrayEquals(TEXT, (byte[]) verifiedByBouncyCastle(Base64.decode(attached), null).getSignedContent().getContent());
        // Content that does not match the signed digest gives a false result.
        assertFalse(api.attachSignature(detached, "başka".getBytes(StandardCharsets.UTF_8)).isResult());
    }

    @Test
    void transformReachesEachCadesFormat() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        byte[] cms = signText(api, StubServerSupport.server().pki().signer);
        int[] formats = {SignArtClientAPI.CADES_X_LONG, SignArtClientAPI.CADES_X_LONG_T1, SignArtClientAPI.CADES_X_LONG_T2,
                SignArtClientAPI.CADES_A_NOESC, SignArtClientAPI.CADES_A};
        // CADES_A_NOESC is reported with the same format name as CADES_A.
        String[] names = {"CADES_X_LONG", "CADES_X_LONG_T1", "CADES_X_LONG_T2", "CADES_A", "CADES_A"};
        for (int i = 0; i < formats.length; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Signer "0" is transformed, and the new CMS is written to the stream while the
            // verification is returned.
            SignatureVerificationResult result = api.transformSignature(cms, formats[i], out, "0");
            SignerStatus status = (SignerStatus) result.getSigners().get(0);
            assertEquals(names[i], status.getSignatureFormat());
            assertEquals(SignatureVerificationResult.VALID, result.getStatus(), result.debug());
            SignerInformation info = verifiedByBouncyCastle(out.toByteArray(), null).getSignerInfos().getSigners().iterator().next();
            // Every format reached here carries revocation values in the unsigned attributes.
            assertNotNull(info.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_ets_revocationValues));
            for (Object timestamp : status.getValidationDataTimeStamps()) {
                assertEquals(SignatureVerificationResult.VALID, ((SignatureVerificationResult) timestamp).getStatus());
            }
            for (Object timestamp : status.getArchiveTimeStamps()) {
                assertEquals(SignatureVerificationResult.VALID, ((SignatureVerificationResult) timestamp).getStatus());
            }
        }
        // Input that is not a CMS is refused by throwing.
        assertThrows(SignArtApiException.class, () -> api.transformSignature("not cms".getBytes(), SignArtClientAPI.CADES_X_LONG,
                new ByteArrayOutputStream(), "0"));
    }

    @Test
    void policyUserNoticeSurvivesTheXmlRoundTrip() {
        SignerStatus status = new SignerStatus();
        status.setStatus(SignerStatus.INVALID);
        SignaturePolicyIdentifier policy = new SignaturePolicyIdentifier("2.16.792.1.61.0.1.5070.3.1.1", SignArtClientAPI.DIGEST_SHA2,
                "aGFzaA==", "http://policy.example/p.pdf");
        policy.setSpUserNotice("Bu imza ilkesine göre imzalanmıştır");
        status.setSignaturePolicyIdentifier(policy);

        // The status is encoded to XML and parsed back through the constructor, with no server
        // involved. The non-ASCII user notice must come through unchanged.
        SignaturePolicyIdentifier read = new SignerStatus(status.toXMLEncoded()).getSignaturePolicyIdentifier();

        assertEquals("Bu imza ilkesine göre imzalanmıştır", read.getSpUserNotice());
        assertEquals("http://policy.example/p.pdf", read.getSpuri());
    }
}
