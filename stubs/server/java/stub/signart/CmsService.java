/*
 * Part of the stand-in for the SignArt server (stubs/server): two-step CMS (CAdES) signing,
 * verification, attaching, signed attribute read-back and format transformation, with
 * BouncyCastle. What requestFingerPrint builds is kept in the session for requestSignature.
 */
package stub.signart;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.OtherRevocationInfoFormat;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.CommitmentTypeIndication;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SigPolicyQualifierInfo;
import org.bouncycastle.asn1.esf.SigPolicyQualifiers;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.esf.SignerAttribute;
import org.bouncycastle.asn1.esf.SignerLocation;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.ess.ContentIdentifier;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.DirectoryString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

import tr.melvilia.msign.client.api.domain.verification.SignatureVerificationResult;

final class CmsService {
    static final ASN1ObjectIdentifier ROLE = new ASN1ObjectIdentifier("2.5.4.72");

    /** What requestFingerPrint built for a session. */
    private static final class Pending {
        byte[] attributes;
        X509Certificate certificate;
        String digestOid;
    }

    private final StubServer server;
    private final Pki pki;
    private final PkiService pkiService;
    private final CmsVerifier verifier;
    private final Cades cades;
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    CmsService(StubServer server, Pki pki, PkiService pkiService, CmsVerifier verifier) {
        this.server = server;
        this.pki = pki;
        this.pkiService = pkiService;
        this.verifier = verifier;
        this.cades = new Cades(pki, pkiService);
        server.endpoint("/api/requestFingerPrint.htm", this::requestFingerPrint);
        server.endpoint("/api/requestSignature.htm", this::requestSignature);
        server.endpoint("/api/verifySignature2.htm", this::verifySignature);
        server.endpoint("/api/attachSignature.htm", this::attachSignature);
        server.endpoint("/api/requestSignedAttributes.htm", this::requestSignedAttributes);
        server.endpoint("/api/transformSignature.htm", this::transformSignature);
    }

    /** A Base64 certificate, or "ref::" and the name of one the server holds. */
    private X509Certificate certificate(String value) throws Exception {
        if (value.startsWith("ref::")) {
            String reference = value.substring("ref::".length());
            byte[] registered = server.accounts.mobileCertificates.get(reference);
            if (registered != null) {
                return AccountService.certificate(registered);
            }
            Pki.Entry entry = pki.phones.containsKey(reference) ? pki.phones.get(reference)
                    : reference.equals("signer") ? pki.signer : reference.equals("revoked") ? pki.revoked : null;
            return entry == null ? null : entry.certificate;
        }
        return AccountService.certificate(Base64.getMimeDecoder().decode(value));
    }

    private static String text(StubRequest request, String name) {
        return request.param(name).trim();
    }

