/*
 * Part of the stand-in for the SignArt server (stubs/server): verification of CMS signatures into
 * the library's own result classes. Every signer: its signature value, its message digest against
 * the content or a known hash, its certificate through the PKI's path and revocation checks, its
 * timestamps (checked against what they cover) and its counter-signatures.
 */
package stub.signart;

import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.SPUserNotice;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;

import tr.melvilia.msign.client.api.domain.verification.SignatureVerificationResult;
import tr.melvilia.msign.client.api.domain.verification.SignerStatus;
import tr.melvilia.msign.client.api.domain.verification.VerificationError;

final class CmsVerifier {
    private final PkiService pkiService;

    CmsVerifier(PkiService pkiService) {
        this.pkiService = pkiService;
    }

    /**
     * Verifies every signer, or only the one at the signature path. Signers of a detached
     * signature are checked against the content when given, else against the content hash.
     */
    SignatureVerificationResult verify(byte[] cms, byte[] content, byte[] contentHash, int[] path) throws Exception {
        SignatureVerificationResult result = new SignatureVerificationResult();
        SignedData signedData;
        try {
            signedData = Cades.parse(cms);
        }
        catch (Exception notCms) {
            result.getErrors().add(new VerificationError("vs-16", "The data is not a CMS signature"));
            return result;
        }
        if (Cades.content(signedData) != null) {
            content = Cades.content(signedData);
            result.setContent(content);
        }
        if (path != null) {
            SignerInfo signer = Cades.signerAt(signedData, path);
            if (signer == null) {
                result.getErrors().add(new VerificationError("vs-17", "No signer at the signature path"));
                return result;
            }
            // A counter-signer covers its parent's signature value.
            byte[] covered = path.length == 1 ? content
                    : Cades.signerAt(signedData, Arrays.copyOf(path, path.length - 1)).getEncryptedDigest().getOctets();
            result.getSigners().add(signer(signedData, signer, covered, path.length == 1 ? contentHash : null, content));
            return result;
        }
        for (SignerInfo signer : Cades.signers(signedData)) {
            result.getSigners().add(signer(signedData, signer, content, contentHash, content));
        }
        return result;
    }

    static String digestName(String oid) {
        switch (oid) {
            case "1.3.14.3.2.26": return "SHA-1";
            case "2.16.840.1.101.3.4.2.1": return "SHA-256";
            case "2.16.840.1.101.3.4.2.2": return "SHA-384";
            case "2.16.840.1.101.3.4.2.3": return "SHA-512";
            default: throw new IllegalArgumentException("Unknown digest algorithm " + oid);
        }
    }

    /** The JCA name of RSA with that digest, such as SHA256withRSA. */
    static String signatureName(String digestOid) {
        return digestName(digestOid).replace("-", "") + "withRSA";
    }

