/*
 * Part of the stand-in for the SignArt server (stubs/server): OCSP, CRL, RFC 3161 timestamps and
 * certificate verification over the stand-in's own PKI, with BouncyCastle.
 */
package stub.signart;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import tr.melvilia.msign.client.api.domain.verification.CertificateRevocationResult;
import tr.melvilia.msign.client.api.domain.verification.CertificateVerificationResult;
import tr.melvilia.msign.client.api.domain.verification.VerificationError;

/**
 * Answers OCSP, CRL, timestamp and certificate-verification requests from the Pki alone. Only
 * certificates the root CA signed are recognised, and only the Pki's revoked entry is ever
 * reported revoked, with its fixed date and reason keyCompromise. Each OCSP response and CRL is
 * generated and signed anew on every call, valid for an hour and a day respectively. Timestamps
 * are signed with the TSA key under a fixed policy OID, with serials counting up from the start
 * time in milliseconds. Certificate verification checks the issuer, the validity at the date and
 * revocation by OCSP or CRL, then checks the issuer's revocation by CRL.
 */
final class PkiService {
    private static final ASN1ObjectIdentifier TSA_POLICY = new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1.1");

    private final Pki pki;
    private final DigestCalculatorProvider digests;
    private final AtomicLong serials = new AtomicLong(System.currentTimeMillis());

    PkiService(StubServer server, Pki pki) throws Exception {
        this.pki = pki;
        this.digests = new JcaDigestCalculatorProviderBuilder().build();
        server.endpoint("/api/queryOCSP.htm", this::queryOcsp);
        server.endpoint("/api/queryCRL.htm", this::queryCrl);
        server.endpoint("/api/requestTimestamp.htm", this::requestTimestamp);
        server.endpoint("/api/verifyTimestamp.htm", this::verifyTimestamp);
        server.endpoint("/api/verifyCertificate.htm", this::verifyCertificate);
    }

    private Reply queryOcsp(StubRequest request) throws Exception {
        X509Certificate certificate = AccountService.certificate(Base64.getMimeDecoder().decode(request.param("certificate")));
        if (pki.issuerOf(certificate) == null) {
            return Reply.fail("oc-01", "The certificate's issuer is not known to this server");
        }
        return Reply.ok().add("response-data", Base64.getEncoder().encodeToString(ocsp(certificate).getEncoded()));
    }

    private Reply queryCrl(StubRequest request) throws Exception {
        X509Certificate certificate = AccountService.certificate(Base64.getMimeDecoder().decode(request.param("certificate")));
        if (pki.issuerOf(certificate) == null) {
            return Reply.fail("cr-01", "The certificate's issuer is not known to this server");
        }
        return Reply.ok().add("response-data", Base64.getEncoder().encodeToString(crl().getEncoded()));
    }

    private Reply requestTimestamp(StubRequest request) throws Exception {
        byte[] content = request.files.get("content");
        if (content == null) {
            return Reply.fail("ts-02", "No content to timestamp");
        }
        TimeStampToken token = timestamp(MessageDigest.getInstance("SHA-256").digest(content));
        return Reply.ok().add("timestamp", Base64.getEncoder().encodeToString(token.getEncoded()));
    }

