/*
 * Part of the stand-in for the SignArt server (stubs/server): sessions, users, the mobile-signature
 * certificate registry, the signature archive and formal document exchange, kept in memory.
 */
package stub.signart;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import tr.melvilia.msign.client.api.domain.SignArtUserAttribute;

/**
 * Holds the stub server's users, sessions, mobile-signature certificates, archive and exchanged
 * documents in memory, and answers the endpoints that the constructor registers with the server.
 * User 1 is the API user, built from the settings' api.username and api.password. addUser numbers
 * each later user from the map size and refuses a value already held under an ID-type attribute.
 * login puts a random session id, mapped to the user name, into the server's shared session map
 * and sends it as a cookie, which logout and the check action look up. Handlers answer refusals
 * with Reply.fail and a short code, and they change users and documents only under this instance's
 * lock.
 */
final class AccountService {
    private static final String USERNAME = SignArtUserAttribute.ATTRIBUTE_USERNAME;
    private static final String PASSWORD = SignArtUserAttribute.ATTRIBUTE_LOCAL_PASSWORD;

    static final class User {
        final int no;
        final Map<String, String> attributes = new LinkedHashMap<>();
        final List<String> operations = new ArrayList<>();

        User(int no) {
            this.no = no;
        }
    }

    static final class Archived {
        final byte[] content;
        final String metaData;

        Archived(byte[] content, String metaData) {
            this.content = content;
            this.metaData = metaData;
        }
    }

    private final StubServer server;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    /** Registered mobile-signature certificates: phone number to DER. */
    final Map<String, byte[]> mobileCertificates = new ConcurrentHashMap<>();
    private final Map<String, Archived> archive = new ConcurrentHashMap<>();
    /** Formal documents by reference: their fields, and the file under "file0". */
    private final Map<String, StubRequest> documents = new LinkedHashMap<>();

    AccountService(StubServer server) {
        this.server = server;
        User apiUser = new User(1);
        apiUser.attributes.put(USERNAME, server.settings.getProperty("api.username"));
        apiUser.attributes.put(PASSWORD, server.settings.getProperty("api.password"));
        apiUser.attributes.put(SignArtUserAttribute.ATTRIBUTE_API_USER, "true");
        users.put(apiUser.no, apiUser);

        server.endpoint("/aa/login.htm", this::login);
        server.endpoint("/aa/logout.htm", this::logout);
        server.endpoint("/user/addUser.htm", this::addUser);
        server.endpoint("/user/getUser.htm", this::getUser);
        server.endpoint("/user/resetUserPassword.htm", this::resetUserPassword);
        server.endpoint("/user/checkUserPassword.htm", this::checkUserPassword);
        server.endpoint("/user/logUserOperation.htm", this::logUserOperation);
        server.endpoint("/user/addMobileSignCertificate.htm", this::addMobileSignCertificate);
        server.endpoint("/user/getMobileSignCertificate.htm", this::getMobileSignCertificate);
        server.endpoint("/adminapi/archiveSignature.htm", this::archiveSignature);
        server.endpoint("/adminapi/getArchive.htm", this::getArchive);
        server.endpoint("/exchangeapi/addDocument.htm", this::addDocument);
        server.endpoint("/exchangeapi/modifyDocument.htm", this::modifyDocument);
        server.endpoint("/exchangeapi/removeDocument.htm", this::removeDocument);
    }

    private Reply login(StubRequest request) {
        if (request.param("action").equals("check")) {
            return request.sessionId != null && server.sessions.containsKey(request.sessionId)
                    ? Reply.ok() : Reply.fail("au-01", "No live session");
        }
        User user = userByAttribute(USERNAME, request.param("username"));
        if (user == null || !request.param("password").equals(user.attributes.get(PASSWORD))) {
            return Reply.fail("au-02", "Wrong user name or password");
        }
        String sessionId = UUID.randomUUID().toString();
        server.sessions.put(sessionId, request.param("username"));
        Reply reply = Reply.ok();
        reply.cookie = StubRequest.SESSION_COOKIE + "=" + sessionId + "; Path=/";
        return reply;
    }

    private Reply logout(StubRequest request) {
        if (request.sessionId == null || server.sessions.remove(request.sessionId) == null) {
            return Reply.fail("au-01", "No live session");
        }
        return Reply.ok();
    }

    private synchronized User userByAttribute(String attribute, String value) {
        for (User user : users.values()) {
            if (value.equals(user.attributes.get(attribute))) {
                return user;
            }
        }
        return null;
    }

