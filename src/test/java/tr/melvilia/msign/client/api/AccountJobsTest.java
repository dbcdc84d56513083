/*
 * Exercises the account, archive, document and conversion calls of the client against one shared
 * test server. Most tests start from StubServerSupport.loggedInClient. The first test builds its
 * own client to watch login and logout. The second drives an ApiRequest against a socket that
 * never answers. Outcomes are checked both as boolean or result flags and as error codes carried
 * by SignArtApiException. Files that go out as parts are first written into the JUnit temporary
 * directory.
 */
package tr.melvilia.msign.client.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;

import tr.melvilia.msign.client.api.domain.ConversionResponse;
import tr.melvilia.msign.client.api.domain.FormalDocument;
import tr.melvilia.msign.client.api.domain.MobileSignCertificate;
import tr.melvilia.msign.client.api.domain.SignArtUser;
import tr.melvilia.msign.client.api.domain.SignArtUserAttribute;
import tr.melvilia.msign.client.api.util.TestDocuments;

class AccountJobsTest {

    /**
     * JUnit injects a fresh temporary directory for each test.
     */
    @TempDir
    Path dir;

    @Test
    void sessionIsRenewedWithTheStoredCredentialsAfterLogout() throws Exception {
        SignArtClientAPI api = new SignArtClientAPI();
        api.setSignArtUrl(StubServerSupport.server().getBaseUrl());
        // login reports a bad password as false, while loginSignArt reports a refusal by throwing
        // with an error code.
        assertFalse(api.login("signart", "wrong"));
        SignArtApiException refused = assertThrows(SignArtApiException.class, () -> api.loginSignArt("nobody", "x"));
        assertEquals("au-02", refused.getErrorCode());

        assertTrue(api.login("signart", "signart-pass"));
        assertTrue(api.logout());
        // The session ended with the first logout, so a second logout returns false.
        assertFalse(api.logout());
        // The check before the call finds no session and logs in again.
        assertTrue(api.logUserOperation("signart", "test", "renew", "after logout"));
    }