    private Reply requestFingerPrint(StubRequest request) throws Exception {
        X509Certificate certificate = certificate(request.param("signingCertificate"));
        if (certificate == null) {
            return Reply.fail("fp-01", "Unknown certificate reference");
        }
        long options = request.longParam("options");
        String digestOid = text(request, "digestAlgorithm");
        CmsVerifier.digestName(digestOid);
        long signingTime = request.longParam("signingTime");

        ASN1EncodableVector attributes = new ASN1EncodableVector();
        if ((options & 2) == 0) {
            attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
        }
        attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime == 0 ? new Date() : new Date(signingTime)))));
        attributes.add(new Attribute(CMSAttributes.messageDigest,
                new DERSet(new DEROctetString(Base64.getMimeDecoder().decode(request.param("messageDigest"))))));
        ESSCertIDv2 certId = new ESSCertIDv2(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), Cades.sha256(certificate.getEncoded()),
                new IssuerSerial(new GeneralNames(new GeneralName(X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()))),
                        certificate.getSerialNumber()));
        attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(new ESSCertIDv2[] {certId}))));
        if (!text(request, "commitmentType").isEmpty()) {
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_commitmentType,
                    new DERSet(new CommitmentTypeIndication(new ASN1ObjectIdentifier(text(request, "commitmentType"))))));
        }
        if (!(request.param("countryName") + request.param("localityName") + request.param("postalAddress")).trim().isEmpty()) {
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_signerLocation, new DERSet(new SignerLocation(
                    utf8String(request.param("countryName")), utf8String(request.param("localityName")),
                    request.param("postalAddress").isEmpty() ? null : new DERSequence(new DirectoryString(request.param("postalAddress")))))));
        }
        if (!request.param("contentIdentifier").isEmpty()) {
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_contentIdentifier,
                    new DERSet(new ContentIdentifier(utf8(request.param("contentIdentifier"))))));
        }
        if (!request.param("contentHintDescription").isEmpty()) {
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_contentHint,
                    new DERSet(new ContentHints(CMSObjectIdentifiers.data, new DERUTF8String(request.param("contentHintDescription"))))));
        }
        if (!text(request, "otherContentType").isEmpty()) {
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_contentReference, new DERSet(new DERSequence(new ASN1Encodable[] {
                    new ASN1ObjectIdentifier(text(request, "otherContentType")),
                    new DEROctetString(utf8(request.param("otherContentIdentifier"))),
                    new DEROctetString(utf8(request.param("otherSignatureValue")))}))));
        }
        if (!text(request, "contentTimestamp").isEmpty()) {
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp, new DERSet(
                    ContentInfo.getInstance(ASN1Primitive.fromByteArray(Base64.getMimeDecoder().decode(request.param("contentTimestamp")))))));
        }
        if (!request.param("claimedRole").isEmpty()) {
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_signerAttr, new DERSet(new SignerAttribute(
                    new org.bouncycastle.asn1.x509.Attribute[] {new org.bouncycastle.asn1.x509.Attribute(ROLE,
                            new DERSet(new DERUTF8String(request.param("claimedRole"))))}))));
        }
        if (!text(request, "signaturePolicyOID").isEmpty()) {
            SigPolicyQualifiers qualifiers = text(request, "spuri").isEmpty() ? null : new SigPolicyQualifiers(new SigPolicyQualifierInfo[] {
                    new SigPolicyQualifierInfo(PKCSObjectIdentifiers.id_spq_ets_uri, new DERIA5String(text(request, "spuri")))});
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId, new DERSet(new SignaturePolicyIdentifier(new SignaturePolicyId(
                    new ASN1ObjectIdentifier(text(request, "signaturePolicyOID")),
                    new OtherHashAlgAndValue(new AlgorithmIdentifier(new ASN1ObjectIdentifier(text(request, "hashAlgorithmOID"))),
                            new DEROctetString(Base64.getMimeDecoder().decode(request.param("hashValue")))), qualifiers)))));
        }

        Pending built = new Pending();
        built.attributes = new DERSet(attributes).getEncoded(ASN1Encoding.DER);
        built.certificate = certificate;
        built.digestOid = digestOid;
        pending.put(request.sessionId, built);
        byte[] dataToSign = built.attributes;
        if ((options & 0x20) != 0) {
            dataToSign = new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOid), DERNull.INSTANCE),
                    MessageDigest.getInstance(CmsVerifier.digestName(digestOid)).digest(built.attributes)).getEncoded(ASN1Encoding.DER);
        }
        return Reply.ok().add("data-to-sign", Base64.getEncoder().encodeToString(dataToSign));
    }

    private static DERUTF8String utf8String(String value) {
        return value.isEmpty() ? null : new DERUTF8String(value);
    }

    private static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private Reply requestSignature(StubRequest request) throws Exception {
        Pending built = pending.get(request.sessionId);
        if (built == null) {
            return Reply.fail("cms-10", "No data to sign was prepared in this session, call requestFingerPrint first");
        }
        byte[] signature = Base64.getMimeDecoder().decode(request.param("signature"));
        Signature check = Signature.getInstance(CmsVerifier.signatureName(built.digestOid));
        check.initVerify(built.certificate.getPublicKey());
        check.update(built.attributes);
        if (!check.verify(signature)) {
            return Reply.fail("cms-11", "The signature does not match the signed attributes and the certificate");
        }
        long options = request.longParam("options");
        boolean parallel = (options & 1) != 0;
        boolean serial = (options & 2) != 0;
        boolean pdf = (options & 0x10) != 0;
        boolean detached = pdf || Boolean.parseBoolean(request.param("detachedSignature"));
        byte[] encapsulated = request.files.get("encapsulatedContent");
        byte[] external = request.files.get("externalContent");
        SignerInfo signer = signerInfo(built, signature);
        byte[] messageDigest = ASN1OctetString.getInstance(Cades.signedValue(signer, CMSAttributes.messageDigest)).getOctets();
        if ((options & 4) != 0) {
            signer = cades.addSignatureTimestamp(signer);
        }
        List<ASN1Encodable> certificates = List.of(Certificate.getInstance(built.certificate.getEncoded()),
                Certificate.getInstance(pki.ca.certificate.getEncoded()));
        List<ASN1Encodable> crls = new ArrayList<>();
        if ((options & 8) != 0) {
            crls.add(CertificateList.getInstance(pkiService.crl().getEncoded()));
        }
        if (!text(request, "ocspResponse").isEmpty()) {
            // RevocationInfoChoice: other formats go as [1] IMPLICIT.
            crls.add(new DERTaggedObject(false, 1, new OtherRevocationInfoFormat(Cades.OCSP_RESPONSE_INFO,
                    ASN1Primitive.fromByteArray(Base64.getMimeDecoder().decode(request.param("ocspResponse"))))));
        }

        SignedData signedData;
        int index = 0;
        if (parallel || serial) {
            byte[] existing = encapsulated != null ? encapsulated : external;
            SignedData old;
            try {
                old = Cades.parse(existing);
            }
            catch (Exception e) {
                return Reply.fail("cms-12", "The request carries no CMS signature to add to");
            }
            if (parallel) {
                signedData = Cades.addSigner(old, signer, certificates, crls);
                // The set sorts its signers by encoding: find the new one by its signature value.
                List<SignerInfo> signers = Cades.signers(signedData);
                while (!signers.get(index).getEncryptedDigest().equals(signer.getEncryptedDigest())) {
                    index++;
                }
            }
            else {
                int[] path = CmsVerifier.path(request.param("serialSignerPath"));
                signedData = Cades.addCounterSignature(old, path == null ? new int[] {0} : path, signer);
                if (signedData == null) {
                    return Reply.fail("cms-05", "The serial signer path does not point to a signer");
                }
                signedData = Cades.addCertificates(signedData, certificates, crls);
                index = path == null ? 0 : path[0];
            }
        }
        else {
            byte[] content = detached ? null : encapsulated;
            if (!detached && content == null) {
                return Reply.fail("cms-13", "No content to encapsulate");
            }
            if (content != null && !MessageDigest.isEqual(messageDigest,
                    MessageDigest.getInstance(CmsVerifier.digestName(built.digestOid)).digest(content))) {
                return Reply.fail("cms-14", "The message digest does not match the content");
            }
            signedData = Cades.build(new DERSet(signer.getDigestAlgorithm()), content,
                    new DERSet(certificates.toArray(new ASN1Encodable[0])),
                    crls.isEmpty() ? null : new DERSet(crls.toArray(new ASN1Encodable[0])), new DERSet(signer));
        }
        pending.remove(request.sessionId);
        long format = options & ~0x1FL;
        // The content of a detached signature, when sent along (for the archive timestamp); with
        // parallel or serial signing the request carries the earlier signature instead.
        byte[] detachedContent = parallel || serial ? null : external != null ? external : detached ? encapsulated : null;
        if ((format & Cades.X_LONG) != 0) {
            signedData = cades.transform(signedData, index, (int) format, detachedContent);
        }
        byte[] cms = Cades.encode(signedData);
        SignatureVerificationResult verification = verifier.verify(cms, detachedContent, serial ? null : messageDigest, null);
        return Reply.ok().add("cms-signed-data", Base64.getEncoder().encodeToString(cms)).xml(verification.toXMLEncoded());
    }

    private static SignerInfo signerInfo(Pending built, byte[] signature) throws Exception {
        return new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(
                X500Name.getInstance(built.certificate.getIssuerX500Principal().getEncoded()), built.certificate.getSerialNumber())),
                new AlgorithmIdentifier(new ASN1ObjectIdentifier(built.digestOid)), ASN1Set.getInstance(built.attributes),
                new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), new DEROctetString(signature), null);
    }

    private Reply verifySignature(StubRequest request) throws Exception {
        byte[] signature = request.files.get("signature");
        byte[] hash = text(request, "contentHash").isEmpty() ? null : Base64.getMimeDecoder().decode(text(request, "contentHash"));
        SignatureVerificationResult result = verifier.verify(signature == null ? new byte[0] : signature,
                request.files.get("content"), hash, CmsVerifier.path(request.param("signaturePath")));
        return Reply.ok().xml(result.toXMLEncoded());
    }

    private Reply attachSignature(StubRequest request) throws Exception {
        byte[] content = request.files.get("content");
        SignedData signedData;
        try {
            signedData = Cades.parse(Base64.getMimeDecoder().decode(request.param("signature")));
        }
        catch (Exception e) {
            return Reply.fail("at-01", "The signature is not a CMS signature");
        }
        for (SignerInfo signer : Cades.signers(signedData)) {
            byte[] signed = ASN1OctetString.getInstance(Cades.signedValue(signer, CMSAttributes.messageDigest)).getOctets();
            byte[] actual = MessageDigest.getInstance(CmsVerifier.digestName(signer.getDigestAlgorithm().getAlgorithm().getId())).digest(content);
            if (!MessageDigest.isEqual(signed, actual)) {
                return Reply.fail("at-02", "The content is not the one that was signed");
            }
        }
        return Reply.ok().add("cms-signed-data", Base64.getEncoder().encodeToString(Cades.encode(Cades.withContent(signedData, content))));
    }

    private Reply requestSignedAttributes(StubRequest request) throws Exception {
        SignerInfo signer;
        try {
            int[] path = CmsVerifier.path(request.param("signerInfoPath"));
            signer = Cades.signerAt(Cades.parse(request.files.get("signature")), path == null ? new int[] {0} : path);
        }
        catch (Exception e) {
            return Reply.fail("sa-01", "The signature is not a CMS signature");
        }
        if (signer == null) {
            return Reply.fail("sa-02", "No signer at the signer path");
        }
        Reply reply = Reply.ok();
        ASN1Encodable time = Cades.signedValue(signer, CMSAttributes.signingTime);
        reply.add("signing-time", time == null ? "" : String.valueOf(Time.getInstance(time).getDate().getTime()));
        ASN1Encodable commitment = Cades.signedValue(signer, PKCSObjectIdentifiers.id_aa_ets_commitmentType);
        reply.add("commitment-type", commitment == null ? "" : CommitmentTypeIndication.getInstance(commitment).getCommitmentTypeId().getId());
        ASN1Encodable location = Cades.signedValue(signer, PKCSObjectIdentifiers.id_aa_ets_signerLocation);
        SignerLocation signerLocation = location == null ? null : SignerLocation.getInstance(location);
        reply.add("country-name", signerLocation == null || signerLocation.getCountry() == null ? "" : signerLocation.getCountry().getString());
        reply.add("locality-name", signerLocation == null || signerLocation.getLocality() == null ? "" : signerLocation.getLocality().getString());
        reply.add("postal-address", signerLocation == null || signerLocation.getPostal() == null || signerLocation.getPostal().length == 0 ? "" : signerLocation.getPostal()[0].getString());
        ASN1Encodable identifier = Cades.signedValue(signer, PKCSObjectIdentifiers.id_aa_contentIdentifier);
        reply.add("content-identifier", identifier == null ? "" : new String(ContentIdentifier.getInstance(identifier).getValue().getOctets(), StandardCharsets.UTF_8));
        ASN1Encodable hints = Cades.signedValue(signer, PKCSObjectIdentifiers.id_aa_contentHint);
        reply.add("content-hint-description", hints == null ? "" : ContentHints.getInstance(hints).getContentDescription().getString());
        ASN1Encodable reference = Cades.signedValue(signer, PKCSObjectIdentifiers.id_aa_contentReference);
        ASN1Sequence referenceParts = reference == null ? null : ASN1Sequence.getInstance(reference);
        reply.add("other-content-type", referenceParts == null ? "" : referenceParts.getObjectAt(0).toString());
        reply.add("other-content-identifier", referenceParts == null ? "" : octetsText(referenceParts.getObjectAt(1)));
        reply.add("other-signature-value", referenceParts == null ? "" : octetsText(referenceParts.getObjectAt(2)));
        ASN1Encodable role = Cades.signedValue(signer, PKCSObjectIdentifiers.id_aa_ets_signerAttr);
        String roleText = "";
        if (role != null) {
            for (Object value : SignerAttribute.getInstance(role).getValues()) {
                for (org.bouncycastle.asn1.x509.Attribute claimed : (org.bouncycastle.asn1.x509.Attribute[]) value) {
                    if (claimed.getAttrType().equals(ROLE)) {
                        roleText = ((ASN1String) claimed.getAttrValues().getObjectAt(0)).getString();
                    }
                }
            }
        }
        reply.add("claimed-role", roleText);
        ASN1Encodable policy = Cades.signedValue(signer, PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
        SignaturePolicyId policyId = policy == null ? null : SignaturePolicyIdentifier.getInstance(policy).getSignaturePolicyId();
        reply.add("signature-policy-oid", policyId == null ? "" : policyId.getSigPolicyId().getId());
        reply.add("hash-algorithm-oid", policyId == null ? "" : policyId.getSigPolicyHash().getHashAlgorithm().getAlgorithm().getId());
        reply.add("hash-value", policyId == null ? "" : Base64.getEncoder().encodeToString(policyId.getSigPolicyHash().getHashValue().getOctets()));
        ASN1Encodable spuri = policyId == null ? null : Cades.policyQualifier(policyId, PKCSObjectIdentifiers.id_spq_ets_uri);
        return reply.add("spuri", spuri == null ? "" : spuri.toString());
    }

    private static String octetsText(ASN1Encodable octets) {
        return new String(ASN1OctetString.getInstance(octets).getOctets(), StandardCharsets.UTF_8);
    }

    private Reply transformSignature(StubRequest request) throws Exception {
        int format = (int) request.longParam("options");
        if ((format & Cades.X_LONG) == 0) {
            return Reply.fail("tr-01", "Unsupported signature format " + format);
        }
        SignedData signedData;
        try {
            signedData = Cades.parse(request.files.get("signature"));
        }
        catch (Exception e) {
            return Reply.fail("tr-02", "The signature is not a CMS signature");
        }
        int[] path = CmsVerifier.path(request.param("signerInfoPath"));
        int index = path == null ? 0 : path[0];
        if (index >= Cades.signers(signedData).size()) {
            return Reply.fail("tr-03", "No signer at the signer path");
        }
        byte[] external = request.files.get("externalContent");
        if ((format & Cades.ARCHIVE) != 0 && Cades.content(signedData) == null && external == null) {
            return Reply.fail("tr-04", "The archive timestamp needs the signed content");
        }
        byte[] cms = Cades.encode(cades.transform(signedData, index, format, external));
        SignatureVerificationResult verification = verifier.verify(cms, external, null, null);
        return Reply.ok().add("cms-signed-data", Base64.getEncoder().encodeToString(cms)).xml(verification.toXMLEncoded());
    }
}
