/*
 * Checks the client's PKI services against the shared test server and its PKI of CA, signer,
 * revoked certificate, OCSP responder and TSA. It covers OCSP queries, CRL download, timestamp
 * requests and verification, and certificate status at a given date. Replies are parsed with
 * Bouncy Castle or the JDK so the test checks signatures and contents itself rather than relying
 * on the client's own flags. A self-signed certificate from TestDocuments acts as an issuer the
 * server does not know.
 */
package tr.melvilia.msign.client.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;

import stub.signart.Pki;
import tr.melvilia.msign.client.api.domain.OcspResponse;
import tr.melvilia.msign.client.api.domain.TimestampResponse;
import tr.melvilia.msign.client.api.domain.TimestampVerificationResult;
import tr.melvilia.msign.client.api.domain.verification.CertificateVerificationResult;
import tr.melvilia.msign.client.api.util.TestDocuments;

class PkiJobsTest {

    /**
     * DER in Base64, the form in which every certificate argument in this file is passed to the
     * client.
     */
    private static String base64(X509Certificate certificate) throws Exception {
        return Base64.encodeBytes(certificate.getEncoded());
    }

    /**
     * Checks the OCSP reply in full: status code "0", a BasicOCSPResp signed by the PKI's OCSP
     * certificate, and a first single response for the queried serial. Returns that single
     * response so callers can inspect its status.
     */
    private static SingleResp ocsp(SignArtClientAPI api, X509Certificate certificate, Pki pki) throws Exception {
        OcspResponse response = api.queryOCSP(base64(certificate));
        assertEquals("0", response.getStatusCode());
        BasicOCSPResp basic = (BasicOCSPResp) new OCSPResp(Base64.decode(response.getOcspResponse())).getResponseObject();
        assertTrue(basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(pki.ocsp.certificate)));
        SingleResp single = basic.getResponses()[0];
        assertEquals(certificate.getSerialNumber(), single.getCertID().getSerialNumber());
        return single;
    }

    @Test
    void ocspAnswersGoodRevokedOrUnknownIssuer() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        Pki pki = StubServerSupport.server().pki();

        // In Bouncy Castle, CertificateStatus.GOOD is null, so this asserts that no revoked or
        // unknown status is present.
        assertEquals(CertificateStatus.GOOD, ocsp(api, pki.signer.certificate, pki).getCertStatus());
        RevokedStatus revoked = (RevokedStatus) ocsp(api, pki.revoked.certificate, pki).getCertStatus();
        // Both times are cut to whole seconds because the encoded revocation time may not keep the
        // milliseconds of revocationDate.
        assertEquals(pki.revocationDate().getTime() / 1000, revoked.getRevocationTime().getTime() / 1000);

        X509Certificate stranger = TestDocuments.selfSigned(TestDocuments.rsaKeyPair(), "Stranger");
        // For an unknown issuer, any status code other than "0" passes.
        assertNotEquals("0", api.queryOCSP(base64(stranger)).getStatusCode());
    }

    @Test
    void crlIsSignedByTheCaAndListsTheRevokedCertificate() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        Pki pki = StubServerSupport.server().pki();

        String crlBase64 = api.queryCRL(base64(pki.signer.certificate), null).getCrlResponse();

        // The Base64 reply is decoded and parsed with the JDK's X.509 factory.
        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(Base64.decode(crlBase64)));
        // verify throws, failing the test, if the CRL was not signed with the CA's key.
        crl.verify(pki.ca.certificate.getPublicKey());
        assertNotNull(crl.getRevokedCertificate(pki.revoked.certificate.getSerialNumber()));
        assertNull(crl.getRevokedCertificate(pki.signer.certificate.getSerialNumber()));
    }

    @Test
    void timestampTokensImprintTheContentDigest() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        byte[] content = "zaman damgası".getBytes(StandardCharsets.UTF_8);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(content);

        // The streamed and byte-array request paths must both yield tokens whose imprint is the
        // SHA-256 digest of the raw content.
        TimestampResponse streamed = api.timestamp(new ByteArrayInputStream(content), null);
        TimestampResponse requested = api.requestTimestamp(content, null, true);

        for (TimestampResponse response : new TimestampResponse[] {streamed, requested}) {
            assertTrue(response.isResult());
            // The DER token is parsed into a TimeStampToken only to read its imprint; its
            // signature is not checked here.
            TimeStampToken token = new TimeStampToken(new CMSSignedData(response.getTimestamp()));
            assertArrayEquals(digest, token.getTimeStampInfo().getMessageImprintDigest());
        }
    }

    @Test
    void timestampVerificationChecksTheImprintAgainstTheContent() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        byte[] content = "belge".getBytes(StandardCharsets.UTF_8);
        byte[] token = api.requestTimestamp(content, null, false).getTimestamp();

        // Against the original content every check passes, and the result names the TSA
        // certificate and the content digest.
        TimestampVerificationResult good = api.verifyTimestamp(new ByteArrayInputStream(content), new ByteArrayInputStream(token), null);
        assertTrue(good.isValid());
        assertTrue(good.isTimestampSignatureValid());
        assertEquals(StubServerSupport.server().pki().tsa.certificate, good.getTimestampCertificate());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(content), good.getMessageImprintDigest());
        // Allows 60 seconds of clock gap between issuing and checking the token.
        assertTrue(Math.abs(good.getGenTime().getTime() - System.currentTimeMillis()) < 60_000);

        // With different content, the token's own signature still verifies, but the imprint
        // mismatch makes it invalid with exactly one error.
        TimestampVerificationResult other = api.verifyTimestamp(new ByteArrayInputStream("başka".getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream(token), null);
        assertFalse(other.isValid());
        assertTrue(other.isTimestampSignatureValid());
        assertEquals(1, other.getVerificationErrors().size());

        // A null content stream is refused with SignArtApiException instead of producing a result.
        assertThrows(SignArtApiException.class, () -> api.verifyTimestamp(null, new ByteArrayInputStream(content), null));
    }

    @Test
    void certificateStatusFollowsPathAndRevocationAtTheDate() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        Pki pki = StubServerSupport.server().pki();

        CertificateVerificationResult signer = api.verifyCertificate(base64(pki.signer.certificate), null);
        assertEquals(CertificateVerificationResult.CERT_VALID, signer.getStatus());
        // The first CA certificate reported for the signer is the PKI's CA.
        assertEquals(pki.ca.certificate, signer.getCaCertificates().get(0));

        // The date argument sets when status is judged: now, after the revocation, the certificate
        // is invalid.
        assertEquals(CertificateVerificationResult.CERT_INVALID,
                api.verifyCertificate(base64(pki.revoked.certificate), new Date()).getStatus());
        // Before its revocation the same certificate was valid.
        assertEquals(CertificateVerificationResult.CERT_VALID, api.verifyCertificate(base64(pki.revoked.certificate),
                new Date(pki.revocationDate().getTime() - 60_000)).getStatus());

        CertificateVerificationResult stranger = api.verifyCertificate(
                base64(TestDocuments.selfSigned(TestDocuments.rsaKeyPair(), "Stranger")), null);
        // Only a non-valid status is required for the unknown issuer, and at least one error
        // message must be available in English.
        assertNotEquals(CertificateVerificationResult.CERT_VALID, stranger.getStatus());
        assertFalse(stranger.getAllErrors("en").isEmpty());
    }
}