    /** A real OCSP response from the responder for a certificate the CA issued. */
    OCSPResp ocsp(X509Certificate certificate) throws Exception {
        CertificateID id = new CertificateID(digests.get(CertificateID.HASH_SHA1),
                new JcaX509CertificateHolder(pki.ca.certificate), certificate.getSerialNumber());
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(
                new RespID(X500Name.getInstance(pki.ocsp.certificate.getSubjectX500Principal().getEncoded())));
        Date now = new Date();
        CertificateStatus status = isRevoked(certificate)
                ? new RevokedStatus(pki.revocationDate(), CRLReason.keyCompromise) : CertificateStatus.GOOD;
        builder.addResponse(id, status, now, new Date(now.getTime() + 3600_000L), null);
        BasicOCSPResp basic = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.ocsp.key),
                new X509CertificateHolder[] {new JcaX509CertificateHolder(pki.ocsp.certificate)}, now);
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic);
    }

    private boolean isRevoked(X509Certificate certificate) {
        return certificate.getSerialNumber().equals(pki.revoked.certificate.getSerialNumber())
                && certificate.getIssuerX500Principal().equals(pki.revoked.certificate.getIssuerX500Principal());
    }

    /** The CA's current CRL, listing the revoked signer. */
    X509CRL crl() throws Exception {
        Date now = new Date();
        JcaX509v2CRLBuilder builder = new JcaX509v2CRLBuilder(pki.ca.certificate, now);
        builder.setNextUpdate(new Date(now.getTime() + 24 * 3600_000L));
        builder.addCRLEntry(pki.revoked.certificate.getSerialNumber(), pki.revocationDate(), CRLReason.keyCompromise);
        builder.addExtension(Extension.authorityKeyIdentifier, false,
                new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(pki.ca.certificate));
        builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(now.getTime())));
        return new JcaX509CRLConverter().getCRL(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.ca.key)));
    }

    /** An RFC 3161 token from the TSA over a SHA-256 digest. */
    TimeStampToken timestamp(byte[] sha256) throws Exception {
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                .build("SHA256withRSA", pki.tsa.key, pki.tsa.certificate),
                digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), TSA_POLICY);
        generator.addCertificates(new JcaCertStore(Collections.singletonList(pki.tsa.certificate)));
        TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
        requestGenerator.setCertReq(true);
        TimeStampRequest request = requestGenerator.generate(TSPAlgorithms.SHA256, sha256);
        return new TimeStampResponseGenerator(generator, TSPAlgorithms.ALLOWED)
                .generate(request, BigInteger.valueOf(serials.incrementAndGet()), new Date()).getTimeStampToken();
    }

    private Reply verifyTimestamp(StubRequest request) throws Exception {
        TimeStampToken token;
        try {
            token = new TimeStampToken(new CMSSignedData(request.files.get("timestamp")));
        }
        catch (Exception e) {
            return Reply.fail("ts-01", "Not a timestamp token");
        }
        List<String> errors = new ArrayList<>();
        boolean signatureValid = false;
        X509Certificate tsaCertificate = tsaCertificate(token);
        if (tsaCertificate == null) {
            errors.add("The token carries no TSA certificate");
        }
        else {
            try {
                token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCertificate));
                signatureValid = true;
            }
            catch (Exception e) {
                errors.add("Timestamp signature is not valid: " + e.getMessage());
            }
            CertificateVerificationResult tsaResult = verifyCertificate(tsaCertificate, token.getTimeStampInfo().getGenTime(), false);
            if (tsaResult.getStatus() != CertificateVerificationResult.CERT_VALID) {
                errors.add("The TSA certificate is not valid at the timestamp's time");
            }
        }
        // The message imprint is compared only when a content file was uploaded. Without one, a
        // token with a good signature and TSA certificate is reported valid.
        byte[] imprint = token.getTimeStampInfo().getMessageImprintDigest();
        ASN1ObjectIdentifier imprintAlgorithm = token.getTimeStampInfo().getMessageImprintAlgOID();
        byte[] content = request.files.get("content");
        if (content != null && !MessageDigest.isEqual(imprint,
                MessageDigest.getInstance(imprintAlgorithm.getId()).digest(content))) {
            errors.add("The message imprint does not match the content");
        }
        Reply reply = Reply.ok().add("valid", errors.isEmpty()).add("timestamp-signature-valid", signatureValid);
        for (String error : errors) {
            reply.add("verification-error", error);
        }
        return reply.add("timestamp-certificate", tsaCertificate == null ? "" : Base64.getEncoder().encodeToString(tsaCertificate.getEncoded()))
                .add("tsa-name", tsaCertificate == null ? "" : tsaCertificate.getSubjectX500Principal().getName())
                .add("gen-time", token.getTimeStampInfo().getGenTime().getTime())
                .add("message-imprint-algorithm", imprintAlgorithm.getId())
                .add("message-imprint-digest", Base64.getEncoder().encodeToString(imprint))
                .add("serial-number", token.getTimeStampInfo().getSerialNumber());
    }

    /** The TSA certificate the token carries for its signer, or null. */
    static X509Certificate tsaCertificate(TimeStampToken token) throws Exception {
        X509Certificate certificate = null;
        for (Object holder : token.getCertificates().getMatches(token.getSID())) {
            certificate = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) holder);
        }
        return certificate;
    }

    private Reply verifyCertificate(StubRequest request) throws Exception {
        X509Certificate certificate = AccountService.certificate(Base64.getMimeDecoder().decode(request.param("certificate")));
        long date = request.longParam("verificationDate");
        return Reply.ok().xml(verifyCertificate(certificate, date == 0 ? new Date() : new Date(date), true).toXMLEncoded());
    }

    /**
     * The path to the root, validity at the date, and revocation: through OCSP when asked (the
     * responder's own certificate is then checked through the CRL), else through the CRL.
     */
    CertificateVerificationResult verifyCertificate(X509Certificate certificate, Date date, boolean useOcsp) throws Exception {
        CertificateVerificationResult result = new CertificateVerificationResult(certificate, date);
        X509Certificate issuer = pki.issuerOf(certificate);
        if (issuer == null) {
            result.setStatus(CertificateVerificationResult.CERT_INVALID);
            result.getErrors().add(new VerificationError("cv-01", "The certificate does not chain to a trusted root"));
            return result;
        }
        result.getCaCertificates().add(issuer);
        int status = CertificateVerificationResult.CERT_VALID;
        if (date.before(certificate.getNotBefore()) || date.after(certificate.getNotAfter())) {
            status = CertificateVerificationResult.CERT_INVALID;
            result.getErrors().add(new VerificationError("cv-02", "The certificate is not valid at the verification date"));
        }
        result.setStatus(status);
        boolean root = certificate.equals(pki.ca.certificate);
        // The root certificate is always checked through the CRL, even when OCSP is asked for.
        result.setCertificateRevocationResult(useOcsp && !root ? ocspResult(certificate, date) : crlResult(certificate, date));
        result.getCaCertificateRevocationResults().add(crlResult(issuer, date));
        return result;
    }

    private CertificateRevocationResult ocspResult(X509Certificate certificate, Date date) throws Exception {
        CertificateRevocationResult result = new CertificateRevocationResult(certificate, date);
        OCSPResp response = ocsp(certificate);
        BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
        result.setRevocationType(CertificateRevocationResult.REV_TYPE_OCSP);
        result.setRevocationData(response.getEncoded());
        result.setRevocationCertificate(pki.ocsp.certificate);
        if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(pki.ocsp.certificate))) {
            result.getErrors().add(new VerificationError("rv-01", "The OCSP response's signature is not valid"));
            return result;
        }
        SingleResp single = basic.getResponses()[0];
        Object status = single.getCertStatus();
        if (status == CertificateStatus.GOOD) {
            result.setStatus(CertificateRevocationResult.REV_GOOD);
        }
        else if (status instanceof RevokedStatus) {
            result.setStatus(CertificateRevocationResult.REV_REVOKED);
            result.setRevocationDate(((RevokedStatus) status).getRevocationTime());
        }
        result.setRevocationCertificateVerificationResult(verifyCertificate(pki.ocsp.certificate, date, false));
        return result;
    }

    private CertificateRevocationResult crlResult(X509Certificate certificate, Date date) throws Exception {
        CertificateRevocationResult result = new CertificateRevocationResult(certificate, date);
        X509CRL crl = crl();
        crl.verify(pki.ca.certificate.getPublicKey());
        result.setRevocationType(CertificateRevocationResult.REV_TYPE_CRL);
        result.setRevocationData(crl.getEncoded());
        result.setRevocationCertificate(pki.ca.certificate);
        X509CRLEntry entry = crl.getRevokedCertificate(certificate);
        if (entry == null) {
            result.setStatus(CertificateRevocationResult.REV_GOOD);
        }
        else {
            result.setStatus(CertificateRevocationResult.REV_REVOKED);
            result.setRevocationDate(entry.getRevocationDate());
        }
        return result;
    }
}