    private SignerStatus signer(SignedData signedData, SignerInfo signer, byte[] covered, byte[] coveredHash, byte[] content) throws Exception {
        SignerStatus status = new SignerStatus();
        String digestOid = signer.getDigestAlgorithm().getAlgorithm().getId();
        byte[] signatureValue = signer.getEncryptedDigest().getOctets();
        status.setSignatureFormat(Cades.format(signer));
        status.setSignature(Base64.getEncoder().encodeToString(signatureValue));
        status.setDigestAlgorithm(digestOid);
        status.setSignatureAlgorithm(signer.getDigestEncryptionAlgorithm().getAlgorithm().getId());
        ASN1Encodable contentType = Cades.signedValue(signer, CMSAttributes.contentType);
        status.setContentType(contentType == null ? "" : contentType.toString());
        ASN1Encodable messageDigest = Cades.signedValue(signer, CMSAttributes.messageDigest);
        byte[] signedDigest = messageDigest == null ? null : ASN1OctetString.getInstance(messageDigest).getOctets();
        status.setMessageDigest(signedDigest == null ? "" : Base64.getEncoder().encodeToString(signedDigest));
        ASN1Encodable signingTime = Cades.signedValue(signer, CMSAttributes.signingTime);
        if (signingTime != null) {
            status.setSigningTime(Time.getInstance(signingTime).getDate());
        }
        readPolicy(signer, status);

        X509Certificate certificate = Cades.certificate(signedData, signer);
        if (certificate == null) {
            status.setStatus(SignerStatus.INVALID);
            status.getErrors().add(new VerificationError("vs-03", "The signer's certificate is not in the signature"));
            return status;
        }
        status.setSignerCertificate(certificate);

        boolean valid = true;
        boolean complete = true;
        Signature check = Signature.getInstance(signatureName(digestOid));
        check.initVerify(certificate.getPublicKey());
        check.update(signer.getAuthenticatedAttributes().getEncoded(ASN1Encoding.DER));
        if (!check.verify(signatureValue)) {
            valid = false;
            status.getErrors().add(new VerificationError("vs-01", "The signature value is not valid"));
        }
        byte[] expected = covered != null ? MessageDigest.getInstance(digestName(digestOid)).digest(covered) : coveredHash;
        if (expected == null) {
            complete = false;
            status.getErrors().add(new VerificationError("vs-05", "The signed content is not available, the message digest was not checked"));
        }
        else if (signedDigest == null || !MessageDigest.isEqual(expected, signedDigest)) {
            valid = false;
            status.getErrors().add(new VerificationError("vs-02", "The message digest does not match the signed content"));
        }

        Date certificateDate = new Date();
        for (ASN1Encodable token : Cades.unsignedValues(signer, Cades.SIGNATURE_TIMESTAMP)) {
            SignatureVerificationResult timestamp = timestamp(token, signatureValue);
            status.getTimeStamps().add(timestamp);
            Date genTime = ((SignerStatus) timestamp.getSigners().get(0)).getSigningTime();
            if (status.getTimeStampDate() == null || genTime.before(status.getTimeStampDate())) {
                status.setTimeStampDate(genTime);
                certificateDate = genTime;
            }
        }
        for (ASN1ObjectIdentifier type : new ASN1ObjectIdentifier[] {Cades.ESC_TIMESTAMP, Cades.CERT_CRL_TIMESTAMP}) {
            byte[] data = type.equals(Cades.ESC_TIMESTAMP) ? Cades.escData(signer) : Cades.referencesData(signer);
            for (ASN1Encodable token : Cades.unsignedValues(signer, type)) {
                SignatureVerificationResult timestamp = timestamp(token, data);
                status.getValidationDataTimeStamps().add(timestamp);
                status.setValidationDataTimeStampDate(((SignerStatus) timestamp.getSigners().get(0)).getSigningTime());
            }
        }
        for (ASN1Encodable token : Cades.unsignedValues(signer, Cades.ARCHIVE_TIMESTAMP)) {
            SignatureVerificationResult timestamp = content == null
                    ? timestamp(token, null) : timestamp(token, Cades.archiveData(signedData, signer, content));
            status.getArchiveTimeStamps().add(timestamp);
            status.setArchiveTimeStampDate(((SignerStatus) timestamp.getSigners().get(0)).getSigningTime());
        }
        for (ASN1Encodable counter : Cades.unsignedValues(signer, CMSAttributes.counterSignature)) {
            SignatureVerificationResult counterResult = new SignatureVerificationResult();
            counterResult.getSigners().add(signer(signedData, SignerInfo.getInstance(counter), signatureValue, null, content));
            status.getCounterSignatures().add(counterResult);
        }

        status.setSignerCertificateVerificationResult(pkiService.verifyCertificate(certificate, certificateDate, true));
        status.setStatus(!valid ? SignerStatus.INVALID : complete ? SignerStatus.VALID : SignerStatus.UNKNOWN);
        return status;
    }