    @Test
    void multipartRequestWaitsForTheReplyNoLongerThanTheReadTimeout() throws Exception {
        // Port 0 picks a free port on loopback. Nothing ever reads from this socket, but the
        // system still completes the connection from its backlog of 1, so connecting succeeds and
        // only the wait for a reply stalls.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The connect timeout is 60000 ms and the read timeout is 500 ms. Only the read
            // timeout can end the wait here.
            ApiRequest request = new ApiRequest(new URL("http://127.0.0.1:" + silent.getLocalPort() + "/"), 60000, 500);
            // Adding a part opens the connection's output stream.
            request.addParameter("name", "value");
            // The 20-second guard keeps the test from hanging if the read timeout were not
            // applied. The SocketTimeoutException is expected after about 500 ms.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(SocketTimeoutException.class, request::getResponseStream));
        }
    }

    @Test
    void usersAreAddedFoundAndTheirPasswordsChecked() throws Exception {
        // The user is built with four attributes: name, local password, full name and a
        // receipt-signing certificate as Base64 DER.
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        X509Certificate certificate = TestDocuments.selfSigned(TestDocuments.rsaKeyPair(), "Receipt Signer");
        SignArtUser user = new SignArtUser();
        user.addAttribute(new SignArtUserAttribute(SignArtUserAttribute.ATTRIBUTE_USERNAME, "mehmet"));
        user.addAttribute(new SignArtUserAttribute(SignArtUserAttribute.ATTRIBUTE_LOCAL_PASSWORD, "p1"));
        user.addAttribute(new SignArtUserAttribute(SignArtUserAttribute.ATTRIBUTE_FULL_NAME, "Mehmet Öz"));
        user.addAttribute(new SignArtUserAttribute(SignArtUserAttribute.ATTRIBUTE_RECEIPT_SIGNING_CERTIFICATE,
                Base64.encodeBytes(certificate.getEncoded())));
        api.addUser(user);
        // addUser writes the number assigned by the server into the same object. Zero here means
        // none was assigned.
        assertNotEquals(0, user.getUserNo());
        // Adding the same user again is refused with us-02.
        assertEquals("us-02", assertThrows(SignArtApiException.class, () -> api.addUser(user)).getErrorCode());

        // A user number of 0 makes the lookup go by attribute and value.
        SignArtUser byName = api.getUser(0, SignArtUserAttribute.ATTRIBUTE_USERNAME, "mehmet");
        assertEquals(user.getUserNo(), byName.getUserNo());
        assertEquals("Mehmet Öz", byName.getIdAttributes().get(SignArtUserAttribute.ATTRIBUTE_FULL_NAME));
        // The number alone finds the user when attribute and value are empty.
        SignArtUser byNumber = api.getUser(user.getUserNo(), "", "");
        for (Iterator i = byNumber.getAttributes().iterator(); i.hasNext();) {
            SignArtUserAttribute attribute = (SignArtUserAttribute) i.next();
            if (attribute.getAttribute().equals(SignArtUserAttribute.ATTRIBUTE_RECEIPT_SIGNING_CERTIFICATE)) {
                // The formatted value of a certificate attribute is the certificate's subject
                // name.
                assertEquals("CN=Receipt Signer", attribute.getFormattedValue());
            }
        }
        // Four attributes went in and three come back.
        assertEquals(3, byNumber.getAttributes().size());
        assertThrows(SignArtApiException.class, () -> api.getUser(0, SignArtUserAttribute.ATTRIBUTE_USERNAME, "nobody"));

        // checkUserPassword returns nothing. A wrong password shows only as the exception with
        // us-03.
        api.checkUserPassword("mehmet", "p1");
        assertEquals("us-03", assertThrows(SignArtApiException.class, () -> api.checkUserPassword("mehmet", "p2")).getErrorCode());
        // After the reset the new password is accepted, and the old one is no longer checked.
        api.resetUserPassword("mehmet", "p2", 0);
        api.checkUserPassword("mehmet", "p2");
        assertThrows(SignArtApiException.class, () -> api.resetUserPassword("nobody", "p", 0));

        // A separate client logs in as the new user with the reset password, so the reset also
        // holds for login.
        SignArtClientAPI asMehmet = new SignArtClientAPI();
        asMehmet.setSignArtUrl(StubServerSupport.server().getBaseUrl());
        asMehmet.loginSignArt("mehmet", "p2");
        assertTrue(asMehmet.logUserOperation("mehmet", "docs", "open", "42"));
        // An unknown user name makes logUserOperation return false instead of throwing.
        assertFalse(asMehmet.logUserOperation("nobody", "docs", "open", "42"));
    }

    @Test
    void mobileSignCertificateIsRegisteredPerPhoneNumber() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        X509Certificate certificate = TestDocuments.selfSigned(TestDocuments.rsaKeyPair(), "Phone Owner");
        api.addMobileSignCertificate("5001112233", Base64.encodeBytes(certificate.getEncoded()), 0);

        MobileSignCertificate registered = api.getMobileSignCertificate("5001112233");
        assertEquals("CN=Phone Owner", registered.getSubject());
        // The end of validity is compared at whole-second precision.
        assertEquals(certificate.getNotAfter().getTime() / 1000, registered.getValidTo().getTime() / 1000);
        assertArrayEquals(certificate.getEncoded(), Base64.decode(registered.getCertificate()));
        // A phone number with no registration gives null rather than an exception.
        assertNull(api.getMobileSignCertificate("5009999999"));
        // Bytes that are not a certificate are refused at registration.
        assertThrows(SignArtApiException.class, () -> api.addMobileSignCertificate("5001112244",
                Base64.encodeBytes("not a certificate".getBytes(StandardCharsets.UTF_8)), 0));
    }

    @Test
    void archivedSignatureIsRetrievedByItsPath() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        byte[] content = TestDocuments.pdf(1);
        File file = dir.resolve("signed.pdf").toFile();
        Files.write(file.toPath(), content);

        api.archiveSignature(file, "contract 7", "/2026/contracts/7");

        // The archive path is the retrieval key, and the stream returns the exact bytes that were
        // stored.
        assertArrayEquals(content, api.retrieveArchivedSignature("/2026/contracts/7").readAllBytes());
        // An unused path yields null.
        assertNull(api.retrieveArchivedSignature("/2026/contracts/8"));
        // An empty path is refused with ar-02.
        assertEquals("ar-02", assertThrows(SignArtApiException.class, () -> api.archiveSignature(file, "contract 8", "")).getErrorCode());
    }

    @Test
    void documentsAreAddedModifiedAndRemovedByReference() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        FormalDocument document = document("REF-1");
        File file = dir.resolve("letter.txt").toFile();
        Files.write(file.toPath(), "letter".getBytes(StandardCharsets.UTF_8));
        // The file travels as a part along with the document fields.
        document.setFileToSend(file);

        assertTrue(api.addDocument(document).isResult());
        // A second add with the same reference fails through the result flag, not by an exception.
        assertFalse(api.addDocument(document).isResult());
        // The document under REF-1 is replaced by one under REF-2, so REF-1 no longer exists for
        // the next call.
        assertTrue(api.modifyDocument("REF-1", document("REF-2")).isResult());
        assertFalse(api.modifyDocument("REF-1", document("REF-3")).isResult());
        assertTrue(api.removeDocument("REF-2").isResult());
        // The document was already removed, so the second removal reports false.
        assertFalse(api.removeDocument("REF-2").isResult());
    }

    /**
     * Builds documents that differ only in reference and number. Each one is not yet sent and has
     * two signers and one notification recipient.
     */
    private static FormalDocument document(String reference) {
        FormalDocument document = new FormalDocument();
        document.setDocumentReference(reference);
        document.setDate(new Date());
        document.setNumber("2026/" + reference);
        document.setDescription("Resmi yazı");
        document.setConfidentiality("normal");
        document.setPriority("high");
        document.setEntryOwner("signart");
        document.setStatus(FormalDocument.FD_STATUS_NOT_SENT);
        document.setSignerList(Arrays.asList("ali", "veli"));
        document.setNotificationList(Collections.singletonList("ayse"));
        return document;
    }

    @Test
    void filesAreConvertedIntoOnePdfInPartOrder() throws Exception {
        SignArtClientAPI api = StubServerSupport.loggedInClient();
        Path text = dir.resolve("note.txt");
        Files.write(text, "Dönüştürülecek metin".getBytes(StandardCharsets.UTF_8));
        Path pdf = dir.resolve("two.pdf");
        Files.write(pdf, TestDocuments.pdf(2));
        ByteArrayOutputStream converted = new ByteArrayOutputStream();

        ConversionResponse response = api.convertFiles(Arrays.asList(text.toFile(), pdf.toFile()), converted);

        assertTrue(response.isResult());
        // One page for the short text plus the PDF's two pages gives 3.
        assertEquals(3, new PdfReader(converted.toByteArray()).getNumberOfPages());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40 by 30 image rendered in memory becomes a single page.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        ByteArrayOutputStream fromStreams = new ByteArrayOutputStream();
        // The names list runs alongside the stream list, one name per stream.
        assertTrue(api.convertStreams(Arrays.asList((InputStream) new ByteArrayInputStream(png.toByteArray())),
                Arrays.asList("image.png"), fromStreams, SignArtClientAPI.CONVERSION_OPTION_PDF).isResult());
        assertEquals(1, new PdfReader(fromStreams.toByteArray()).getNumberOfPages());

        // Empty lists give a failed result rather than an exception.
        assertFalse(api.convertStreams(Collections.emptyList(), Collections.emptyList(), new ByteArrayOutputStream(),
                SignArtClientAPI.CONVERSION_OPTION_PDF).isResult());
    }
}