    private synchronized Reply addUser(StubRequest request) {
        Map<String, String> attributes = new LinkedHashMap<>(request.params());
        attributes.remove("userNo");
        attributes.remove("endUserInfoIp");
        attributes.remove("endUserInfoUsername");
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            if (SignArtUserAttribute.TYPE_ID.equals(SignArtUserAttribute.getAttributeType(attribute.getKey()))
                    && userByAttribute(attribute.getKey(), attribute.getValue()) != null) {
                return Reply.fail("us-02", "A user with " + attribute.getKey() + " " + attribute.getValue() + " exists");
            }
        }
        User user = new User(users.size() + 1);
        user.attributes.putAll(attributes);
        users.put(user.no, user);
        return Reply.ok().add("user-no", user.no);
    }

    private synchronized Reply getUser(StubRequest request) throws Exception {
        User user = request.longParam("userNo") > 0 ? users.get((int) request.longParam("userNo"))
                : userByAttribute(request.param("idAttribute"), request.param("value"));
        if (user == null) {
            return Reply.fail("us-01", "User not found");
        }
        StringBuilder attributes = new StringBuilder();
        for (Map.Entry<String, String> attribute : user.attributes.entrySet()) {
            if (attribute.getKey().equals(PASSWORD)) {
                continue;
            }
            attributes.append("<user-attribute><attribute>").append(attribute.getKey())
                    .append("</attribute><value>").append(attribute.getValue())
                    .append("</value><formatted-value>").append(formatted(attribute.getKey(), attribute.getValue()))
                    .append("</formatted-value></user-attribute>");
        }
        return Reply.ok().add("user-no", user.no).add("attributes", attributes);
    }

    /** A certificate shows as its subject; an empty value as "-". */
    private static String formatted(String attribute, String value) throws Exception {
        if (value.isEmpty()) {
            return "-";
        }
        if (SignArtUserAttribute.TYPE_CERT.equals(SignArtUserAttribute.getAttributeType(attribute))
                || attribute.equals(SignArtUserAttribute.ATTRIBUTE_MOBILE_SIGNATURE_CERTIFICATE)) {
            return certificate(Base64.getMimeDecoder().decode(value)).getSubjectX500Principal().getName();
        }
        return value;
    }

    static X509Certificate certificate(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private Reply resetUserPassword(StubRequest request) {
        User user = userByAttribute(USERNAME, request.param("username"));
        if (user == null) {
            return Reply.fail("us-01", "User not found");
        }
        synchronized (this) {
            user.attributes.put(PASSWORD, request.param("password"));
        }
        return Reply.ok();
    }

    private Reply checkUserPassword(StubRequest request) {
        User user = userByAttribute(USERNAME, request.param("username"));
        if (user == null) {
            return Reply.fail("us-01", "User not found");
        }
        if (!request.param("password").equals(user.attributes.get(PASSWORD))) {
            return Reply.fail("us-03", "Wrong password");
        }
        return Reply.ok();
    }

    private Reply logUserOperation(StubRequest request) {
        User user = userByAttribute(USERNAME, request.param("username"));
        if (user == null) {
            return Reply.fail("us-01", "User not found");
        }
        synchronized (this) {
            user.operations.add(request.param("module") + "|" + request.param("operation") + "|" + request.param("parameter"));
        }
        return Reply.ok();
    }

    private Reply addMobileSignCertificate(StubRequest request) throws Exception {
        byte[] der = Base64.getMimeDecoder().decode(request.param("certificate"));
        certificate(der);
        mobileCertificates.put(request.param("phoneNumber"), der);
        return Reply.ok();
    }

    private Reply getMobileSignCertificate(StubRequest request) throws Exception {
        byte[] der = mobileCertificates.get(request.param("phoneNumber"));
        if (der == null) {
            return Reply.fail("mc-01", "No certificate for this phone number");
        }
        X509Certificate certificate = certificate(der);
        return Reply.okWithoutStatus()
                .add("subject", certificate.getSubjectX500Principal().getName())
                .add("validFrom", certificate.getNotBefore().getTime())
                .add("validTo", certificate.getNotAfter().getTime())
                .add("certificate-base64", Base64.getEncoder().encodeToString(der));
    }

    private Reply archiveSignature(StubRequest request) {
        byte[] content = request.files.get("file0");
        if (content == null || request.param("path").isEmpty()) {
            return Reply.fail("ar-02", "A file and a path are needed");
        }
        archive.put(request.param("path"), new Archived(content, request.param("metaData")));
        return Reply.ok();
    }

    private Reply getArchive(StubRequest request) {
        Archived archived = archive.get(request.param("path"));
        if (archived == null) {
            return Reply.fail("ar-01", "Nothing archived under this path");
        }
        return Reply.ok().add("file-content", Base64.getEncoder().encodeToString(archived.content));
    }

    private synchronized Reply addDocument(StubRequest request) {
        String reference = request.param("documentReference");
        if (reference.isEmpty() || documents.containsKey(reference)) {
            return Reply.fail("dc-02", "The document reference is empty or already held");
        }
        documents.put(reference, request);
        return Reply.ok();
    }

    private synchronized Reply modifyDocument(StubRequest request) {
        String oldReference = request.param("_documentReference");
        String newReference = request.param("documentReference");
        if (!documents.containsKey(oldReference)) {
            return Reply.fail("dc-01", "Unknown document reference");
        }
        if (newReference.isEmpty() || (!newReference.equals(oldReference) && documents.containsKey(newReference))) {
            return Reply.fail("dc-02", "The document reference is empty or already held");
        }
        documents.remove(oldReference);
        documents.put(newReference, request);
        return Reply.ok();
    }

    private synchronized Reply removeDocument(StubRequest request) {
        if (documents.remove(request.param("documentReference")) == null) {
            return Reply.fail("dc-01", "Unknown document reference");
        }
        return Reply.ok();
    }
}