    private static void readPolicy(SignerInfo signer, SignerStatus status) {
        ASN1Encodable policy = Cades.signedValue(signer, PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
        if (policy == null) {
            status.setSignaturePolicyOID("");
            return;
        }
        SignaturePolicyId id = SignaturePolicyIdentifier.getInstance(policy).getSignaturePolicyId();
        ASN1Encodable uriQualifier = Cades.policyQualifier(id, PKCSObjectIdentifiers.id_spq_ets_uri);
        String uri = uriQualifier == null ? "" : uriQualifier.toString();
        ASN1Encodable noticeQualifier = Cades.policyQualifier(id, PKCSObjectIdentifiers.id_spq_ets_unotice);
        SPUserNotice userNotice = noticeQualifier == null ? null : SPUserNotice.getInstance(noticeQualifier);
        String notice = userNotice == null || userNotice.getExplicitText() == null ? "" : userNotice.getExplicitText().getString();
        String oid = id.getSigPolicyId().getId();
        status.setSignaturePolicyOID(oid);
        tr.melvilia.msign.client.api.domain.SignaturePolicyIdentifier identifier = new tr.melvilia.msign.client.api.domain.SignaturePolicyIdentifier(
                oid, id.getSigPolicyHash().getHashAlgorithm().getAlgorithm().getId(),
                Base64.getEncoder().encodeToString(id.getSigPolicyHash().getHashValue().getOctets()), uri);
        identifier.setSpUserNotice(notice);
        status.setSignaturePolicyIdentifier(identifier);
    }

    /**
     * A timestamp token as a verification result of its own: the TSA's signature, its certificate
     * at the token's time, and the imprint against the data it should cover (when known).
     */
    SignatureVerificationResult timestamp(ASN1Encodable token, byte[] covered) throws Exception {
        SignatureVerificationResult result = new SignatureVerificationResult();
        result.setType("TS");
        SignerStatus status = new SignerStatus();
        result.getSigners().add(status);
        TimeStampToken timestamp = new TimeStampToken(new CMSSignedData(token.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
        status.setContentType(PKCSObjectIdentifiers.id_ct_TSTInfo.getId());
        status.setSignatureFormat("RFC3161");
        status.setSigningTime(timestamp.getTimeStampInfo().getGenTime());
        status.setDigestAlgorithm(timestamp.getTimeStampInfo().getMessageImprintAlgOID().getId());
        status.setMessageDigest(Base64.getEncoder().encodeToString(timestamp.getTimeStampInfo().getMessageImprintDigest()));
        status.setSignature(Base64.getEncoder().encodeToString(timestamp.toCMSSignedData().getSignerInfos().getSigners().iterator().next().getSignature()));
        status.setSignaturePolicyOID("");
        X509Certificate tsa = PkiService.tsaCertificate(timestamp);
        if (tsa == null) {
            status.setStatus(SignerStatus.INVALID);
            status.getErrors().add(new VerificationError("vs-03", "The timestamp carries no TSA certificate"));
            return result;
        }
        status.setSignerCertificate(tsa);
        boolean valid = true;
        try {
            timestamp.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa));
        }
        catch (Exception e) {
            valid = false;
            status.getErrors().add(new VerificationError("vs-01", "The timestamp's signature is not valid"));
        }
        if (covered != null && !MessageDigest.isEqual(timestamp.getTimeStampInfo().getMessageImprintDigest(),
                MessageDigest.getInstance(timestamp.getTimeStampInfo().getMessageImprintAlgOID().getId()).digest(covered))) {
            valid = false;
            status.getErrors().add(new VerificationError("vs-06", "The timestamp does not cover the signed data"));
        }
        status.setSignerCertificateVerificationResult(pkiService.verifyCertificate(tsa, timestamp.getTimeStampInfo().getGenTime(), false));
        status.setStatus(valid ? SignerStatus.VALID : SignerStatus.INVALID);
        return result;
    }

    /** A signature path such as "0" or "0.1"; blank gives null (every signer). */
    static int[] path(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        List<String> parts = List.of(text.trim().split("\\."));
        int[] path = new int[parts.size()];
        for (int i = 0; i < path.length; i++) {
            path[i] = Integer.parseInt(parts.get(i).trim());
        }
        return path;
    }
}
