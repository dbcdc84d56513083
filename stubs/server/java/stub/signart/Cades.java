/*
 * Part of the stand-in for the SignArt server (stubs/server): CMS SignedData assembly and the
 * CAdES unsigned attributes (signature timestamp, references, values, CAdES-X and archive
 * timestamps), written with BouncyCastle's ASN.1 classes.
 */
package stub.signart;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.esf.CompleteRevocationRefs;
import org.bouncycastle.asn1.esf.CrlIdentifier;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.OcspIdentifier;
import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.esf.SigPolicyQualifierInfo;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * Builds new CMS SignedData and SignerInfo objects from old ones with BouncyCastle instead of
 * changing them in place, so callers must keep each result and put a changed signer back with
 * withSigners. Counter-signatures are found by an index path that signerAt walks and counterSign
 * rebuilds from the top signer down. transform raises one signer step by step: a signature
 * timestamp, then references and values from the Pki's CA, OCSP response and CRL, then the ESC,
 * certificate-and-CRL and archive timestamps that its option bits ask for. Each step is skipped
 * when its attribute is already present, except the archive timestamp, and format reads the
 * reached level back from those attributes.
 */
final class Cades {
    static final ASN1ObjectIdentifier SIGNATURE_TIMESTAMP = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
    static final ASN1ObjectIdentifier CERTIFICATE_REFS = PKCSObjectIdentifiers.id_aa_ets_certificateRefs;
    static final ASN1ObjectIdentifier REVOCATION_REFS = PKCSObjectIdentifiers.id_aa_ets_revocationRefs;
    static final ASN1ObjectIdentifier CERTIFICATE_VALUES = PKCSObjectIdentifiers.id_aa_ets_certValues;
    static final ASN1ObjectIdentifier REVOCATION_VALUES = PKCSObjectIdentifiers.id_aa_ets_revocationValues;
    static final ASN1ObjectIdentifier ESC_TIMESTAMP = PKCSObjectIdentifiers.id_aa_ets_escTimeStamp;
    static final ASN1ObjectIdentifier CERT_CRL_TIMESTAMP = PKCSObjectIdentifiers.id_aa_ets_certCRLTimestamp;
    static final ASN1ObjectIdentifier ARCHIVE_TIMESTAMP = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.48");
    static final ASN1ObjectIdentifier OCSP_RESPONSE_INFO = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.16.2");

    /** The option bits of SignArtClientAPI's format constants. */
    static final int X_LONG = 1 << 7;
    static final int ESC = 1 << 8;
    static final int ARCHIVE = 1 << 9;
    static final int CERT_CRL = 1 << 10;

    private final Pki pki;
    private final PkiService pkiService;

    Cades(Pki pki, PkiService pkiService) {
        this.pki = pki;
        this.pkiService = pkiService;
    }

    /** Reads the first object only, so the zero padding after a CMS in a PDF's /Contents is left. */
    static SignedData parse(byte[] cms) throws Exception {
        ContentInfo info = ContentInfo.getInstance(new ASN1InputStream(cms).readObject());
        if (!CMSObjectIdentifiers.signedData.equals(info.getContentType())) {
            throw new IllegalArgumentException("Not a CMS SignedData");
        }
        return SignedData.getInstance(info.getContent());
    }

    static byte[] encode(SignedData signedData) throws Exception {
        return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER);
    }

    /** The encapsulated content's octets, or null for a detached signature. */
    static byte[] content(SignedData signedData) {
        ASN1Encodable content = signedData.getEncapContentInfo().getContent();
        return content == null ? null : ASN1OctetString.getInstance(content).getOctets();
    }

    static SignedData build(ASN1Set digestAlgorithms, byte[] content, ASN1Set certificates, ASN1Set crls, ASN1Set signers) {
        return new SignedData(digestAlgorithms, new ContentInfo(CMSObjectIdentifiers.data,
                content == null ? null : new DEROctetString(content)), certificates, crls, signers);
    }

    static SignedData withSigners(SignedData signedData, List<SignerInfo> signers) {
        return new SignedData(signedData.getDigestAlgorithms(), signedData.getEncapContentInfo(),
                signedData.getCertificates(), signedData.getCRLs(), new DERSet(signers.toArray(new ASN1Encodable[0])));
    }

    static SignedData withContent(SignedData signedData, byte[] content) {
        return build(signedData.getDigestAlgorithms(), content, signedData.getCertificates(), signedData.getCRLs(),
                signedData.getSignerInfos());
    }

    static List<SignerInfo> signers(SignedData signedData) {
        List<SignerInfo> signers = new ArrayList<>();
        for (Enumeration<?> e = signedData.getSignerInfos().getObjects(); e.hasMoreElements();) {
            signers.add(SignerInfo.getInstance(e.nextElement()));
        }
        return signers;
    }

    /** Adds a signer, with its digest algorithm, certificates and revocation data, to a SignedData. */
    static SignedData addSigner(SignedData signedData, SignerInfo signer, List<ASN1Encodable> certificates, List<ASN1Encodable> crls) {
        List<SignerInfo> signers = signers(signedData);
        signers.add(signer);
        return new SignedData(union(signedData.getDigestAlgorithms(), List.of(signer.getDigestAlgorithm())),
                signedData.getEncapContentInfo(), union(signedData.getCertificates(), certificates),
                crls.isEmpty() && signedData.getCRLs() == null ? null : union(signedData.getCRLs(), crls),
                new DERSet(signers.toArray(new ASN1Encodable[0])));
    }

    /** Adds certificates and revocation data that a new counter-signer brings. */
    static SignedData addCertificates(SignedData signedData, List<ASN1Encodable> certificates, List<ASN1Encodable> crls) {
        return new SignedData(signedData.getDigestAlgorithms(), signedData.getEncapContentInfo(),
                union(signedData.getCertificates(), certificates),
                crls.isEmpty() && signedData.getCRLs() == null ? null : union(signedData.getCRLs(), crls), signedData.getSignerInfos());
    }

    static ASN1Set union(ASN1Set set, List<? extends ASN1Encodable> more) {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        List<ASN1Primitive> seen = new ArrayList<>();
        if (set != null) {
            for (ASN1Encodable item : set.toArray()) {
                seen.add(item.toASN1Primitive());
                vector.add(item);
            }
        }
        for (ASN1Encodable item : more) {
            if (!seen.contains(item.toASN1Primitive())) {
                seen.add(item.toASN1Primitive());
                vector.add(item);
            }
        }
        return new DERSet(vector);
    }

    static List<ASN1Encodable> unsigned(SignerInfo signer) {
        List<ASN1Encodable> attributes = new ArrayList<>();
        if (signer.getUnauthenticatedAttributes() != null) {
            for (ASN1Encodable attribute : signer.getUnauthenticatedAttributes().toArray()) {
                attributes.add(attribute);
            }
        }
        return attributes;
    }

    static SignerInfo withUnsigned(SignerInfo signer, List<ASN1Encodable> attributes) {
        return new SignerInfo(signer.getSID(), signer.getDigestAlgorithm(), signer.getAuthenticatedAttributes(),
                signer.getDigestEncryptionAlgorithm(), signer.getEncryptedDigest(),
                attributes.isEmpty() ? null : new DERSet(attributes.toArray(new ASN1Encodable[0])));
    }

    static SignerInfo addUnsigned(SignerInfo signer, Attribute attribute) {
        List<ASN1Encodable> attributes = unsigned(signer);
        attributes.add(attribute);
        return withUnsigned(signer, attributes);
    }

    /** The values of the unsigned attributes with that type, in order. */
    static List<ASN1Encodable> unsignedValues(SignerInfo signer, ASN1ObjectIdentifier type) {
        List<ASN1Encodable> values = new ArrayList<>();
        for (ASN1Encodable item : unsigned(signer)) {
            Attribute attribute = Attribute.getInstance(item);
            if (attribute.getAttrType().equals(type)) {
                values.addAll(List.of(attribute.getAttrValues().toArray()));
            }
        }
        return values;
    }

    static AttributeTable signedAttributes(SignerInfo signer) {
        return signer.getAuthenticatedAttributes() == null ? new AttributeTable(new ASN1EncodableVector())
                : new AttributeTable(signer.getAuthenticatedAttributes());
    }

    static ASN1Encodable signedValue(SignerInfo signer, ASN1ObjectIdentifier type) {
        Attribute attribute = signedAttributes(signer).get(type);
        return attribute == null ? null : attribute.getAttrValues().getObjectAt(0);
    }

    /**
     * Walks a path of indexes: the first picks a signer of the SignedData, each next one a
     * counter-signature (in attribute order) of the signer before. Null when the path leads nowhere.
     */
    static SignerInfo signerAt(SignedData signedData, int[] path) {
        List<SignerInfo> signers = signers(signedData);
        if (path.length == 0 || path[0] < 0 || path[0] >= signers.size()) {
            return null;
        }
        SignerInfo signer = signers.get(path[0]);
        for (int i = 1; i < path.length; i++) {
            List<ASN1Encodable> counters = unsignedValues(signer, CMSAttributes.counterSignature);
            if (path[i] < 0 || path[i] >= counters.size()) {
                return null;
            }
            signer = SignerInfo.getInstance(counters.get(path[i]));
        }
        return signer;
    }

    /** Puts the counter-signature under the signer at the path; null when the path leads nowhere. */
    static SignedData addCounterSignature(SignedData signedData, int[] path, SignerInfo counter) {
        if (signerAt(signedData, path) == null) {
            return null;
        }
        List<SignerInfo> signers = signers(signedData);
        signers.set(path[0], counterSign(signers.get(path[0]), path, 1, counter));
        return withSigners(signedData, signers);
    }

    private static SignerInfo counterSign(SignerInfo signer, int[] path, int depth, SignerInfo counter) {
        if (depth == path.length) {
            return addUnsigned(signer, new Attribute(CMSAttributes.counterSignature, new DERSet(counter)));
        }
        List<ASN1Encodable> attributes = new ArrayList<>();
        int index = 0;
        for (ASN1Encodable item : unsigned(signer)) {
            Attribute attribute = Attribute.getInstance(item);
            if (!attribute.getAttrType().equals(CMSAttributes.counterSignature)) {
                attributes.add(attribute);
                continue;
            }
            ASN1EncodableVector values = new ASN1EncodableVector();
            for (ASN1Encodable value : attribute.getAttrValues().toArray()) {
                values.add(index++ == path[depth] ? counterSign(SignerInfo.getInstance(value), path, depth + 1, counter) : value);
            }
            attributes.add(new Attribute(CMSAttributes.counterSignature, new DERSet(values)));
        }
        return withUnsigned(signer, attributes);
    }

    /** The value of the signature policy's qualifier of that type, or null. */
    static ASN1Encodable policyQualifier(SignaturePolicyId policy, ASN1ObjectIdentifier type) {
        if (policy.getSigPolicyQualifiers() != null) {
            for (int i = 0; i < policy.getSigPolicyQualifiers().size(); i++) {
                SigPolicyQualifierInfo qualifier = policy.getSigPolicyQualifiers().getInfoAt(i);
                if (qualifier.getSigPolicyQualifierId().equals(type)) {
                    return qualifier.getSigQualifier();
                }
            }
        }
        return null;
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    Attribute timestampAttribute(ASN1ObjectIdentifier type, byte[] data) throws Exception {
        byte[] token = pkiService.timestamp(sha256(data)).getEncoded();
        return new Attribute(type, new DERSet(ContentInfo.getInstance(ASN1Primitive.fromByteArray(token))));
    }

    SignerInfo addSignatureTimestamp(SignerInfo signer) throws Exception {
        return addUnsigned(signer, timestampAttribute(SIGNATURE_TIMESTAMP, signer.getEncryptedDigest().getOctets()));
    }

    /**
     * Brings the signer at the index to the CAdES format of the option bits (X_LONG with ESC,
     * CERT_CRL and ARCHIVE). The archive timestamp needs the content, attached or given.
     */
    SignedData transform(SignedData signedData, int index, int format, byte[] externalContent) throws Exception {
        List<SignerInfo> signers = signers(signedData);
        SignerInfo signer = signers.get(index);
        if (unsignedValues(signer, SIGNATURE_TIMESTAMP).isEmpty()) {
            signer = addSignatureTimestamp(signer);
        }
        if (unsignedValues(signer, CERTIFICATE_REFS).isEmpty()) {
            signer = addValidationData(signer, certificate(signedData, signer));
        }
        if ((format & ESC) != 0 && unsignedValues(signer, ESC_TIMESTAMP).isEmpty()) {
            signer = addUnsigned(signer, timestampAttribute(ESC_TIMESTAMP, escData(signer)));
        }
        if ((format & CERT_CRL) != 0 && unsignedValues(signer, CERT_CRL_TIMESTAMP).isEmpty()) {
            signer = addUnsigned(signer, timestampAttribute(CERT_CRL_TIMESTAMP, referencesData(signer)));
        }
        if ((format & ARCHIVE) != 0) {
            byte[] content = content(signedData) != null ? content(signedData) : externalContent;
            if (content == null) {
                throw new IllegalArgumentException("The archive timestamp needs the signed content");
            }
            signers.set(index, signer);
            signer = addUnsigned(signer, timestampAttribute(ARCHIVE_TIMESTAMP,
                    archiveData(withSigners(signedData, signers), signer, content)));
        }
        signers.set(index, signer);
        return withSigners(signedData, signers);
    }

    static X509Certificate certificate(SignedData signedData, SignerInfo signer) throws Exception {
        IssuerAndSerialNumber sid = IssuerAndSerialNumber.getInstance(signer.getSID().getId());
        if (signedData.getCertificates() != null) {
            for (ASN1Encodable item : signedData.getCertificates().toArray()) {
                Certificate certificate = Certificate.getInstance(item);
                if (certificate.getIssuer().equals(sid.getName()) && certificate.getSerialNumber().equals(sid.getSerialNumber())) {
                    return AccountService.certificate(certificate.getEncoded());
                }
            }
        }
        return null;
    }

    /** Complete certificate and revocation references, and the certificate and revocation values. */
    private SignerInfo addValidationData(SignerInfo signer, X509Certificate certificate) throws Exception {
        AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
        X509Certificate ca = pki.ca.certificate;
        OCSPResp ocsp = pkiService.ocsp(certificate);
        BasicOCSPResp basic = (BasicOCSPResp) ocsp.getResponseObject();
        X509CRL crl = pkiService.crl();

        OtherCertID caRef = new OtherCertID(sha256, sha256(ca.getEncoded()), new IssuerSerial(
                new GeneralNames(new GeneralName(X500Name.getInstance(ca.getIssuerX500Principal().getEncoded()))), ca.getSerialNumber()));
        CrlOcspRef signerRef = new CrlOcspRef(null, new OcspListID(new OcspResponsesID[] {new OcspResponsesID(
                new OcspIdentifier(new ResponderID(X500Name.getInstance(pki.ocsp.certificate.getSubjectX500Principal().getEncoded())),
                        new ASN1GeneralizedTime(basic.getProducedAt())),
                new OtherHash(sha256(ocsp.getEncoded())))}), null);
        CrlOcspRef caRefs = new CrlOcspRef(new CrlListID(new CrlValidatedID[] {new CrlValidatedID(new OtherHash(sha256(crl.getEncoded())),
                new CrlIdentifier(X500Name.getInstance(crl.getIssuerX500Principal().getEncoded()), new ASN1UTCTime(crl.getThisUpdate())))}),
                null, null);

        signer = addUnsigned(signer, new Attribute(CERTIFICATE_REFS, new DERSet(new DERSequence(caRef))));
        signer = addUnsigned(signer, new Attribute(REVOCATION_REFS, new DERSet(new CompleteRevocationRefs(new CrlOcspRef[] {signerRef, caRefs}))));
        ASN1EncodableVector values = new ASN1EncodableVector();
        for (X509Certificate c : new X509Certificate[] {ca, pki.ocsp.certificate, pki.tsa.certificate}) {
            values.add(Certificate.getInstance(c.getEncoded()));
        }
        signer = addUnsigned(signer, new Attribute(CERTIFICATE_VALUES, new DERSet(new DERSequence(values))));
        return addUnsigned(signer, new Attribute(REVOCATION_VALUES, new DERSet(new RevocationValues(
                new CertificateList[] {CertificateList.getInstance(crl.getEncoded())},
                new BasicOCSPResponse[] {BasicOCSPResponse.getInstance(basic.getEncoded())}, null))));
    }

    /** What the CAdES-C timestamp (ESC) covers: the signature value, its timestamps and the references. */
    static byte[] escData(SignerInfo signer) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(signer.getEncryptedDigest().getOctets());
        writeAttributes(out, signer, SIGNATURE_TIMESTAMP);
        out.write(referencesData(signer));
        return out.toByteArray();
    }

    /** What the certificate and CRL timestamp covers: the two reference attributes. */
    static byte[] referencesData(SignerInfo signer) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAttributes(out, signer, CERTIFICATE_REFS);
        writeAttributes(out, signer, REVOCATION_REFS);
        return out.toByteArray();
    }

    private static void writeAttributes(ByteArrayOutputStream out, SignerInfo signer, ASN1ObjectIdentifier type) throws Exception {
        for (ASN1Encodable item : unsigned(signer)) {
            if (Attribute.getInstance(item).getAttrType().equals(type)) {
                out.write(item.toASN1Primitive().getEncoded(ASN1Encoding.DER));
            }
        }
    }

    /**
     * What the archive timestamp covers: the content, the certificates and CRLs of the SignedData,
     * the signer's fields and its unsigned attributes other than archive timestamps.
     */
    static byte[] archiveData(SignedData signedData, SignerInfo signer, byte[] content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(content);
        for (ASN1Set set : new ASN1Set[] {signedData.getCertificates(), signedData.getCRLs()}) {
            if (set != null) {
                for (ASN1Encodable item : set.toArray()) {
                    out.write(item.toASN1Primitive().getEncoded(ASN1Encoding.DER));
                }
            }
        }
        out.write(signer.getVersion().getEncoded(ASN1Encoding.DER));
        out.write(signer.getSID().getEncoded(ASN1Encoding.DER));
        out.write(signer.getDigestAlgorithm().getEncoded(ASN1Encoding.DER));
        if (signer.getAuthenticatedAttributes() != null) {
            out.write(signer.getAuthenticatedAttributes().getEncoded(ASN1Encoding.DER));
        }
        out.write(signer.getDigestEncryptionAlgorithm().getEncoded(ASN1Encoding.DER));
        out.write(signer.getEncryptedDigest().getEncoded(ASN1Encoding.DER));
        for (ASN1Encodable item : unsigned(signer)) {
            if (!Attribute.getInstance(item).getAttrType().equals(ARCHIVE_TIMESTAMP)) {
                out.write(item.toASN1Primitive().getEncoded(ASN1Encoding.DER));
            }
        }
        return out.toByteArray();
    }

    /** The CAdES form the signer has reached, from its attributes. */
    static String format(SignerInfo signer) {
        if (!unsignedValues(signer, ARCHIVE_TIMESTAMP).isEmpty()) {
            return "CADES_A";
        }
        boolean references = !unsignedValues(signer, CERTIFICATE_REFS).isEmpty() && !unsignedValues(signer, REVOCATION_REFS).isEmpty();
        boolean values = !unsignedValues(signer, CERTIFICATE_VALUES).isEmpty() && !unsignedValues(signer, REVOCATION_VALUES).isEmpty();
        if (references && values) {
            if (!unsignedValues(signer, ESC_TIMESTAMP).isEmpty()) {
                return "CADES_X_LONG_T1";
            }
            return unsignedValues(signer, CERT_CRL_TIMESTAMP).isEmpty() ? "CADES_X_LONG" : "CADES_X_LONG_T2";
        }
        if (references) {
            return "CADES_C";
        }
        if (!unsignedValues(signer, SIGNATURE_TIMESTAMP).isEmpty()) {
            return "CADES_T";
        }
        return signedValue(signer, PKCSObjectIdentifiers.id_aa_ets_sigPolicyId) != null ? "CADES_EPES" : "CADES_BES";
    }
}
