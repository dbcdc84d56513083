/*
 * Client for a remote signing, verification, timestamp, user, archive, conversion and document
 * service, reached by HTTP POST. Each service method checks that a base URL was set and calls
 * ensureLoggedIn. It then sends either a URL-encoded form body through sendRequest or a
 * file-capable ApiRequest built by createRequest, and turns the XML-like reply into a result
 * object or an exception. The instance keeps shared mutable state across calls: the session
 * cookie, replaced whenever a reply supplies one, and the username and password that login stores
 * so ensureLoggedIn can log in again when the server reports no live session. Callers must call
 * setSignArtUrl first, otherwise the service methods throw IllegalStateException. Failures surface
 * per method: some return a response marked with status code 100, some return null or false, and
 * others throw SignArtApiException or RuntimeException.
 */
package tr.melvilia.msign.client.api;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import tr.melvilia.msign.client.api.domain.ContentReference;
import tr.melvilia.msign.client.api.domain.ConversionResponse;
import tr.melvilia.msign.client.api.domain.CrlResponse;
import tr.melvilia.msign.client.api.domain.DigestAlgorithm;
import tr.melvilia.msign.client.api.domain.DocumentResponse;
import tr.melvilia.msign.client.api.domain.EndUserInfo;
import tr.melvilia.msign.client.api.domain.FingerPrintRequest;
import tr.melvilia.msign.client.api.domain.FingerPrintResponse;
import tr.melvilia.msign.client.api.domain.FormalDocument;
import tr.melvilia.msign.client.api.domain.MobileSignCertificate;
import tr.melvilia.msign.client.api.domain.MobileSignRequest;
import tr.melvilia.msign.client.api.domain.MobileSignResponse;
import tr.melvilia.msign.client.api.domain.OcspResponse;
import tr.melvilia.msign.client.api.domain.QueryCertificateResponse;
import tr.melvilia.msign.client.api.domain.SignArtUser;
import tr.melvilia.msign.client.api.domain.SignArtUserAttribute;
import tr.melvilia.msign.client.api.domain.SignaturePolicyIdentifier;
import tr.melvilia.msign.client.api.domain.SignatureRequest;
import tr.melvilia.msign.client.api.domain.SignatureResponse;
import tr.melvilia.msign.client.api.domain.SignedAttributes;
import tr.melvilia.msign.client.api.domain.SignerLocation;
import tr.melvilia.msign.client.api.domain.TimestampResponse;
import tr.melvilia.msign.client.api.domain.TimestampVerificationResult;
import tr.melvilia.msign.client.api.domain.verification.CertificateVerificationResult;
import tr.melvilia.msign.client.api.domain.verification.SignatureVerificationResult;
import tr.melvilia.msign.client.api.domain.verification.SimpleXmlParser;
import tr.melvilia.msign.client.api.util.PdfSigner;
import tr.melvilia.msign.client.api.util.PdfVerificationResult;
import tr.melvilia.msign.client.api.util.PdfVerifier;

/**
 * <h1>SignArt Client API</h1>
 * <p>
 * Bu sinif SignArt WebServislerinin Java arayuzunu ifade eder.
 * </p> 
 * <p>
 * Bu sinifin metodlarini kullanabilmek icin oncelikle {@link #setSignArtUrl(String)} metodu ile SignArt WebServis urlinin belirlenmesi gerekmektedir. Daha sonra
 * SignArt'ta yetkisi bulunan bir kullanici ile {@link #login(String, String)} metodu kullanilarak login islemi gerceklestirilir.
 * </p>
 * <p>
 * Diger metodlar cagrildiginda oturum kontrol edilir ve gerekirse kayitli kullanici adi parola ile yeniden login yapilir. Var olan
 * bir oturumu sonlandirmak icin {@link #logout()} metodu kullanilabilir.
 * </p> 
 */
public class SignArtClientAPI implements Serializable {
    /**
     * SignArt baglanti cookie
     */
    private String cookie = "";
    
    /**
     * Sorun giderme amacli hata mesajlarini yazdirma
     */
    private boolean debugMode;
    
    /**
     * SignArt kullanici adi
     */
    private String username;
    
    /**
     * SignArt kullanici parolasi
     */
    private String password;
    
    /**
     * Zaman damgasi isteme bayrak degeri
     */
    public static final int TIMESTAMP_SIGNATURE = 1 << 2;
    
    /**
     * CAdES-X Long imza bayragi
     */
    public static final int CADES_X_LONG = 1 << 7;
    
    /**
     * CAdES-X Long Type 1 imza bayragi
     */
    public static final int CADES_X_LONG_T1 = CADES_X_LONG + (1 << 8);
    
    /**
     * CAdES-X Long Type 2 imza bayragi
     */
    public static final int CADES_X_LONG_T2 = CADES_X_LONG + (1 << 10);
    
    /**
     * ESC icermeyen CAdES-A imza bayragi
     */
    public static final int CADES_A_NOESC = CADES_X_LONG + (1 << 9);
    
    /**
     * CAdES-A imza bayragi
     */
    public static final int CADES_A = CADES_A_NOESC + (1 << 8);
    
    /**
     * PAdES LTV donusum bayragi
     */
    public static final int PADES_LTV = (1 << 12) + (1 << 11);
    
    /**
     * SHA-1 Ozet Algoritma OID
     */
    public static final String DIGEST_SHA1 = "1.3.14.3.2.26";
    
    /**
     * SHA-256 Ozet Algoritma OID
     */
    public static final String DIGEST_SHA2 = "2.16.840.1.101.3.4.2.1";

    /**
     * RSA Sifreleme Algoritma OID
     */
    public static final String ENCRYPTION_RSA = "1.2.840.113549.1.1.1";
    
    /**
     * Conversion option values sent as the options parameter of the conversion endpoint. Value 0
     * sets no bit, so PDF is the choice expressed by leaving the format bit clear.
     */
    public static final int CONVERSION_OPTION_PDF = 0;
    /**
     * Value 1 is bit 0. When convertStreams forces the binary bit on, SWF is sent as 1 + 2 = 3.
     */
    public static final int CONVERSION_OPTION_SWF = 1;
    /**
     * Value 2 is bit 1. Both conversion methods send it because their reader expects a text header
     * ending at a <converted-data> line, followed by raw bytes that are copied to the caller's
     * stream unchanged.
     */
    public static final int CONVERSION_OPTION_BINARY_RESPONSE = 2;

    /**
     * Algoritma ID - Algoritma Adi kodlarinin eslesmesi
     */
    private static final Map ALGORITHM_NAMES;
    
    static {
        // Filled once in this static initialiser and not written anywhere else in the class, so
        // getAlgorithmName only ever reads it.
        ALGORITHM_NAMES = new HashMap();
        // Keys are the OID strings of the digest constants, so getAlgorithmName(DIGEST_SHA1)
        // returns "SHA-1" and getAlgorithmName(DIGEST_SHA2) returns "SHA-256".
        ALGORITHM_NAMES.put(DIGEST_SHA1, "SHA-1");
        // Only the two digest OIDs are mapped. ENCRYPTION_RSA and any other text look up to null.
        ALGORITHM_NAMES.put(DIGEST_SHA2, "SHA-256");
    }
    
    /**
     * SignArt Url
     */
    private String signArtUrl = null;

    /**
     * SignArt Server'a baglanti timeout suresi
     */
    private int signArtConnectTimeout = 240000;
    
    /**
     * SignArt'tan gelen sonucun okunmasi icin okuma timeout suresi
     */
    private int signArtReadTimeout = 240000;

    /**
     * SignArt WebService Urlinin belirlenmesi
     * 
     * @param signArtUrl SignArt Url
     */
    public void setSignArtUrl(final String signArtUrl) {
        this.signArtUrl = signArtUrl;
    }
    
    /**
     * Oturumun acik olup olmadigini kontrol eder, acik degilse kayitli kullanici adi parola ile yeniden giris yapar
     */
    private void ensureLoggedIn() {
        // Asks the login endpoint with action=check whether the current session is still live. The
        // session is identified only by the cookie that sendRequest attaches, so this check
        // depends on the cookie stored from the last reply that carried one.
        try {
            String data = "action=check";
            String result = readAll(sendRequest(buildUrl("/aa/login.htm"), data));
    
            // Stays empty when the reply has no status-code tag. The comparison below then fails,
            // and a full login is attempted.
            String statusCode = "";
    
            // Splitting on both angle brackets turns <status-code>0</status-code> into the tokens
            // status-code, 0 and /status-code, so the token that follows a tag name is that tag's
            // text.
            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                // startsWith matches by prefix, and closing tags begin with a slash, so only the
                // opening tag selects the next token as the value.
                if (nextToken.startsWith("status-code")) {
                    statusCode = tk.nextToken();
                }
            }

            // Status code 0 means the session is live and nothing more is sent. Any other code,
            // including an empty one from a reply without the tag, falls through to a full login.
            if (statusCode.equals("0")) {
                return;
            }
            else {
                // Logs in again with the credentials stored by the last login or loginSignArt
                // call. The boolean result is ignored, and the calling operation sends its own
                // request either way.
                login(username, password);
            }
        }
        catch (IOException e) {
            // A network failure during the check is swallowed, printed only in debug mode, so the
            // calling operation still goes on and reports its own outcome.
            if (debugMode) {
                e.printStackTrace();
            }
        }
    }

    /**
     * SignArt Sunucusuna kullanici adi parola ile baglanarak genel islem yapma yetkisi alir
     * 
     * @param username SignArt kullanici adi
     * @param password SignArt kullanici parolasi
     * @return Login basarili ise true, degilse false
     */
    public boolean login(final String username, final String password) {
        // Guard repeated at the top of every service call. Without a base URL, buildUrl would
        // concatenate the text null with the path and fail with an unchecked exception instead of
        // this clearer one.
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        // The credentials are stored before the request is sent. Even rejected credentials
        // therefore become the ones ensureLoggedIn retries with later.
        this.username = username;
        this.password = password;
        try {
            // String.valueOf turns a null name or password into the text null instead of throwing.
            // URL encoding keeps characters such as &, = or + inside a value from being read as
            // form separators or spaces by the server.
            String data = "username=" + URLEncoder.encode(String.valueOf(username), "UTF-8")
                    + "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8");
            // sendRequest stores the Set-Cookie header of this reply, which is how the new session
            // cookie reaches every later call on this instance.
            String result = readAll(sendRequest(buildUrl("/aa/login.htm"), data));
    
            String statusCode = "";
            String statusMessage = "";
    
            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                // The result tag's value is consumed and dropped. Success is decided only by the
                // status code below.
                if (nextToken.startsWith("result")) {
                    tk.nextToken();
                }
                if (nextToken.startsWith("status-code")) {
                    statusCode = tk.nextToken();
                }
                if (nextToken.startsWith("status-message")) {
                    statusMessage = tk.nextToken();
                }
            }

            // Status code 0 is the only success value. Any other code, or a missing one, returns
            // false after optional debug output with the code and message.
            if (statusCode.equals("0")) {
                return true;
            }
            else {
                if (debugMode) {
                    System.out.println("Login status: " + statusCode + " - "
                            + statusMessage);
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            // Encoding and I/O failures are hidden unless debugMode is set, and the method then
            // returns false, just as for a rejected login.
            if (debugMode) {
                e.printStackTrace();
            }
        }
        catch (IOException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
    
        return false;
    }

    /**
     * SignArt Sunucusuna kullanici adi parola ile baglanarak genel islem yapma yetkisi alir
     * 
     * @param username SignArt kullanici adi
     * @param password SignArt kullanici parolasi
     * @throws SignArtApiException Login basarisiz ise
     */
    public void loginSignArt(final String username, final String password) throws SignArtApiException {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        // Same credential storage, request and token parsing as login. The difference is that
        // every failure becomes a SignArtApiException instead of a false return.
        this.username = username;
        this.password = password;
        try {
            String data = "username=" + URLEncoder.encode(String.valueOf(username), "UTF-8")
                    + "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8");
            String result = readAll(sendRequest(buildUrl("/aa/login.htm"), data));
    
            String statusCode = "";
            String statusMessage = "";
    
            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    tk.nextToken();
                }
                if (nextToken.startsWith("status-code")) {
                    statusCode = tk.nextToken();
                }
                if (nextToken.startsWith("status-message")) {
                    statusMessage = tk.nextToken();
                }
            }

            // A non-zero or missing status code throws with the server's code as the exception
            // code. The message includes the status message and the whole raw reply.
            if (!statusCode.equals("0")) {
                throw new SignArtApiException(statusCode, "Cannot login to SignArt. StatusCode: "
                        + statusCode + " StatusMessage: " + statusMessage + "ResultString: "+ result, null);
            }
        }
        catch (UnsupportedEncodingException e) {
            // The fixed codes lg-1 (encoding) and lg-2 (I/O) separate local failures from the
            // server status codes carried by the exception above.
            throw new SignArtApiException("lg-1", "An error occured while logging in to SignArt. "
                    + e.getMessage(), e);
        }
        catch (IOException e) {
            throw new SignArtApiException("lg-2", "An error occured while logging in to SignArt. "
                    + e.getMessage(), e);
        }
    }

    /**
     * SignArt'taki islemleriniz bittiginde bu metodu kullanarak SignArt'tan ayrilabilirsiniz
     * 
     * @return logout islemi basarili ise true, degilse false
     */
    public boolean logout() {
        // Same URL guard as the service calls. logout does not call ensureLoggedIn, since there is
        // no point reviving a session only to end it.
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }

        try {
            // An empty body is posted. The session to end is identified only by the cookie that
            // sendRequest attaches.
            String result = readAll(sendRequest(buildUrl("/aa/logout.htm"), ""));
    
            String statusCode = "";
            String statusMessage = "";
    
            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    tk.nextToken();
                }
                if (nextToken.startsWith("status-code")) {
                    statusCode = tk.nextToken();
                }
                if (nextToken.startsWith("status-message")) {
                    statusMessage = tk.nextToken();
                }
            }

            // Returns true only for status code 0. The stored credentials stay in place, so a
            // later operation's ensureLoggedIn can log in again with them.
            if (statusCode.equals("0")) {
                return true;
            }
            else {
                if (debugMode) {
                    System.out.println("Logout status: " + statusCode + " - "
                            + statusMessage);
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
        catch (IOException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
    
        return false;
    }
    
    /**
     * Son kullanici bilgisi olmadan {@link #requestFingerPrint(FingerPrintRequest, EndUserInfo)} metodunu cagirir.
     * 
     * @param fingerPrintRequest Parmak izi istegi parametreleri
     * @return Islem sonucu ve imzalanacak veri
     */
    public FingerPrintResponse requestFingerPrint(final FingerPrintRequest fingerPrintRequest) {
        // Delegates with null end-user info, which appendEndUserInfo treats as adding no extra
        // fields.
        return requestFingerPrint(fingerPrintRequest, null);
    }
    
    /**
     * Mesajin imzalanmasi icin gerekli parmak izini (imzalanacak veriyi) SignArt Sunucusundan alir.
     * 
     * @param fingerPrintRequest Parmak izi istegi parametreleri
     * @param endUserInfo Son kullanici bilgisi
     * @return Islem sonucu ve imzalanacak veri
     */
    public FingerPrintResponse requestFingerPrint(final FingerPrintRequest fingerPrintRequest, final EndUserInfo endUserInfo) {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        // Runs before the body is built, so a session check, and possibly a login request, go out
        // before the fingerprint request itself.
        ensureLoggedIn();
        
        try {
            // The options value is a sum of distinct flag bits: serial 2, embed CRL 8, include
            // algorithm id 32, certificate reference 64. Because no bit repeats, adding equals OR.
            // For example, embed CRL plus serial gives 8 + 2 = 10, and all four give 106.
            int requestOptions = 0;
            if (fingerPrintRequest.isEmbedCrl()) {
                requestOptions += 0x8;
            }
            if (fingerPrintRequest.isIncludeAlgorithmId()) {
                requestOptions += 0x20;
            }
            if (fingerPrintRequest.isCertificateReference()) {
                requestOptions += 0x40;
            }
            if (fingerPrintRequest.isSerialSignature()) {
                requestOptions += 2;
            }
    
            // The raw digest bytes are Base64-encoded and then URL-encoded. Base64 text can
            // contain + and /, and a form parser would read an unencoded + as a space.
            String encMessageDigest = Base64.encodeBytes(fingerPrintRequest.getMessageDigest());
    
            String messageDigest = URLEncoder.encode(encMessageDigest, "UTF-8");
            String digestAlgorithm = URLEncoder.encode(fingerPrintRequest.getDigestAlgorithm(), "UTF-8");
            String signingCertificate = URLEncoder.encode(fingerPrintRequest.getSigningCertificate(), "UTF-8");
            // A missing signing time is sent as 0. Otherwise the value is milliseconds since the
            // epoch from Date.getTime; for example, one second after the epoch becomes 1000.
            String signingTime = (fingerPrintRequest.getSigningTime() == null ? "0" : URLEncoder.encode(String.valueOf(fingerPrintRequest.getSigningTime().getTime()), "UTF-8"));
    
            // The optional text fields follow one rule: null or whitespace-only becomes an empty
            // value, and anything else is URL-encoded untrimmed, so leading spaces on a real value
            // are kept.
            String ocspResponse = (fingerPrintRequest.getOcspResponse() == null || fingerPrintRequest.getOcspResponse().trim().equals("") ? "" : URLEncoder.encode(fingerPrintRequest.getOcspResponse(), "UTF-8"));
            String ctype = (fingerPrintRequest.getCommitmentType() == null || fingerPrintRequest.getCommitmentType().trim().equals("") ? "" : URLEncoder.encode(fingerPrintRequest.getCommitmentType(), "UTF-8"));
            // The three location fields are read from one SignerLocation. If that object is null,
            // all three are sent empty; otherwise each falls back to empty on its own.
            String country = (fingerPrintRequest.getSignerLocation() == null || fingerPrintRequest.getSignerLocation().getCountryName() == null || fingerPrintRequest.getSignerLocation().getCountryName().trim().equals("") ? "" : URLEncoder.encode(fingerPrintRequest.getSignerLocation().getCountryName(), "UTF-8"));
            String locality = (fingerPrintRequest.getSignerLocation() == null || fingerPrintRequest.getSignerLocation().getLocalityName() == null || fingerPrintRequest.getSignerLocation().getLocalityName().trim().equals("") ? "" : URLEncoder.encode(fingerPrintRequest.getSignerLocation().getLocalityName(), "UTF-8"));
            String postalAddress = (fingerPrintRequest.getSignerLocation() == null || fingerPrintRequest.getSignerLocation().getPostalAddress() == null || fingerPrintRequest.getSignerLocation().getPostalAddress().trim().equals("") ? "" : URLEncoder.encode(fingerPrintRequest.getSignerLocation().getPostalAddress(), "UTF-8"));
            // The getter name is used as spelled on the request type. Its value follows the same
            // blank-to-empty rule as the other text fields.
            String contentIdentifier = (fingerPrintRequest.getContentIndentifier() == null || fingerPrintRequest.getContentIndentifier().trim().equals("") ? "" : URLEncoder.encode(fingerPrintRequest.getContentIndentifier(), "UTF-8"));
            String contentHintDescription = (fingerPrintRequest.getContentHintDescription() == null || fingerPrintRequest.getContentHintDescription().trim().equals("") ? "" : URLEncoder.encode(fingerPrintRequest.getContentHintDescription(), "UTF-8"));
            // The three content-reference fields come from one ContentReference and are empty when
            // it is null, each otherwise checked on its own.
            String otherContentType = (fingerPrintRequest.getContentReference() == null || fingerPrintRequest.getContentReference().getOtherContentType() == null || fingerPrintRequest.getContentReference().getOtherContentType().trim().equals("") ? "" : URLEncoder.encode(fingerPrintRequest.getContentReference().getOtherContentType(), "UTF-8"));
            String otherContentIdentifier = (fingerPrintRequest.getContentReference() == null || fingerPrintRequest.getContentReference().getOtherContentIdentifier() == null || fingerPrintRequest.getContentReference().getOtherContentIdentifier().trim().equals("") ? "" : URLEncoder.encode(fingerPrintRequest.getContentReference().getOtherContentIdentifier(), "UTF-8"));
            String otherSignatureValue = (fingerPrintRequest.getContentReference() == null || fingerPrintRequest.getContentReference().getOtherSignatureValue() == null || fingerPrintRequest.getContentReference().getOtherSignatureValue().trim().equals("") ? "" : URLEncoder.encode(fingerPrintRequest.getContentReference().getOtherSignatureValue(), "UTF-8"));
            // The content timestamp is binary, so it is Base64-encoded before URL encoding. Only
            // null blanks it; an empty array is still encoded.
            String contentTimestamp = (fingerPrintRequest.getContentTimestamp() == null ? "" : URLEncoder.encode(Base64.encodeBytes(fingerPrintRequest.getContentTimestamp()), "UTF-8"));
            String claimedRole =(fingerPrintRequest.getClaimedRole() == null || fingerPrintRequest.getClaimedRole().trim().equals("") ? "" : URLEncoder.encode(fingerPrintRequest.getClaimedRole(), "UTF-8"));
            // The four signature-policy fields come from one SignaturePolicyIdentifier. Each falls
            // back to empty independently when the identifier or that field is null or blank.
            String signaturePolicyOID = (fingerPrintRequest.getSignaturePolicyIdentifier() == null || 
                    fingerPrintRequest.getSignaturePolicyIdentifier().getSignaturePolicyOID() == null  ||
                    fingerPrintRequest.getSignaturePolicyIdentifier().getSignaturePolicyOID().trim().equals("")
                    ? "" : URLEncoder.encode(fingerPrintRequest.getSignaturePolicyIdentifier().getSignaturePolicyOID(), "UTF-8"));
            String hashAlgorithmOID = (fingerPrintRequest.getSignaturePolicyIdentifier() == null || 
                    fingerPrintRequest.getSignaturePolicyIdentifier().getHashAlgorithmOID() == null ||
                    fingerPrintRequest.getSignaturePolicyIdentifier().getHashAlgorithmOID().trim().equals("")
                    ? "" : URLEncoder.encode(fingerPrintRequest.getSignaturePolicyIdentifier().getHashAlgorithmOID(), "UTF-8"));
            String hashValue = (fingerPrintRequest.getSignaturePolicyIdentifier() == null || 
                    fingerPrintRequest.getSignaturePolicyIdentifier().getHashValue() == null ||
                    fingerPrintRequest.getSignaturePolicyIdentifier().getHashValue().trim().equals("")
                    ? "" : URLEncoder.encode(fingerPrintRequest.getSignaturePolicyIdentifier().getHashValue(), "UTF-8"));
            String spuri = (fingerPrintRequest.getSignaturePolicyIdentifier() == null || 
                    fingerPrintRequest.getSignaturePolicyIdentifier().getSpuri() == null ||
                    fingerPrintRequest.getSignaturePolicyIdentifier().getSpuri().trim().equals("")
                    ? "" : URLEncoder.encode(fingerPrintRequest.getSignaturePolicyIdentifier().getSpuri(), "UTF-8"));
    
            // Every key is written even when its value is empty, so the server receives the full
            // field set in a fixed order. The first three groups are joined with & before any
            // end-user fields.
            String data = "messageDigest=" + messageDigest + "&signingCertificate="
                    + signingCertificate + "&signingTime=" + signingTime
                    + "&ocspResponse=" + ocspResponse + "&options="
                    + requestOptions + "&digestAlgorithm=" + digestAlgorithm;
            
            data += "&commitmentType=" + ctype
                    + "&countryName=" + country
                    + "&localityName=" + locality
                    + "&postalAddress=" + postalAddress
                    + "&contentIdentifier=" + contentIdentifier
                    + "&contentHintDescription=" + contentHintDescription
                    + "&otherContentIdentifier=" + otherContentIdentifier
                    + "&otherContentType=" + otherContentType
                    + "&otherSignatureValue=" + otherSignatureValue
                    + "&contentTimestamp=" + contentTimestamp
                    + "&claimedRole=" + claimedRole;
            
            data += "&signaturePolicyOID=" + signaturePolicyOID
                    + "&hashAlgorithmOID=" + hashAlgorithmOID
                    + "&hashValue=" + hashValue
                    + "&spuri=" + spuri;
            
            // End-user fields, when present, are appended after all signature fields. Each starts
            // with its own ampersand, which relies on data already holding fields.
            data =  appendEndUserInfo(data, endUserInfo);
            String result = readAll(sendRequest(buildUrl("/api/requestFingerPrint.htm"), data));

            FingerPrintResponse resp = new FingerPrintResponse();
    
            // Parsed with the same bracket tokenizer as login. result is true only for the exact
            // text true; anything else, including TRUE, sets false.
            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    resp.setResult(tk.nextToken().equals("true"));
                }
                if (nextToken.startsWith("status-code")) {
                    resp.setStatusCode(tk.nextToken());
                }
                if (nextToken.startsWith("status-message")) {
                    resp.setStatusMessage(tk.nextToken());
                }
                // The data to sign is kept as the text the server sent, with no decoding in this
                // method.
                if (nextToken.startsWith("data-to-sign")) {
                    resp.setDataToSign(tk.nextToken());
                }
            }

            return resp;
        }
        catch (UnsupportedEncodingException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
        catch (IOException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
    
        // Reached only after a swallowed encoding or I/O exception. The caller receives a failure
        // object with the local code 100 and a fixed message instead of an exception.
        FingerPrintResponse response = new FingerPrintResponse();
        response.setResult(false);
        response.setStatusCode("100");
        response.setStatusMessage("Error accessing SignArt service");
        return response;
    }

    
    /**
     * Son kullanici bilgisi olmadan {@link #mobileSign(MobileSignRequest, EndUserInfo)} metodunu cagirir.
     * 
     * @param mobileSignRequest Mobil imza istegi parametreleri
     * @return Islem sonucu, imza ve sertifika
     */
    public MobileSignResponse mobileSign(final MobileSignRequest mobileSignRequest) {
        // Delegates with null end-user info.
        return mobileSign(mobileSignRequest, null);
    }

    /**
     * Verilen telefon numarasi uzerinden SignArt sunucusuna mobil imza istegi gonderir.
     * 
     * @param mobileSignRequest Mobil imza istegi parametreleri
     * @param endUserInfo Son kullanici bilgisi
     * @return Islem sonucu, imza ve sertifika
     */
    public MobileSignResponse mobileSign(final MobileSignRequest mobileSignRequest, final EndUserInfo endUserInfo) {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        // The session check runs before the phone request is built and sent.
        ensureLoggedIn();
        
        try {
    
            // Each text field of the request is URL-encoded before being joined into the body. The
            // timeout is an int and is sent as plain decimal digits.
            String dataToBeSigned = URLEncoder.encode(mobileSignRequest.getDataToSign(), "UTF-8");
            String textToBeDisplayed = URLEncoder.encode(mobileSignRequest.getDescription(), "UTF-8");
            String phoneNumber = URLEncoder.encode(mobileSignRequest.getPhoneNumber(), "UTF-8");
            String timeOut = String.valueOf(mobileSignRequest.getTimeOut());
            String logDescription = URLEncoder.encode(mobileSignRequest.getLogDescription(), "UTF-8");
            String operator = URLEncoder.encode(mobileSignRequest.getOperator(), "UTF-8");
            // The digest algorithm object supplies the text sent as the algorithm parameter
            // through its getAlgorithm method.
            String algorithm = URLEncoder.encode(mobileSignRequest.getDigestAlgorithm().getAlgorithm(), "UTF-8");
                    
            String data = "phoneNumber=" + phoneNumber + "&spamCode=" + URLEncoder.encode(String.valueOf(password), "UTF-8") + "&timeOut="
                + timeOut + "&dataToBeSigned=" + dataToBeSigned + "&textToBeDisplayed="
                + textToBeDisplayed+ "&logDescription=" + logDescription + "&operator="
                + operator + "&algorithm=" + algorithm;
           
            data = appendEndUserInfo(data, endUserInfo);
            
            // The request timeout is in seconds, and multiplied by 1000 it must not exceed the
            // read timeout. For example, 120 s gives 120000 ms, which passes the 240000 ms
            // default, while 300 s gives 300000 ms and throws.
            int timeOutMilliseconds = mobileSignRequest.getTimeOut()*1000;
            if (timeOutMilliseconds > signArtReadTimeout) {
                // This IllegalStateException is not one of the caught types below, so it reaches
                // the caller. ensureLoggedIn has already run, but the signing request itself is
                // never sent.
                throw new IllegalStateException("Mobil imza zaman aşımı süresi SignArt Sunucusuna bağlanma zaman aşımı süresinden kısa olamaz. " +
                		"Mobil İmza zaman aşımı süresi: " + timeOutMilliseconds + " ms. " +
                		"Okuma zaman aşımı süresi: " + signArtReadTimeout + " ms.");
            }
            
            // The reply is read in full through readAll, so the call blocks until the server
            // answers or the read timeout ends the wait.
            String result = readAll(sendRequest(buildUrl("/bssp/mobileSign.htm"), data));
    
            MobileSignResponse response = new MobileSignResponse();
    
            // Tags are matched by prefix, so the signature and certificate checks also take the
            // value of any tag whose name begins with those words. A later match overwrites an
            // earlier one through the setter.
            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    response.setResult(tk.nextToken().equals("true"));
                }
                if (nextToken.startsWith("status-code")) {
                    response.setStatusCode(tk.nextToken());
                }
                if (nextToken.startsWith("status-message")) {
                    response.setStatusMessage(tk.nextToken());
                }
                if (nextToken.startsWith("signature")) {
                    response.setSignature(tk.nextToken());
                }
                if (nextToken.startsWith("certificate")) {
                    response.setCertificate(tk.nextToken());
                }
            }

            return response;
        }
        catch (UnsupportedEncodingException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
        catch (IOException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
    
        // Fallback after a swallowed exception: result false, local code 100 and a fixed message,
        // the same shape as the fingerprint fallback.
        MobileSignResponse response = new MobileSignResponse();
        response.setResult(false);
        response.setStatusCode("100");
        response.setStatusMessage("Error accessing SignArt service");
        return response;
    }

    /**
     * Son kullanici bilgisi olmadan {@link #requestSignature(SignatureRequest, EndUserInfo)} metodunu cagirir.
     * 
     * @param signatureRequest Imza istegi parametreleri 
     * @return SignArt imza cevabi
     */
    public SignatureResponse requestSignature(final SignatureRequest signatureRequest) {
        // Delegates with null end-user info.
        return requestSignature(signatureRequest, null);
    }
    
    /**
     * SignArt Sunucusuna CMS imza olusturulmasi amaciyla istek gonderir.
     * <p>Daha detayli aciklama icin {@link SignatureRequest} sinifina bakiniz.
     * </p>
     * 
     * @param signatureRequest Imza istegi parametreleri
     * @param endUserInfo Son kullanici bilgisi
     * @return SignArt imza cevabi
     */
    public SignatureResponse requestSignature(final SignatureRequest signatureRequest, final EndUserInfo endUserInfo) {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        // Session check before the multipart request is assembled.
        ensureLoggedIn();
        
        try {
            // The options value is a sum of flags: parallel 1, serial 2, timestamp 4, embed CRL 8,
            // PDF 16, plus the extended-format value. A timestamped request with embedded CRL
            // gives 4 + 8 = 12 before the extended format is added.
            int requestOptions = 0;
            if (signatureRequest.isParallelSignature())
                requestOptions++;
            if (signatureRequest.isSerialSignature())
                requestOptions += 0x2;
            if (signatureRequest.isTimeStampSignature())
                requestOptions += TIMESTAMP_SIGNATURE;
            if (signatureRequest.isEmbedCrl())
                requestOptions += 0x8;
            if (signatureRequest.isPdfSignature())
                requestOptions += 0x10;
            // The extended format is added as is. The class constants use only bits 128 and above,
            // for example CADES_A = 896 = 128 + 256 + 512, so they do not overlap the low flags 1
            // to 16. A timestamped CAdES-X Long request therefore sends 4 + 128 = 132.
            requestOptions += signatureRequest.getExtendedSignatureFormat();

            // Uses ApiRequest instead of sendRequest because binary content may go up as a file
            // part. The stored cookie is attached first so the request runs in the current
            // session.
            final ApiRequest conn = createRequest("/api/requestSignature.htm");
            conn.setCookie(cookie);

            // Here the digest is only Base64-encoded. Unlike the form-body calls, this method
            // applies no URL encoding to any parameter.
            conn.addParameter("messageDigest", Base64.encodeBytes(signatureRequest.getMessageDigest()));
            conn.addParameter("signingCertificate", signatureRequest.getSigningCertificate());
            // A missing signing time is sent as 0, otherwise as epoch milliseconds.
            conn.addParameter("signingTime", (signatureRequest.getSigningTime() == null ? "0" : String.valueOf(signatureRequest.getSigningTime().getTime())));
            // The OCSP response parameter is left out entirely when null or blank, unlike the
            // other text fields, which are sent empty.
            if (signatureRequest.getOcspResponse() != null && !signatureRequest.getOcspResponse().trim().equals("")) {
                conn.addParameter("ocspResponse", signatureRequest.getOcspResponse());
            }
            // The text form of the encapsulated content takes precedence. The byte form is
            // uploaded as file part file0 only when the text form is null, and neither is sent
            // when both are null.
            if (signatureRequest.getEncapsulatedContent() != null) {
                conn.addParameter("encapsulatedContent", signatureRequest.getEncapsulatedContent());
            }
            else if (signatureRequest.getEncapsulatedContentAlt() != null) {
                conn.addFile("encapsulatedContent", "file0", new ByteArrayInputStream(signatureRequest.getEncapsulatedContentAlt()));
            }
            conn.addParameter("digestAlgorithm", signatureRequest.getDigestAlgorithm());
            conn.addParameter("signatureAlgorithm", signatureRequest.getSignatureAlgorithm());
            conn.addParameter("signature", signatureRequest.getSignature());
            conn.addParameter("options", String.valueOf(requestOptions));
            // The serial signer path is turned into text by a static helper on SignatureRequest
            // before sending.
            conn.addParameter("serialSignerPath", SignatureRequest.toSerialSignerPathStr(signatureRequest.getSerialSignerPath()));
            // Commitment type, content identifier, content hint and claimed role are only
            // null-checked, so whitespace-only values are sent unchanged. The location,
            // content-reference and policy fields below are also blanked when whitespace-only.
            conn.addParameter("commitmentType", (signatureRequest.getCommitmentType() == null ? "" : signatureRequest.getCommitmentType()));
            conn.addParameter("countryName", (signatureRequest.getSignerLocation() == null || signatureRequest.getSignerLocation().getCountryName() == null || signatureRequest.getSignerLocation().getCountryName().trim().equals("") ? "" : signatureRequest.getSignerLocation().getCountryName()));
            conn.addParameter("localityName", (signatureRequest.getSignerLocation() == null || signatureRequest.getSignerLocation().getLocalityName() == null || signatureRequest.getSignerLocation().getLocalityName().trim().equals("") ? "" : signatureRequest.getSignerLocation().getLocalityName()));
            conn.addParameter("postalAddress", (signatureRequest.getSignerLocation() == null || signatureRequest.getSignerLocation().getPostalAddress() == null || signatureRequest.getSignerLocation().getPostalAddress().trim().equals("") ? "" : signatureRequest.getSignerLocation().getPostalAddress()));
            conn.addParameter("contentIdentifier", (signatureRequest.getContentIndentifier() == null ? "" : signatureRequest.getContentIndentifier()));
            conn.addParameter("contentHintDescription", (signatureRequest.getContentHintDescription() == null ? "" : signatureRequest.getContentHintDescription()));
            conn.addParameter("otherContentType", (signatureRequest.getContentReference() == null || signatureRequest.getContentReference().getOtherContentType() == null || signatureRequest.getContentReference().getOtherContentType().trim().equals("")? "" : signatureRequest.getContentReference().getOtherContentType()));
            conn.addParameter("otherContentIdentifier", (signatureRequest.getContentReference() == null || signatureRequest.getContentReference().getOtherContentIdentifier() == null || signatureRequest.getContentReference().getOtherContentIdentifier().trim().equals("")? "" : signatureRequest.getContentReference().getOtherContentIdentifier()));
            conn.addParameter("otherSignatureValue", (signatureRequest.getContentReference() == null || signatureRequest.getContentReference().getOtherSignatureValue() == null || signatureRequest.getContentReference().getOtherSignatureValue().trim().equals("")? "" : signatureRequest.getContentReference().getOtherSignatureValue()));
            conn.addParameter("contentTimestamp", (signatureRequest.getContentTimestamp() == null ? "" : Base64.encodeBytes(signatureRequest.getContentTimestamp())));
            conn.addParameter("claimedRole", (signatureRequest.getClaimedRole() == null ? "" : signatureRequest.getClaimedRole()));
            
            conn.addParameter("signaturePolicyOID", (signatureRequest.getSignaturePolicyIdentifier() == null || signatureRequest.getSignaturePolicyIdentifier().getSignaturePolicyOID() == null  || signatureRequest.getSignaturePolicyIdentifier().getSignaturePolicyOID().trim().equals("")? "" : signatureRequest.getSignaturePolicyIdentifier().getSignaturePolicyOID()));
            conn.addParameter("hashAlgorithmOID", (signatureRequest.getSignaturePolicyIdentifier() == null || signatureRequest.getSignaturePolicyIdentifier().getHashAlgorithmOID() == null || signatureRequest.getSignaturePolicyIdentifier().getHashAlgorithmOID().trim().equals("")? "" : signatureRequest.getSignaturePolicyIdentifier().getHashAlgorithmOID()));
            conn.addParameter("hashValue", (signatureRequest.getSignaturePolicyIdentifier() == null || signatureRequest.getSignaturePolicyIdentifier().getHashValue() == null || signatureRequest.getSignaturePolicyIdentifier().getHashValue().trim().equals("")? "" : signatureRequest.getSignaturePolicyIdentifier().getHashValue()));
            conn.addParameter("spuri", (signatureRequest.getSignaturePolicyIdentifier() == null || signatureRequest.getSignaturePolicyIdentifier().getSpuri() == null || signatureRequest.getSignaturePolicyIdentifier().getSpuri().trim().equals("")? "" : signatureRequest.getSignaturePolicyIdentifier().getSpuri()));
            // External content, when given, goes as file part file1, so it can be sent together
            // with encapsulated content in file0.
            if (signatureRequest.getExternalContent() != null) {
                conn.addFile("externalContent", "file1", new ByteArrayInputStream(signatureRequest.getExternalContent()));
            }

            // The detached flag is always sent, as the text true or false.
            conn.addParameter("detachedSignature", Boolean.toString(signatureRequest.isDetached()));

            addEndUserInfo(conn, endUserInfo);

            InputStream is = conn.getResponseStream();

            // The whole reply is read before the cookie is taken. A non-null cookie reported by
            // the request replaces the stored one for later calls.
            String result = readAll(is);
            if (conn.getCookie() != null) {
                cookie = conn.getCookie();
            }
            boolean resultBool;
            String statusCode;
            String statusMessage;
            String cmsSignedData;
            String signatureVerificationResult;
            // This reply is read with SimpleXmlParser rather than the bracket tokenizer. The true
            // flag is passed for tags whose content is handed to another parser, as the
            // verification result is below.
            SimpleXmlParser reader = new SimpleXmlParser(result);
            resultBool = reader.getTagContent("result", false).equals("true");
            statusCode = reader.getTagContent("status-code", false);
            statusMessage = reader.getTagContent("status-message", false);
            cmsSignedData = reader.getTagContent("cms-signed-data", false);
            signatureVerificationResult = reader.getTagContent("signature-verification-result", true);

            SignatureResponse response = new SignatureResponse();
    
            response.setResult(resultBool);
            response.setStatusCode(statusCode);
            response.setStatusMessage(statusMessage);
            // CMS data and the verification result are set only on success. On a false result they
            // stay unset, while status code and message are always copied.
            if (resultBool) {
                response.setCmsSignedData(cmsSignedData);
                response.setSignatureVerificationResult(new SignatureVerificationResult(signatureVerificationResult));
            }

            return response;
        }
        catch (UnsupportedEncodingException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
        catch (IOException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
    
        SignatureResponse response = new SignatureResponse();
        response.setResult(false);
        response.setStatusCode("100");
        response.setStatusMessage("Error accessing SignArt service");
        return response;
    }

    /**
     * Base64 kodlu imzayi dogrular.
     * 
     * @param signature Base64 kodlu imza
     * @param contentHash Imzalanan verinin ozeti
     * 
     * @return Imza dogrulama sonucu
     * @throws SignArtApiException Imza dogrulama sunucu tarafinda gerceklestirilirken olusan hatalar
     */
    public SignatureVerificationResult verifySignature(final String signature, final String contentHash) throws SignArtApiException {
        // Passes null for both end-user info and signature path, which resolves to the String
        // overload that Base64-decodes the signature.
        return verifySignature(signature, contentHash, null, null);
    }

    /**
     * Base64 kodlu imzayi dogrular.
     * 
     * @param signature Base64 kodlu imza
     * @param contentHash Imzalanan verinin ozeti
     * @param endUserInfo Son kullanici bilgisi
     * 
     * @return Imza dogrulama sonucu
     * @throws SignArtApiException Imza dogrulama sunucu tarafinda gerceklestirilirken olusan hatalar
     */
    public SignatureVerificationResult verifySignature(final String signature, final String contentHash, final EndUserInfo endUserInfo) throws SignArtApiException {
        // Decodes the Base64 text into bytes and wraps them in a stream, so every String overload
        // ends in the stream-based implementation.
        return verifySignature(new ByteArrayInputStream(Base64.decode(signature)), contentHash, endUserInfo, null);
    }

    /**
     * Base64 kodlu imzayi dogrular.
     * 
     * @param signature Base64 kodlu imza
     * @param contentHash Imzalanan verinin ozeti
     * @param endUserInfo Son kullanici bilgisi
     * @param signaturePath Dogrulanacak imza yolu
     * 
     * @return Imza dogrulama sonucu
     * @throws SignArtApiException Imza dogrulama sunucu tarafinda gerceklestirilirken olusan hatalar
     */
    public SignatureVerificationResult verifySignature(final String signature, final String contentHash, final EndUserInfo endUserInfo, final String signaturePath) throws SignArtApiException {
        // Same decoding as the previous overload, with the signature path passed through.
        return verifySignature(new ByteArrayInputStream(Base64.decode(signature)), contentHash, endUserInfo, signaturePath);
    }

    /**
     * Veri akisi olarak verilen imzayi dogrular.
     * 
     * @param signature Imza verisi
     * @param contentHash Imzalanan verinin ozeti
     * 
     * @return Imza dogrulama sonucu
     * @throws SignArtApiException Imza dogrulama sunucu tarafinda gerceklestirilirken olusan hatalar
     */
    public SignatureVerificationResult verifySignature(final InputStream signature, final String contentHash) throws SignArtApiException {
        // Delegates with no end-user info and no signature path.
        return verifySignature(signature, contentHash, null, null);
    }

    /**
     * Veri akisi olarak verilen imzayi dogrular.
     * 
     * @param signature Imza verisi
     * @param contentHash Imzalanan verinin ozeti
     * @param endUserInfo Son kullanici bilgisi
     * 
     * @return Imza dogrulama sonucu
     * @throws SignArtApiException Imza dogrulama sunucu tarafinda gerceklestirilirken olusan hatalar
     */
    public SignatureVerificationResult verifySignature(final InputStream signature, final String contentHash, final EndUserInfo endUserInfo) throws SignArtApiException {
        // Delegates with no signature path. The server then receives an empty signaturePath value.
        return verifySignature(signature, contentHash, endUserInfo, null);
    }

    /**
     * Veri akisi olarak verilen imzayi dogrular.
     * 
     * @param signature Imza verisi
     * @param contentHash Imzalanan verinin ozeti
     * @param endUserInfo Son kullanici bilgisi
     * @param signaturePath Dogrulanacak imza yolu
     * 
     * @return Imza dogrulama sonucu
     * @throws SignArtApiException Imza dogrulama sunucu tarafinda gerceklestirilirken olusan hatalar
     */
    public SignatureVerificationResult verifySignature(final InputStream signature, final String contentHash, final EndUserInfo endUserInfo, final String signaturePath) throws SignArtApiException {
        // Delegates with no content stream, so only contentHash is available to the server.
        return verifySignature(signature, contentHash, endUserInfo, signaturePath, null);
    }

    /**
     * Veri akisi olarak verilen imzayi dogrular.
     * 
     * @param signature Imza verisi
     * @param contentHash Imzalanan verinin ozeti
     * @param endUserInfo Son kullanici bilgisi
     * @param signaturePath Dogrulanacak imza yolu
     * @param content Imzalanan veri
     * 
     * @return Imza dogrulama sonucu
     * @throws SignArtApiException Imza dogrulama sunucu tarafinda gerceklestirilirken olusan hatalar
     */
    public SignatureVerificationResult verifySignature(final InputStream signature, final String contentHash, final EndUserInfo endUserInfo, final String signaturePath, final InputStream content) throws SignArtApiException {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }

        // Session check before the signature stream is read for upload.
        ensureLoggedIn();
    
        try {
            // Uses the second verification endpoint. The signature is uploaded as file part file0
            // and the optional content as file1.
            final ApiRequest request = createRequest("/api/verifySignature2.htm");
            request.setCookie(cookie);

            request.addFile("signature", "file0", signature);
            if (content != null) {
                request.addFile("content", "file1", content);
            }
            // A null hash and a null path are sent as empty strings, so both parameters are always
            // present.
            request.addParameter("contentHash",         (contentHash != null ? contentHash : ""));
            request.addParameter("signaturePath",       (signaturePath != null ? signaturePath : ""));

            // End-user info is added as plain request parameters, with no URL encoding in this
            // path.
            addEndUserInfo(request, endUserInfo);

            final InputStream is = request.getResponseStream();

            // The cookie from this request replaces the stored one only when it is non-null.
            final String result = readAll(is);
            if (request.getCookie() != null) {
                cookie = request.getCookie();
            }
            boolean resultBool;
            String statusCode, statusMessage;
            String signatureVerificationResult;

            SimpleXmlParser reader = new SimpleXmlParser(result);

            resultBool = reader.getTagContent("result", false).equals("true");
            statusCode = reader.getTagContent("status-code", false);
            statusMessage = reader.getTagContent("status-message", false);
            signatureVerificationResult = reader.getTagContent("signature-verification-result", true);

            // A false result throws with the server's own status code and message, and nothing is
            // parsed further.
            if (!resultBool) {
                throw new SignArtApiException(statusCode, statusMessage, null);
            }

            // A success with a blank verification block throws the local code v-x instead of
            // returning an empty result.
            if (!signatureVerificationResult.trim().equals("")) {
                return new SignatureVerificationResult(signatureVerificationResult);
            }
            else {
                throw new SignArtApiException("v-x", "Signature verification result could not be retrieved from server", null);
            }
        }
        catch (UnsupportedEncodingException e) {
            // api-00 is used for every local encoding and I/O failure in this method, with the
            // cause attached.
            throw new SignArtApiException("api-00", "Unsupported encoding is specified", e);
        }
        catch (IOException e) {
            throw new SignArtApiException("api-00", "I/O Error connecting to SignArt Server", e);
        }
    }
    
    /**
     * PDF belgesindeki PAdES imzalarini dogrular.
     * 
     * @param signature Imzali PDF verisi
     * @param endUserInfo Son kullanici bilgisi
     * @param signatureName Dogrulanacak imza alaninin adi
     * 
     * @return PAdES Imza dogrulama sonucu
     */
    public PdfVerificationResult verifyPAdESSignature(final InputStream signature, final EndUserInfo endUserInfo, final String signatureName) throws SignArtApiException {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        ensureLoggedIn();
    
        try {
            // Sends the whole signed PDF as file part file0. signatureName selects one signature
            // field, and an empty name is sent when none is given.
            final ApiRequest request = createRequest("/api/verifyPAdESSignature.htm");
            request.setCookie(cookie);

            request.addFile("signature", "file0", signature);
            request.addParameter("signatureName",       (signatureName != null ? signatureName : ""));

            addEndUserInfo(request, endUserInfo);

            final InputStream is = request.getResponseStream();

            final String result = readAll(is);
            if (request.getCookie() != null) {
                cookie = request.getCookie();
            }
            boolean resultBool;
            String statusCode, statusMessage;
            String verificationResults;

            SimpleXmlParser reader = new SimpleXmlParser(result);

            resultBool = reader.getTagContent("result", false).equals("true");
            statusCode = reader.getTagContent("status-code", false);
            statusMessage = reader.getTagContent("status-message", false);
            // Reads the plural results block, which PdfVerificationResult turns into results
            // looked up by signature field name, as transformSignature uses it.
            verificationResults = reader.getTagContent("signature-verification-results", true);

            if (!resultBool) {
                throw new SignArtApiException(statusCode, statusMessage, null);
            }

            // As in verifySignature, a success without a results block throws v-x.
            if (!verificationResults.trim().equals("")) {
                return new PdfVerificationResult(verificationResults);
            }
            else {
                throw new SignArtApiException("v-x", "Signature verification result could not be retrieved from server", null);
            }
        }
        catch (UnsupportedEncodingException e) {
            throw new SignArtApiException("api-00", "Unsupported encoding is specified", e);
        }
        catch (IOException e) {
            throw new SignArtApiException("api-00", "I/O Error connecting to SignArt Server", e);
        }
    }
    
    /**
     * Bu metod sertifikanin verilen tarihe gore gecerliligini denetlemek icin kullanilir.
     * 
     * @param certificate Base64 kodlu sertifika
     * @param verificationDate Dogrulama tarihi, null verilirse "0" olarak gonderilir
     * 
     * @return Sertifika dogrulama sonucu
     * @throws SignArtApiException Sertifika dogrulama sunucu tarafinda gerceklestirilirken olusan hatalar
     */
    public CertificateVerificationResult verifyCertificate(final String certificate, final Date verificationDate) throws SignArtApiException {
        // Delegates with no end-user info.
        return verifyCertificate(certificate, verificationDate, null);
    }
    
    /**
     * Bu metod sertifikanin verilen tarihe gore gecerliligini denetlemek icin kullanilir.
     * 
     * @param certificate Base64 kodlu sertifika
     * @param verificationDate Dogrulama tarihi, null verilirse "0" olarak gonderilir
     * @param endUserInfo Son kullanici bilgisi
     * 
     * @return Sertifika dogrulama sonucu
     * @throws SignArtApiException Sertifika dogrulama sunucu tarafinda gerceklestirilirken olusan hatalar
     */
    public CertificateVerificationResult verifyCertificate(final String certificate, final Date verificationDate, final EndUserInfo endUserInfo) throws SignArtApiException {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        ensureLoggedIn();
    
        try {
            // The certificate text is URL-encoded because Base64 characters such as + would
            // otherwise be read as spaces by a form parser.
            String encodedCertificate = URLEncoder.encode(certificate, "UTF-8");
            // A null date is sent as 0, otherwise as epoch milliseconds.
            String vdate = (verificationDate == null ? "0" : String.valueOf(verificationDate.getTime()));

            String data = "certificate=" + encodedCertificate + "&verificationDate=" + vdate;
            data = appendEndUserInfo(data, endUserInfo);
            // Sent as a plain form body through sendRequest, so the cookie is attached and
            // refreshed there rather than through ApiRequest.
            String result = readAll(sendRequest(buildUrl("/api/verifyCertificate.htm"), data));
            
            boolean resultBool;
            String statusCode, statusMessage, certificateVerificationResult;
            SimpleXmlParser reader = new SimpleXmlParser(result);
            resultBool = reader.getTagContent("result", false).equals("true");
            statusCode = reader.getTagContent("status-code", false);
            statusMessage = reader.getTagContent("status-message", false);
            certificateVerificationResult = reader.getTagContent("certificate-verification-result", true);

            // A false result throws with the server's code and message before the result block is
            // examined.
            if (!resultBool) {
                throw new SignArtApiException(statusCode, statusMessage, null);
            }

            // A success with a blank certificate result block throws v-x instead of returning an
            // empty result.
            if (!certificateVerificationResult.trim().equals("")) {
                return new CertificateVerificationResult(certificateVerificationResult);
            }
            else {
                throw new SignArtApiException("v-x", "Certificate verification result could not be retrieved from server", null);
            }
        }
        catch (UnsupportedEncodingException e) {
            throw new SignArtApiException("api-00", "Unsupported encoding is specified", e);
        }
        catch (IOException e) {
            throw new SignArtApiException("api-00", "I/O Error connecting to SignArt Server", e);
        }
    }

    /**
     * Son kullanici bilgisi olmadan {@link #attachSignature(byte[], byte[], EndUserInfo)} metodunu cagirir.
     * 
     * @param signature Imza verisi
     * @param content Imzalanan veri
     * @return Islem sonucu ve CMS imzali veri
     */
    public SignatureResponse attachSignature(final byte[] signature, final byte[] content) {
        // Delegates with null end-user info.
        return attachSignature(signature, content, null);
    }

    /**
     * SignArt sunucusuna imza ve imzalanan veriyi gondererek birlestirilmis CMS imzali veriyi alir.
     * 
     * @param signature Imza verisi
     * @param content Imzalanan veri
     * @param endUserInfo Son kullanici bilgisi
     * 
     * @return Islem sonucu ve CMS imzali veri
     */
    public SignatureResponse attachSignature(final byte[] signature, final byte[] content, final EndUserInfo endUserInfo) {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        ensureLoggedIn();
    
        try {
            // The signature travels Base64-encoded as a text parameter, while the content is
            // uploaded as a file part named file.pdf, whatever its real type.
            final ApiRequest conn = createRequest("/api/attachSignature.htm");
            conn.setCookie(cookie);

            conn.addParameter("signature", Base64.encodeBytes(signature));
            conn.addFile("content", "file.pdf", new ByteArrayInputStream(content));

            addEndUserInfo(conn, endUserInfo);

            InputStream is = conn.getResponseStream();

            String result = readAll(is);
            if (conn.getCookie() != null) {
                cookie = conn.getCookie();
            }

            SignatureResponse response = new SignatureResponse();
    
            // Parsed with the bracket tokenizer. Unlike requestSignature, the CMS data is copied
            // whether or not result is true.
            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    response.setResult(tk.nextToken().equals("true"));
                }
                if (nextToken.startsWith("status-code")) {
                    response.setStatusCode(tk.nextToken());
                }
                if (nextToken.startsWith("status-message")) {
                    response.setStatusMessage(tk.nextToken());
                }
                if (nextToken.startsWith("cms-signed-data")) {
                    response.setCmsSignedData(tk.nextToken());
                }
            }

            return response;
        }
        catch (UnsupportedEncodingException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
        catch (IOException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
    
        // Fallback after a swallowed exception: result false with local code 100.
        SignatureResponse response = new SignatureResponse();
        response.setResult(false);
        response.setStatusCode("100");
        response.setStatusMessage("Error accessing SignArt service");
        return response;
    }
    
    /**
     * 
     * @param signature Imza verisi
     * @param signatureFormat {@link #CADES_A}, {@link #CADES_X_LONG}, {@link #CADES_X_LONG_T1},
     * {@link #CADES_X_LONG_T2}, {@link #CADES_A_NOESC}, {@link #PADES_LTV} degerlerinden birisi
     * @param transformedSignature Donusturulmus imzanin yazilacagi akis
     * @param signerInfoPath Donusturulecek imza yolu
     * 
     * @return Imza dogrulama sonucu
     * @throws SignArtApiException Imza donusumu sunucu tarafinda gerceklestirilirken olusan hatalar
     */
    public SignatureVerificationResult transformSignature(final byte[] signature,
            final int signatureFormat, final OutputStream transformedSignature, final String signerInfoPath) throws SignArtApiException {
        // Delegates with no end-user info.
        return transformSignature(signature, signatureFormat, transformedSignature, signerInfoPath, null);
    }
    
    /**
     * 
     * @param signature Imza verisi
     * @param signatureFormat {@link #CADES_A}, {@link #CADES_X_LONG}, {@link #CADES_X_LONG_T1},
     * {@link #CADES_X_LONG_T2}, {@link #CADES_A_NOESC}, {@link #PADES_LTV} degerlerinden birisi
     * @param transformedSignature Donusturulmus imzanin yazilacagi akis
     * @param signerInfoPath Donusturulecek imza yolu
     * @param endUserInfo Son kullanici bilgisi
     * 
     * @return Imza dogrulama sonucu
     * @throws SignArtApiException Imza donusumu sunucu tarafinda gerceklestirilirken olusan hatalar
     */
    public SignatureVerificationResult transformSignature(final byte[] signature,
            final int signatureFormat, final OutputStream transformedSignature, final String signerInfoPath,
            final EndUserInfo endUserInfo) throws SignArtApiException {
        // Wraps the bytes in a ByteArrayInputStream, which supports reset. The PAdES LTV branch
        // needs that because it reads the signature more than once. No external content is passed
        // on this path.
        return transformSignature(new ByteArrayInputStream(signature), signatureFormat, transformedSignature, signerInfoPath, null, endUserInfo);
    }
    
    /**
     * 
     * @param signature Imza verisi
     * @param signatureFormat {@link #CADES_A}, {@link #CADES_X_LONG}, {@link #CADES_X_LONG_T1},
     * {@link #CADES_X_LONG_T2}, {@link #CADES_A_NOESC}, {@link #PADES_LTV} degerlerinden birisi
     * @param transformedSignature Donusturulmus imzanin yazilacagi akis
     * @param signerInfoPath Donusturulecek imza yolu (PAdES icin imza alaninin adi)
     * @param externalContent Imzalanan veri
     * @param endUserInfo Son kullanici bilgisi
     * 
     * @return Imza dogrulama sonucu
     * @throws SignArtApiException Imza donusumu sunucu tarafinda gerceklestirilirken olusan hatalar
     */
    public SignatureVerificationResult transformSignature(final InputStream signature,
            final int signatureFormat, final OutputStream transformedSignature, final String signerInfoPath,
            final InputStream externalContent, final EndUserInfo endUserInfo) throws SignArtApiException {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }

        // The session check runs for both branches, although the PAdES branch talks to the server
        // only through the PDF helpers.
        ensureLoggedIn();
    
        // PAdES LTV (4096 + 2048 = 6144) is handled in this client instead of the transform
        // endpoint: verify the PDF, embed validation data, add a document timestamp, then verify
        // again. Every other format value goes to the server.
        if (signatureFormat == PADES_LTV) {
            try {
                PdfSigner pdfSigner = new PdfSigner(this);
                PdfVerifier pdfVerifier = new PdfVerifier(this);
    
                ByteArrayOutputStream os = new ByteArrayOutputStream();
    
                // The first verification pass uses SHA-1 and reads through the signature stream.
                // Its per-field results supply the validation data to embed.
                PdfVerificationResult vresult = pdfVerifier.verify(signature, DIGEST_SHA1, false);
     
                // A non-blank signerInfoPath is treated as a signature field name, and only that
                // field's result is used.
                if (signerInfoPath != null && !signerInfoPath.trim().equals("")) {
                    for (Iterator iter = vresult.getSignatureFieldNames().iterator(); iter.hasNext();) {
                        String signatureName = (String) iter.next();
                        if (signatureName.equals(signerInfoPath)) {
                            SignatureVerificationResult svresult = vresult.getSignatureVerificationResult(signatureName);
                            
                            ByteArrayOutputStream validationDataOutput = new ByteArrayOutputStream();
                            // The verifier has already read the stream, so it is rewound here.
                            // InputStream.reset throws IOException on streams without mark
                            // support, which ends in the api-00 exception below.
                            signature.reset();
                            List vresults = new ArrayList();
                            vresults.add(svresult);
                            // Validation data for the single chosen result is written into a fresh
                            // buffer, which then feeds the timestamp step.
                            pdfSigner.putValidationData(signature, validationDataOutput, vresults);
    
                            InputStream is = new ByteArrayInputStream(validationDataOutput.toByteArray());
                            ByteArrayOutputStream timestampedOutput = new ByteArrayOutputStream();
                            // The document with validation data is timestamped into a second
                            // buffer, and that buffer is the final output for this field.
                            pdfSigner.putDocumentTimestamp(is, timestampedOutput);
    
                            // os is cleared before writing, so if several fields share the name,
                            // only the output built for the last one is kept.
                            os.reset();
                            os.write(timestampedOutput.toByteArray());
                        }
                    }
                }
                else {
                    // Without a field name, validation data for all verification results is
                    // embedded in a single pass.
                    List svresults = vresult.getSignatureVerificationResults();
                    
                    ByteArrayOutputStream toSign = new ByteArrayOutputStream();
                    signature.reset();
                    pdfSigner.putValidationData(signature, toSign, svresults);
    
                    InputStream is = new ByteArrayInputStream(toSign.toByteArray());
                    // A new buffer receives the timestamped document. The previous buffer now only
                    // backs the input stream built from it.
                    toSign = new ByteArrayOutputStream();
                    pdfSigner.putDocumentTimestamp(is, toSign);
    
                    os.reset();
                    os.write(toSign.toByteArray());
                }
    
                // The full output is written in one call, and the caller's stream is then closed
                // here.
                transformedSignature.write(os.toByteArray(), 0, os.size());
                transformedSignature.close();
    
                // The second verification pass runs over the finished bytes, so the returned
                // result reflects the document with embedded validation data and the document
                // timestamp.
                vresult = pdfVerifier.verify(new ByteArrayInputStream(os.toByteArray()), DIGEST_SHA1, false);
                
                if (signerInfoPath != null && !signerInfoPath.trim().equals("")) {
                    // With a field name, the result for exactly that field is returned from the
                    // second pass.
                    return vresult.getSignatureVerificationResult(signerInfoPath);
                }
                else {
                    // Without a field name, the first result in the list is returned.
                    return (SignatureVerificationResult) vresult.getSignatureVerificationResults().get(0);
                }
            }
            catch (IOException e) {
                throw new SignArtApiException("api-00", "I/O Error connecting to SignArt Server", e);
            }
        }
        else {
            try {
                // Other formats go to the server. The signature is uploaded as a file part named
                // file.imz, and optional detached content as a second part.
                final ApiRequest request = createRequest("/api/transformSignature.htm");
                request.setCookie(cookie);

                request.addFile("signature", "file.imz", signature);
                if (externalContent != null) {
                    request.addFile("externalContent", "externalContent.tmp", externalContent);
                }
                // The format constant is sent as the options value. For example, CADES_X_LONG_T1
                // is sent as 128 + 256 = 384 and CADES_X_LONG_T2 as 128 + 1024 = 1152.
                request.addParameter("options", String.valueOf(signatureFormat));
                request.addParameter("signerInfoPath", (signerInfoPath == null ? "" : signerInfoPath));

                addEndUserInfo(request, endUserInfo);

                InputStream is = request.getResponseStream();

                String result = readAll(is);
                if (request.getCookie() != null) {
                    cookie = request.getCookie();
                }
                boolean resultBool;
                String statusCode, statusMessage, cmsSignedData, signatureVerificationResult;
                SimpleXmlParser reader = new SimpleXmlParser(result);
                resultBool = reader.getTagContent("result", false).equals("true");
                statusCode = reader.getTagContent("status-code", false);
                statusMessage = reader.getTagContent("status-message", false);
                cmsSignedData = reader.getTagContent("cms-signed-data", false);
                signatureVerificationResult = reader.getTagContent("signature-verification-result", true);

                // A false result throws with the server's code before anything is written to the
                // output stream.
                if (!resultBool) {
                    throw new SignArtApiException(statusCode, statusMessage, null);
                }

                // The server returns the transformed CMS as Base64, which is decoded before
                // writing. The stream is closed after this single write.
                transformedSignature.write(Base64.decode(cmsSignedData));
                transformedSignature.close();

                // The verification result comes from the same reply, so no second request is made
                // on this branch.
                return new SignatureVerificationResult(signatureVerificationResult);
            }
            catch (UnsupportedEncodingException e) {
                throw new SignArtApiException("api-00", "Unsupported encoding is specified", e);
            }
            catch (IOException e) {
                throw new SignArtApiException("api-00", "I/O Error connecting to SignArt Server", e);
            }
        }
    }

    /**
     * Son kullanici bilgisi olmadan {@link #queryOCSP(String, EndUserInfo)} metodunu cagirir.
     * 
     * @param certificate OCSP yaniti istenen sertifika
     * @return Verilen sertifikanin OCSP yanitini iceren nesne
     */
    public OcspResponse queryOCSP(final String certificate) {
        // Delegates with null end-user info.
        return queryOCSP(certificate, null);
    }
    
    /**
     * Bu metod verilen sertifika icin OCSP yaniti istemek icin kullanilir.
     * 
     * @param certificate OCSP yaniti istenen sertifika
     * @param endUserInfo Son kullanici bilgisi
     * @return Verilen sertifikanin OCSP yanitini iceren nesne
     */
    public OcspResponse queryOCSP(final String certificate, final EndUserInfo endUserInfo) {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        ensureLoggedIn();
    
        try {
            // The certificate is URL-encoded into a form body, as in verifyCertificate.
            String cert = URLEncoder.encode(certificate, "UTF-8");
    
            String data = "certificate=" + cert;
            data = appendEndUserInfo(data, endUserInfo);
            String result = readAll(sendRequest(buildUrl("/api/queryOCSP.htm"), data));

            OcspResponse response = new OcspResponse();
    
            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    response.setResult(tk.nextToken().equals("true"));
                }
                if (nextToken.startsWith("status-code")) {
                    response.setStatusCode(tk.nextToken());
                }
                if (nextToken.startsWith("status-message")) {
                    response.setStatusMessage(tk.nextToken());
                }
                // The OCSP response data is stored as the text received, without decoding.
                if (nextToken.startsWith("response-data")) {
                    response.setOcspResponse(tk.nextToken());
                }
            }

            return response;
        }
        catch (UnsupportedEncodingException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
        catch (IOException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
    
        // Fallback after a swallowed exception: result false with local code 100.
        OcspResponse response = new OcspResponse();
        response.setResult(false);
        response.setStatusCode("100");
        response.setStatusMessage("Error accessing SignArt service");
        return response;
   }
    
    /**
     * Bu metod verilen sertifika icin CRL yaniti istemek icin kullanilir.
     * @param certificate CRL yaniti istenen sertifika
     * @param endUserInfo Son kullanici bilgisi
     * 
     * @return Verilen sertifikanin CRL yanitini iceren nesne
     */
    public CrlResponse queryCRL(final String certificate, final EndUserInfo endUserInfo) {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        ensureLoggedIn();
    
        try {
            // Same request shape as queryOCSP, sent to the CRL endpoint.
            String cert = URLEncoder.encode(certificate, "UTF-8");
    
            String data = "certificate=" + cert;
            data = appendEndUserInfo(data, endUserInfo);
            String result = readAll(sendRequest(buildUrl("/api/queryCRL.htm"), data));
    
            CrlResponse response = new CrlResponse();
    
            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    response.setResult(tk.nextToken().equals("true"));
                }
                if (nextToken.startsWith("status-code")) {
                    response.setStatusCode(tk.nextToken());
                }
                if (nextToken.startsWith("status-message")) {
                    response.setStatusMessage(tk.nextToken());
                }
                // The CRL data is stored as the text received. The tag name matches the one used
                // by the OCSP reply.
                if (nextToken.startsWith("response-data")) {
                    response.setCrlResponse(tk.nextToken());
                }
            }
            
            return response;
        }
        catch (UnsupportedEncodingException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
        catch (IOException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
    
        // Fallback after a swallowed exception: result false with local code 100.
        CrlResponse response = new CrlResponse();
        response.setResult(false);
        response.setStatusCode("100");
        response.setStatusMessage("Error accessing SignArt service");
        return response;
    }
    
    /**
     * Requests a timestamp over the given content from the same endpoint as requestTimestamp, but
     * always with documentTimeStamp false. Every I/O or encoding failure becomes a
     * SignArtApiException with an empty code instead of a code-100 response.
     */
    public TimestampResponse timestamp(final InputStream dataToTimestamp, final EndUserInfo endUserInfo) throws SignArtApiException {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        ensureLoggedIn();
    
        try {
            final ApiRequest cn = createRequest("/api/requestTimestamp.htm");
            cn.setCookie(cookie);

            // The content is uploaded as file part file0, read directly from the caller's stream.
            cn.addFile("content", "file0", dataToTimestamp);
            cn.addParameter("documentTimeStamp",            Boolean.FALSE.toString());

            addEndUserInfo(cn, endUserInfo);

            InputStream is = cn.getResponseStream();

            // The reply is read whole, and a non-null cookie from the request replaces the stored
            // one.
            String result = readAll(is);
            if (cn.getCookie() != null) {
                cookie = cn.getCookie();
            }

            TimestampResponse response = new TimestampResponse();
    
            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    response.setResult(tk.nextToken().equals("true"));
                }
                if (nextToken.startsWith("status-code")) {
                    response.setStatusCode(tk.nextToken());
                }
                if (nextToken.startsWith("status-message")) {
                    response.setStatusMessage(tk.nextToken());
                }
                // The timestamp token arrives as Base64 and is decoded to bytes here. Prefix
                // matching means any tag whose name starts with timestamp also goes through this
                // decode.
                if (nextToken.startsWith("timestamp")) {
                    response.setTimestamp(Base64.decode(tk.nextToken()));
                }
            }

            return response;
        }
        catch (UnsupportedEncodingException e) {
            // An empty exception code with the cause's message. Unlike the code-100 fallbacks
            // elsewhere, nothing is returned on failure.
            throw new SignArtApiException("", e.getMessage(), e);
        }
        catch (IOException e) {
            throw new SignArtApiException("", e.getMessage(), e);
        }
    }
    
    /**
     * Verifies a timestamp token, optionally against its content, and builds a
     * TimestampVerificationResult from the reply. A false result throws with the server's code,
     * and any IOException becomes a SignArtApiException with an empty code.
     */
    public TimestampVerificationResult verifyTimestamp(final InputStream content, final InputStream timestamp, final EndUserInfo endUserInfo) throws SignArtApiException {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        ensureLoggedIn();
    
        try {
            final ApiRequest cn = createRequest("/api/verifyTimestamp.htm");
            cn.setCookie(cookie);

            // Content is optional and is uploaded as file0 only when given. The timestamp token is
            // always sent as file1.
            if (content != null) {
                cn.addFile("content", "file0", content);
            }

            cn.addFile("timestamp", "file1", timestamp);

            addEndUserInfo(cn, endUserInfo);

            InputStream is = cn.getResponseStream();

            String result = readAll(is);
            if (cn.getCookie() != null) {
                cookie = cn.getCookie();
            }

            SimpleXmlParser reader = new SimpleXmlParser(result);
            // The three status tags are read first. The remaining tags are read only when result
            // is true.
            final boolean resultBool = reader.getTagContent("result", false).equals("true");
            final String statusCode = reader.getTagContent("status-code", false);
            final String statusMessage = reader.getTagContent("status-message", false);
    
            if (resultBool) {
                TimestampVerificationResult tsResult = new TimestampVerificationResult();
                // valid and timestamp-signature-valid accept true or 1 through parseBooleanString.
                // Any other text counts as false.
                tsResult.setValid(parseBooleanString(reader.getTagContent("valid", false)));
                tsResult.setTimestampSignatureValid(parseBooleanString(reader.getTagContent("timestamp-signature-valid", false)));
                
                // Every verification-error tag is collected into a list instead of a single value.
                tsResult.setVerificationErrors(reader.getTagContents("verification-error", false));
                
                String certBase64 = reader.getTagContent("timestamp-certificate", false);
                // A blank certificate leaves the result without a certificate instead of failing.
                if (certBase64 != null && !isEmptyString(certBase64.trim())) {
                    CertificateFactory cf;
                    try {
                        // X.509 is the standard certificate type of the JCA CertificateFactory. A
                        // failure to create the factory is reported with its own message.
                        cf = CertificateFactory.getInstance("X.509");
                    }
                    catch (CertificateException e) {
                        throw new SignArtApiException("", "CertificateFactory oluşturulamıyor. " + e.getMessage(), e);
                    }
                    byte[] certBytes = Base64.decode(certBase64);
                    X509Certificate cert;
                    try {
                        // The Base64-decoded bytes are parsed into a certificate. A parse failure
                        // is reported as a SignArtApiException instead of leaving the certificate
                        // unset.
                        cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));
                    }
                    catch (CertificateException e) {
                        throw new SignArtApiException("", "Sertifika X509 olarak dönüştürülemedi. " + e.getMessage(), e);
                    }
                    tsResult.setTimestampCertificate(cert);
                }
                
                // The TSA name is copied as received, with no check.
                tsResult.setTsaName(reader.getTagContent("tsa-name", false));
    
                String genTime = reader.getTagContent("gen-time", false);
                if (genTime != null && !isEmptyString(genTime.trim())) {
                    // gen-time is epoch milliseconds. A blank value leaves genTime unset, while
                    // non-numeric text throws NumberFormatException out of this method, since only
                    // IOException is caught.
                    tsResult.setGenTime(new Date(Long.parseLong(genTime)));
                }
    
                tsResult.setMessageImprintAlgorithm(reader.getTagContent("message-imprint-algorithm", false));
                // The message imprint digest is also Base64 and is decoded to raw bytes before
                // storing.
                tsResult.setMessageImprintDigest(Base64.decode(reader.getTagContent("message-imprint-digest", false)));
                tsResult.setSerialNumber(reader.getTagContent("serial-number", false));
                return tsResult;
            }
            else {
                // A false result throws with the server's code and message, and no partial result
                // is returned.
                throw new SignArtApiException(statusCode, statusMessage, null);
            }
        }
        catch (IOException e) {
            throw new SignArtApiException("", e.getMessage(), e);
        }
    }

    /**
     * Verilen veri icin SignArt uzerinden zaman damgasi ister.
     * 
     * @param messageDigest Damgalanacak veri
     * @param endUserInfo Son kullanici bilgisi
     * @param documentTimeStamp Belge zaman damgasi istenip istenmedigi
     * @return SignArt tarafindan saglanan zaman damgasini iceren nesne
     */
    public TimestampResponse requestTimestamp(final byte[] messageDigest, final EndUserInfo endUserInfo, boolean documentTimeStamp) {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        ensureLoggedIn();
        
        // Sends the given bytes as file part file0 and the document-timestamp flag as true or
        // false, then parses the reply with the bracket tokenizer. Failures return a code-100
        // response instead of throwing.
        try {
            final ApiRequest conn = createRequest("/api/requestTimestamp.htm");
            conn.setCookie(cookie);
            conn.addFile("content", "file0", new ByteArrayInputStream(messageDigest));
            // The flag is sent as the text form of the boolean.
            conn.addParameter("documentTimeStamp",            String.valueOf(documentTimeStamp));

            addEndUserInfo(conn, endUserInfo);

            InputStream is = conn.getResponseStream();

            String result = readAll(is);
            if (conn.getCookie() != null) {
                cookie = conn.getCookie();
            }

            TimestampResponse response = new TimestampResponse();
    
            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    response.setResult(tk.nextToken().equals("true"));
                }
                if (nextToken.startsWith("status-code")) {
                    response.setStatusCode(tk.nextToken());
                }
                if (nextToken.startsWith("status-message")) {
                    response.setStatusMessage(tk.nextToken());
                }
                if (nextToken.startsWith("timestamp")) {
                    // The token is Base64-decoded exactly as in timestamp.
                    response.setTimestamp(Base64.decode(tk.nextToken()));
                }
            }
            
            return response;
        }
        catch (UnsupportedEncodingException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
        catch (IOException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
   
        // Fallback after a swallowed exception: result false with local code 100.
        TimestampResponse response = new TimestampResponse();
        response.setResult(false);
        response.setStatusCode("100");
        response.setStatusMessage("Error accessing SignArt service");
        return response;
    }
    
    /**
     * Delegates with null end-user info.
     */
    public SignedAttributes getSignedAttributes(final InputStream signature, final String signerInfoPath) throws SignArtApiException {
        return getSignedAttributes(signature, signerInfoPath, null);
    }
    
    /**
     * Reads the signed attributes of one signer in a CMS signature. signerInfoPath picks the
     * signer, and an empty path is sent when none is given.
     */
    public SignedAttributes getSignedAttributes(final InputStream signature, final String signerInfoPath, final EndUserInfo endUserInfo) throws SignArtApiException {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        ensureLoggedIn();
    
        try {
            final ApiRequest cn = createRequest("/api/requestSignedAttributes.htm");
            cn.setCookie(cookie);

            cn.addFile("signature", "file0", signature);
            cn.addParameter("signerInfoPath", (signerInfoPath == null ? "" : signerInfoPath));
            addEndUserInfo(cn, endUserInfo);

            InputStream is = cn.getResponseStream();

            String result = readAll(is);
            if (cn.getCookie() != null) {
                cookie = cn.getCookie();
            }
            boolean resultBool;
            String statusCode, statusMessage;
            String signingTime, commitmentType, countryName, localityName, postalAddress,
                contentIdentifier, contentHintDescription, otherContentType, otherContentIdentifier,
                otherSignatureValue, claimedRole;
            String signaturePolicyOID, hashAlgorithmOID, hashValue, spuri;

            SimpleXmlParser reader = new SimpleXmlParser(result);
            resultBool = reader.getTagContent("result", false).equals("true");
            statusCode = reader.getTagContent("status-code", false);
            statusMessage = reader.getTagContent("status-message", false);
    
            // Failure is checked before any attribute is read, so a rejected request never builds
            // a partial result.
            if (!resultBool) {
                throw new SignArtApiException(statusCode, statusMessage, null);
            }

            signingTime = reader.getTagContent("signing-time", false);
            commitmentType = reader.getTagContent("commitment-type", false);
            countryName = reader.getTagContent("country-name", false);
            localityName = reader.getTagContent("locality-name", false);
            postalAddress = reader.getTagContent("postal-address", false);
            contentIdentifier = reader.getTagContent("content-identifier", false);
            contentHintDescription = reader.getTagContent("content-hint-description", false);
            otherContentType = reader.getTagContent("other-content-type", false);
            otherContentIdentifier = reader.getTagContent("other-content-identifier", false);
            otherSignatureValue = reader.getTagContent("other-signature-value", false);
            claimedRole = reader.getTagContent("claimed-role", false);
            
            signaturePolicyOID = reader.getTagContent("signature-policy-oid", false);
            hashAlgorithmOID = reader.getTagContent("hash-algorithm-oid", false);
            hashValue = reader.getTagContent("hash-value", false);
            spuri = reader.getTagContent("spuri", false);
            
            SignedAttributes rs = new SignedAttributes();
            // signing-time is epoch milliseconds. Blank or non-numeric text leaves the signing
            // time unset instead of failing the call.
            if (signingTime != null && !signingTime.trim().equals("")) {
	            try {
	                long time = Long.parseLong(signingTime);
	                rs.setSigningTime(new Date(time));
	            }
	            catch (NumberFormatException e1) {
	                // Gecersiz imza zamani yok sayilir
	            }
            }
    
            rs.setCommitmentType(commitmentType);
            // Location, content reference and policy are always wrapped in new objects, even when
            // every field inside them is null or empty.
            rs.setSignerLocation(new SignerLocation(countryName, localityName, postalAddress));
    
            rs.setContentIdentifier(contentIdentifier);
            rs.setContentHintDescription(contentHintDescription);
    
            rs.setContentReference(new ContentReference(otherContentType, otherContentIdentifier, otherSignatureValue));
    
            rs.setClaimedRole(claimedRole);
    
            rs.setSignaturePolicyIdentifier(new SignaturePolicyIdentifier(signaturePolicyOID, hashAlgorithmOID, hashValue, spuri));
            
            return rs;
        }
        catch (UnsupportedEncodingException e) {
            throw new SignArtApiException("api-00", "Unsupported encoding is specified", e);
        }
        catch (IOException e) {
            throw new SignArtApiException("api-00", "I/O Error connecting to SignArt Server", e);
        }
    }
    
    /**
     * Son kullanici bilgisi olmadan {@link #getMobileSignCertificate(String, EndUserInfo)} metodunu cagirir.
     * 
     * @param phoneNumber Mobil telefon no
     * @return Mobil imza sertifikasi, bulunamazsa null
     */
    public MobileSignCertificate getMobileSignCertificate(final String phoneNumber) {
        // Delegates with null end-user info.
        return getMobileSignCertificate(phoneNumber, null);
    }

    /**
     * SignArt Sunucusundaki telefon numarasina ait mobil imza sertifikasini doner.
     * 
     * @param phoneNumber Mobil telefon no
     * @param endUserInfo Son kullanici bilgisi
     * @return Mobil imza sertifikasi, bulunamazsa null
     */
    public MobileSignCertificate getMobileSignCertificate(final String phoneNumber, final EndUserInfo endUserInfo) {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        ensureLoggedIn();
    
        try {
            // The phone number is URL-encoded into the form body.
            String pn = URLEncoder.encode(phoneNumber, "UTF-8");

            String data = "phoneNumber=" + pn;
            data = appendEndUserInfo(data, endUserInfo);
            // This lookup uses the /user path with the bracket tokenizer, while
            // queryMobileSignCertificate uses /bssp with SimpleXmlParser.
            String result = readAll(sendRequest(buildUrl("/user/getMobileSignCertificate.htm"), data));
    
            String statusCode = "";
            String statusMessage = "";

            MobileSignCertificate cr = new MobileSignCertificate();

            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    tk.nextToken();
                }
                if (nextToken.startsWith("status-code")) {
                    statusCode = tk.nextToken();
                }
                if (nextToken.startsWith("status-message")) {
                    statusMessage = tk.nextToken();
                }
                if (nextToken.startsWith("subject")) {
                    cr.setSubject(tk.nextToken());
                }
                // validFrom and validTo are epoch milliseconds. Non-numeric text throws
                // NumberFormatException, which is not among the caught types.
                if (nextToken.startsWith("validFrom")) {
                    String tmp = tk.nextToken();
                    cr.setValidFrom(new Date(Long.valueOf(tmp).longValue()));
                }
                if (nextToken.startsWith("validTo")) {
                    String tmp = tk.nextToken();
                    cr.setValidTo(new Date(Long.valueOf(tmp).longValue()));
                }
                // Prefix matching means any tag starting with certificate-base64 also feeds the
                // stored certificate, with the last one kept.
                if (nextToken.startsWith("certificate-base64")) {
                    cr.setCertificate(tk.nextToken());
                }
            }

            // Only a reply with no status-code tag counts as success. Any status code, including
            // 0, makes the method return null.
            if (!statusCode.equals("")) {
                if (debugMode) {
                    System.out.println("Could not retrieve mobile sign certificate, status: " +
                            statusCode + " - " + statusMessage);
                }
                cr = null;
            }
            else {
                // A reply without certificate-base64 also yields null.
                if (cr.getCertificate() == null) {
                    cr = null;
                }
            }

            return cr;
        }
        catch (UnsupportedEncodingException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
        catch (IOException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
   
        // Null is also the result when the request fails with an encoding or I/O error.
        return null;
    }
    
    /**
     * Son kullanici bilgisi olmadan mobil imza sertifika referansini sorgular.
     * 
     * @param phoneNumber Mobil telefon no
     * @param operator GSM operatoru
     * @return Sorgu cevabindaki mobil imza sertifikasi
     */
    public MobileSignCertificate queryMobileSignCertificateRef(final String phoneNumber, final String operator) {
        // Discards status and supported algorithms, and returns only the certificate object of the
        // full query with no end-user info.
        return queryMobileSignCertificate(phoneNumber, operator, null).getMobileSignCertificate();
    }
    
    /**
     * Mobil imza sertifika referansini sorgular.
     * 
     * @param phoneNumber Mobil telefon no
     * @param operator GSM operatoru
     * @param endUserInfo Son kullanici bilgisi
     * @return Sorgu cevabindaki mobil imza sertifikasi
     */
    public MobileSignCertificate queryMobileSignCertificateRef(final String phoneNumber, final String operator, final EndUserInfo endUserInfo) {
        // Same as the two-argument form, with end-user info passed through to the query.
        return queryMobileSignCertificate(phoneNumber, operator, endUserInfo).getMobileSignCertificate();
    }

    /**
     * Son kullanici bilgisi olmadan {@link #queryMobileSignCertificate(String, String, EndUserInfo)} metodunu cagirir.
     * 
     * @param phoneNumber Mobil telefon no
     * @param operator GSM operatoru
     * @return Sorgu sonucu, sertifika ve desteklenen algoritmalar
     */
    public QueryCertificateResponse queryMobileSignCertificate(final String phoneNumber, final String operator) {
        // Delegates with null end-user info.
        return queryMobileSignCertificate(phoneNumber, operator, null);
    }
    
    /**
     * Telefon numarasina ait mobil imza sertifikasini ve desteklenen ozet algoritmalarini sorgular.
     * 
     * @param phoneNumber Mobil telefon no
     * @param operator GSM operatoru
     * @param endUserInfo Son kullanici bilgisi
     * @return Sorgu sonucu, sertifika ve desteklenen algoritmalar
     */
    public QueryCertificateResponse queryMobileSignCertificate(final String phoneNumber, final String operator, final EndUserInfo endUserInfo) {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        ensureLoggedIn();
    
        try {
            String pn = URLEncoder.encode(phoneNumber, "UTF-8");
            // A null operator is sent as an empty value instead of failing.
            String operatorStr = (operator == null ? "" : URLEncoder.encode(operator, "UTF-8"));

            String data = "phoneNumber=" + pn + "&operator=" + operatorStr;
            data = appendEndUserInfo(data, endUserInfo);
            String result = readAll(sendRequest(buildUrl("/bssp/queryMobileSignCertificateRef.htm"), data));
    
            MobileSignCertificate cr = new MobileSignCertificate();
            
            // The certificate object is attached before parsing, so the response carries it even
            // when the server reports failure.
            QueryCertificateResponse resp = new QueryCertificateResponse();
            resp.setMobileSignCertificate(cr);
            
            SimpleXmlParser parser = new SimpleXmlParser(result);
            // The result is true only for the exact text true.
            resp.setResult(parser.getTagContent("result", false).equals("true"));
            resp.setStatusCode(parser.getTagContent("status-code", false));
            resp.setStatusMessage(parser.getTagContent("status-message", false));
            cr.setSubject(parser.getTagContent("subject", false));
            cr.setCertificate(parser.getTagContent("certificate-base64", false));
            
            // The supported-algorithms block is taken whole and then parsed a second time to
            // collect every supported-algorithm entry.
            String algorithms = parser.getTagContent("supported-algorithms", true);
            if (algorithms != null && algorithms.trim().length() > 0) {
                SimpleXmlParser algoParser = new SimpleXmlParser(algorithms);
                List algoStrList = algoParser.getTagContents("supported-algorithm", false);
                List algoList = new ArrayList();
                
                for (Iterator i = algoStrList.iterator(); i.hasNext(); ) {
                    String oid = (String) i.next();
                    // Each entry is an OID string converted through DigestAlgorithm.valueOf, in
                    // the order the server listed them.
                    algoList.add(DigestAlgorithm.valueOf(oid));
                }
                
                resp.setSupportedAlgorithms((DigestAlgorithm[]) algoList.toArray(new DigestAlgorithm[algoList.size()]));
            }
            else {
                // An absent or blank list becomes an empty array rather than null.
                resp.setSupportedAlgorithms(new DigestAlgorithm[0]);
            }
            
            return resp;
        }
        catch (UnsupportedEncodingException e) {
            // Failures here are wrapped in an unchecked RuntimeException, not a response object or
            // SignArtApiException, so callers see no checked exception.
            throw new RuntimeException(e);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Son kullanici bilgisi olmadan {@link #addMobileSignCertificate(String, String, int, EndUserInfo)} metodunu cagirir.
     * 
     * @param phoneNumber Mobil telefon no
     * @param certificate Base64 kodlanmis sertifika
     * @param options Secenekler
     */
    public void addMobileSignCertificate(final String phoneNumber, final String certificate, final int options) throws SignArtApiException {
        // Delegates with null end-user info.
        addMobileSignCertificate(phoneNumber, certificate, options, null);
    }
    
    /**
     * SignArt Sunucusuna telefon numarasi icin mobil imza sertifikasi ekler.
     * 
     * @param phoneNumber Mobil telefon no
     * @param certificate Base64 kodlanmis sertifika
     * @param options Secenekler
     * @param endUserInfo Son kullanici bilgisi
     * @throws SignArtApiException Sunucu istegi reddederse ya da sunucuya erisilemezse
     */
    public void addMobileSignCertificate(final String phoneNumber, final String certificate, final int options, final EndUserInfo endUserInfo) throws SignArtApiException {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        ensureLoggedIn();
    
        try {
            String pn = URLEncoder.encode(phoneNumber, "UTF-8");
            String cert = URLEncoder.encode(certificate, "UTF-8");
            
            // options is sent as plain decimal digits, and phone number and certificate as
            // URL-encoded text.
            String data = "phoneNumber=" + pn + "&certificate=" + cert + "&options=" + options;
            data = appendEndUserInfo(data, endUserInfo);
            String result = readAll(sendRequest(buildUrl("/user/addMobileSignCertificate.htm"), data));

            boolean isSuccessful = false;
            String statusCode = "";
            String statusMessage = "";

            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    isSuccessful = tk.nextToken().equals("true");
                }
                if (nextToken.startsWith("status-code")) {
                    statusCode = tk.nextToken();
                }
                if (nextToken.startsWith("status-message")) {
                    statusMessage = tk.nextToken();
                }
            }
            // A missing result tag leaves isSuccessful false, so it also throws, with empty code
            // and message if those tags are missing too.
            if (!isSuccessful) {
                throw new SignArtApiException(statusCode, statusMessage, null);
            }
        }
        catch (UnsupportedEncodingException e) {
            if (debugMode) {
                e.printStackTrace();
            }
            // Encoding and I/O failures are printed in debug mode and then rethrown as api-00 with
            // the cause.
            throw new SignArtApiException("api-00", "Unsupported encoding is specified", e);
        }
        catch (IOException e) {
            if (debugMode) {
                e.printStackTrace();
            }
            throw new SignArtApiException("api-00", "I/O Error connecting to SignArt Server", e);
        }
    }
    
    /**
     * Son kullanici bilgisi olmadan {@link #archiveSignature(File, String, String, EndUserInfo)} metodunu cagirir.
     * 
     * @param signatureFile Arsivlenecek imzali dosya
     * @param metaData Dosya ile kaydedilecek metadata bilgisi
     * @param path Arsiv yolu
     */
    public void archiveSignature(final File signatureFile, final String metaData, final String path) throws SignArtApiException {
        // Delegates with null end-user info.
        archiveSignature(signatureFile, metaData, path, null);
    }

    /**
     * Imzali dosyayi SignArt Sunucusunda arsivler. Arsivlenen dosyaya {@link #retrieveArchivedSignature(String, EndUserInfo)} ile erisilebilir.
     * 
     * @param signatureFile Arsivlenecek imzali dosya
     * @param metaData Dosya ile kaydedilecek metadata bilgisi
     * @param path Arsiv yolu
     * @param endUserInfo Son kullanici bilgisi
     * @throws SignArtApiException Sunucu istegi reddederse ya da sunucuya erisilemezse
     */
    public void archiveSignature(final File signatureFile, final String metaData, final String path, final EndUserInfo endUserInfo) throws SignArtApiException {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        ensureLoggedIn();
    
        try {
            
            // Uses the /adminapi path. The file is streamed from disk as part file0 under the name
            // file.pdf, whatever its type.
            final ApiRequest conn = createRequest("/adminapi/archiveSignature.htm");
            conn.setCookie(cookie);

            conn.addFile("file0", "file.pdf", new FileInputStream(signatureFile));
            // Path and metadata go as plain text parameters.
            conn.addParameter("path", path);
            conn.addParameter("metaData", metaData);

            addEndUserInfo(conn, endUserInfo);

            final InputStream is = conn.getResponseStream();

            final String result = readAll(is);
            if (conn.getCookie() != null) {
                cookie = conn.getCookie();
            }

            boolean isSuccessful = false;
            String statusCode = "";
            String statusMessage = "";

            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    isSuccessful = tk.nextToken().equals("true");
                }
                if (nextToken.startsWith("status-code")) {
                    statusCode = tk.nextToken();
                }
                if (nextToken.startsWith("status-message")) {
                    statusMessage = tk.nextToken();
                }
            }
            // A missing or non-true result throws with the server's code and message.
            if (!isSuccessful) {
                throw new SignArtApiException(statusCode, statusMessage, null);
            }
        }
        catch (UnsupportedEncodingException e) {
            if (debugMode) {
                e.printStackTrace();
            }
            throw new SignArtApiException("api-00", "Unsupported encoding is specified", e);
        }
        catch (IOException e) {
            if (debugMode) {
                e.printStackTrace();
            }
            throw new SignArtApiException("api-00", "I/O Error connecting to SignArt Server", e);
        }
    }
    
    /**
     * Son kullanici bilgisi olmadan {@link #retrieveArchivedSignature(String, EndUserInfo)} metodunu cagirir.
     * 
     * @param path Arsiv yolu
     * @return Arsivlenmis dosyanin icerigi, bulunamazsa null
     */
    public InputStream retrieveArchivedSignature(final String path) {
        // Delegates with null end-user info.
        return retrieveArchivedSignature(path, null);
    }
    
    /**
     * SignArt Sunucusundaki arsivden ilgili dosyayi getirir. Ayrintili bilgi icin bkz.: {@link #archiveSignature(File, String, String, EndUserInfo)}
     * 
     * @param path Arsiv yolu
     * @param endUserInfo Son kullanici bilgisi
     * @return Arsivlenmis dosyanin icerigi, bulunamazsa null
     */
    public InputStream retrieveArchivedSignature(final String path, final EndUserInfo endUserInfo) {
        // The URL check sits inside the try, but only IOException is caught, so the
        // IllegalStateException still reaches the caller.
        try {
            if (signArtUrl == null) {
                throw new IllegalStateException("Please set SignArt Url first");
            }
    
            ensureLoggedIn();

            // String.valueOf turns a null path into the text null before encoding.
            String data = "path=" + URLEncoder.encode(String.valueOf(path), "UTF-8");
            data = appendEndUserInfo(data, endUserInfo);
            String result = readAll(sendRequest(buildUrl("/adminapi/getArchive.htm"), data));

            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    tk.nextToken();
                }
                if (nextToken.startsWith("status-code")) {
                    tk.nextToken();
                }
                if (nextToken.startsWith("status-message")) {
                    tk.nextToken();
                }
                // Returns at the first file-content tag, decoding its Base64 into an in-memory
                // stream. Result and status are read past and ignored, so a reply without file
                // content returns null whatever its status.
                if (nextToken.startsWith("file-content")) {
                    String base64 = tk.nextToken();
                    byte[] fileContent = Base64.decode(base64);
                    return new ByteArrayInputStream(fileContent);
                }
            }
            return null;
        }
        catch (IOException e) {
            if (debugMode) {
                e.printStackTrace();
            }
        }
    
        // Null is also returned after an encoding or I/O failure.
        return null;
    }
    
    /**
     * Son kullanici bilgisi olmadan {@link #addUser(SignArtUser, EndUserInfo)} metodunu cagirir.
     * 
     * @param user Eklenecek kullanici ve nitelikleri
     */
    public void addUser(final SignArtUser user) throws SignArtApiException {
        // Delegates with null end-user info.
        addUser(user, null);
    }
    
    /**
     * SignArt Sunucusuna uygulama kullanicisi kaydi ekler. Sunucunun dondurdugu kullanici no verilen nesneye yazilir.
     * 
     * @param user Eklenecek kullanici ve nitelikleri
     * @param endUserInfo Son kullanici bilgisi
     */
    public void addUser(final SignArtUser user, final EndUserInfo endUserInfo) throws SignArtApiException {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        ensureLoggedIn();
    
        try {
            // The user number is sent as digits, then any end-user fields, then one form pair per
            // attribute.
            String data = "userNo=" + user.getUserNo();
            data = appendEndUserInfo(data, endUserInfo);
            Iterator iter = user.getAttributes().iterator();
            while (iter.hasNext()) {
                SignArtUserAttribute attr = (SignArtUserAttribute) iter.next();
                // Attributes with a null name or value are left out. Both name and value are
                // URL-encoded because each becomes a key or a value in the body.
                if (attr.getAttribute() != null && attr.getAttrValue() != null) {
                    data += "&" + URLEncoder.encode(attr.getAttribute(), "UTF-8") + "=" + URLEncoder.encode(attr.getAttrValue(), "UTF-8");
                }
            }
            
            String result = readAll(sendRequest(buildUrl("/user/addUser.htm"), data));
    
            boolean resultBool = false;
            String statusCode = "";
            String statusMessage = "";
            String userNo;

            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    resultBool = tk.nextToken().equals("true");
                }
                if (nextToken.startsWith("status-code")) {
                    statusCode = tk.nextToken();
                }
                if (nextToken.startsWith("status-message")) {
                    statusMessage = tk.nextToken();
                }
                // A returned user number is written back into the caller's object. Non-numeric
                // text is ignored and leaves the old number in place.
                if (nextToken.startsWith("user-no")) {
                    userNo = tk.nextToken();
                    try {
                        user.setUserNo(Integer.parseInt(userNo));
                    }
                    catch (NumberFormatException e) {}
                }
            }

            // The user number may already have been written back before this failure check throws.
            if (!resultBool) {
                throw new SignArtApiException(statusCode, statusMessage, null);
            }
        }
        catch (UnsupportedEncodingException e) {
            throw new SignArtApiException("api-00", "Unsupported encoding is specified", e);
        }
        catch (IOException e) {
            throw new SignArtApiException("api-00", "I/O Error connecting to SignArt Server", e);
        }
    }
    
    /**
     * 
     * @param userNo Kullanici No
     * @param idAttribute Aramada kullanilacak kullanici niteligi
     * @param value Aranacak nitelik degeri
     * @return Bulunan kullanici
     */
    public SignArtUser getUser(final int userNo, final String idAttribute, final String value) throws SignArtApiException {
        // Delegates with null end-user info.
        return getUser(userNo, idAttribute, value, null);
    }
    
    /**
     * 
     * @param userNo Kullanici No
     * @param idAttribute Aramada kullanilacak kullanici niteligi
     * @param value Aranacak nitelik degeri
     * @param endUserInfo Son kullanici bilgisi
     * @return Bulunan kullanici
     */
    public SignArtUser getUser(final int userNo, final String idAttribute, final String value, final EndUserInfo endUserInfo) throws SignArtApiException {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        ensureLoggedIn();
    
        try {
            // All three lookup criteria are always sent. idAttribute and value are URL-encoded,
            // while userNo goes as digits.
            String data = "userNo=" + userNo + "&idAttribute=" + URLEncoder.encode(idAttribute, "UTF-8") + "&value=" + URLEncoder.encode(value, "UTF-8");
            data = appendEndUserInfo(data, endUserInfo);
            String result = readAll(sendRequest(buildUrl("/user/getUser.htm"), data));

            boolean resultBool = false;
            String statusCode = "";
            String statusMessage = "";

            SignArtUser user = new SignArtUser();

            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    resultBool = tk.nextToken().equals("true");
                }
                if (nextToken.startsWith("status-code")) {
                    statusCode = tk.nextToken();
                }
                if (nextToken.startsWith("status-message")) {
                    statusMessage = tk.nextToken();
                }
                if (nextToken.startsWith("user-no")) {
                    String un = tk.nextToken();
                    try {
                        user.setUserNo(Integer.parseInt(un));
                    }
                    catch (NumberFormatException e) {}
                }
                // The attributes block is walked until its closing tag, and each user-attribute
                // until its own closing tag, so nested tags are read in document order.
                if (nextToken.startsWith("attributes")) {
                    while (!nextToken.equals("/attributes")) {
                        nextToken = tk.nextToken();
                        if (nextToken.startsWith("user-attribute")) {
                            SignArtUserAttribute attr = new SignArtUserAttribute();
                            while (!nextToken.equals("/user-attribute")) {
                                nextToken = tk.nextToken();
                                // attribute matches only the opening tag, since closing tags begin
                                // with a slash. The following token is the attribute name.
                                if (nextToken.startsWith("attribute")) {
                                    String s = tk.nextToken();
                                    attr.setAttribute(s);
                                }
                                if (nextToken.startsWith("value")) {
                                    String s = tk.nextToken();
                                    // An empty <value></value> leaves the closing tag as the next
                                    // token, which is mapped to an empty string here.
                                    if (!s.equals("/value")) {
                                        attr.setAttrValue(s);
                                    }
                                    else {
                                        attr.setAttrValue("");
                                    }
                                }
                                // formatted-value does not start with value, so it is read only by
                                // this check.
                                if (nextToken.startsWith("formatted-value")) {
                                    String s = tk.nextToken();
                                    attr.setFormattedValue(s);
                                }
                            }
                            // Each attribute is added once its closing tag is reached, in the
                            // order the reply lists them.
                            user.addAttribute(attr);
                        }
                    }
                }
            }
            // The user is returned only for a true result. Otherwise whatever was parsed is
            // discarded and the server's code is thrown.
            if (resultBool) {
                return user;
            }
            else {
                throw new SignArtApiException(statusCode, statusMessage, null);
            }
        }
        catch (UnsupportedEncodingException e) {
            throw new SignArtApiException("api-00", "Unsupported encoding is specified", e);
        }
        catch (IOException e) {
            throw new SignArtApiException("api-00", "I/O Error connecting to SignArt Server", e);
        }
    }
    
    /**
     * Son kullanici bilgisi olmadan {@link #resetUserPassword(String, String, int, EndUserInfo)} metodunu cagirir.
     * 
     * @param username Kullanici adi
     * @param password Yeni parola
     * @param options Secenekler
     */
    public void resetUserPassword(final String username, final String password, final int options) throws SignArtApiException{
        // Delegates with null end-user info.
        resetUserPassword(username, password, options, null);
    }
    
    /**
     * SignArt Sunucusundaki kullanicinin parolasini gunceller.
     * 
     * @param username Kullanici adi
     * @param password Yeni parola
     * @param options Secenekler
     * @param endUserInfo Son kullanici bilgisi
     */
    public void resetUserPassword(final String username, final String password, final int options, final EndUserInfo endUserInfo) throws SignArtApiException {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        ensureLoggedIn();
    
        try {
            // Name and new password are URL-encoded, and options is sent as digits.
            String data = "username="+ URLEncoder.encode(username, "UTF-8") +
                          "&password=" + URLEncoder.encode(password, "UTF-8") +
                          "&options=" + options;
            data = appendEndUserInfo(data, endUserInfo);

            String result = readAll(sendRequest(buildUrl("/user/resetUserPassword.htm"), data));

            boolean isSuccessful = false;
            String statusCode = "";
            String statusMessage = "";

            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    isSuccessful = tk.nextToken().equals("true");
                }
                if (nextToken.startsWith("status-code")) {
                    statusCode = tk.nextToken();
                }
                if (nextToken.startsWith("status-message")) {
                    statusMessage = tk.nextToken();
                }
            }
            // A missing or non-true result throws with the server's code and message.
            if (!isSuccessful) {
                throw new SignArtApiException(statusCode, statusMessage, null);
            }
        }
        catch (UnsupportedEncodingException e) {
            throw new SignArtApiException("api-00", "Unsupported encoding is specified", e);
        }
        catch (IOException e) {
            throw new SignArtApiException("api-00", "I/O Error connecting to SignArt Server", e);
        }
    }
    
    /**
     * Son kullanici bilgisi olmadan {@link #checkUserPassword(String, String, EndUserInfo)} metodunu cagirir.
     * 
     * @param username Kullanici adi
     * @param password Denetlenecek parola
     */
    public void checkUserPassword(final String username, final String password) throws SignArtApiException {
        // Delegates with null end-user info.
        checkUserPassword(username, password, null);
    }

    /**
     * SignArt Sunucusundaki kullanicinin parolasini denetler, parola hataliysa istisna firlatir.
     * 
     * @param username Kullanici adi
     * @param password Denetlenecek parola
     * @param endUserInfo Son kullanici bilgisi
     */
    public void checkUserPassword(final String username, String password, EndUserInfo endUserInfo) throws SignArtApiException {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        ensureLoggedIn();
    
        try {
            // The checked password goes URL-encoded in the body. The stored login credentials are
            // not touched.
            String data = "username=" + URLEncoder.encode(username, "UTF-8") +
                          "&password=" + URLEncoder.encode(password, "UTF-8");
            data = appendEndUserInfo(data, endUserInfo);

            String result = readAll(sendRequest(buildUrl("/user/checkUserPassword.htm"), data));

            boolean isSuccessful = false;
            String statusCode = "";
            String statusMessage = "";

            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    isSuccessful = tk.nextToken().equals("true");
                }
                if (nextToken.startsWith("status-code")) {
                    statusCode = tk.nextToken();
                }
                if (nextToken.startsWith("status-message")) {
                    statusMessage = tk.nextToken();
                }
            }
            // A wrong password shows up only as this exception, because the method returns nothing
            // on success.
            if (!isSuccessful) {
                throw new SignArtApiException(statusCode, statusMessage, null);
            }
        }
        catch (UnsupportedEncodingException e) {
            throw new SignArtApiException("api-00", "Unsupported encoding is specified", e);
        }
        catch (IOException e) {
            throw new SignArtApiException("api-00", "I/O Error connecting to SignArt Server", e);
        }
    }
    
    /**
     * Son kullanici bilgisi olmadan kullanici islemini SignArt Sunucusunda loglar.
     * 
     * @param username Kullanici adi
     * @param module Islem yapilan modul
     * @param operation Islem
     * @param parameter Islem parametresi
     * @return Loglama basarili ise true
     */
    public boolean logUserOperation(final String username, String module, String operation, String parameter) {
        // Delegates with null end-user info.
        return logUserOperation(username, module, operation, parameter, null);
    }

    /**
     * Logs one operation through the user logging endpoint and reports only whether the reply's
     * result was true. Status is read past and ignored, and encoding or I/O failures return false
     * with no debug output.
     */
    public boolean logUserOperation(final String username, String module, String operation, String parameter, EndUserInfo endUserInfo) {
        if (signArtUrl == null) {
            throw new IllegalStateException("Please set SignArt Url first");
        }
    
        ensureLoggedIn();
    
        try {
            String data = "username=" + URLEncoder.encode(username, "UTF-8") +
              "&module=" + URLEncoder.encode(module, "UTF-8") +
              "&operation=" + URLEncoder.encode(operation, "UTF-8") +
              "&parameter=" + URLEncoder.encode(parameter, "UTF-8");
            data = appendEndUserInfo(data, endUserInfo);

            String result = readAll(sendRequest(buildUrl("/user/logUserOperation.htm"), data));

            boolean isSuccessful = false;

            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    isSuccessful = tk.nextToken().equals("true");
                }
                if (nextToken.startsWith("status-code")) {
                    tk.nextToken();
                }
                if (nextToken.startsWith("status-message")) {
                    tk.nextToken();
                }
            }
            // A reply without a result tag returns false.
            return isSuccessful;
        }
        catch (UnsupportedEncodingException e) {
        }
        catch (IOException e) {
        }
    
        return false;
    }
    
    /**
     * Son kullanici bilgisi olmadan {@link #convertFiles(List, OutputStream, EndUserInfo)} metodunu cagirir.
     * 
     * @param files Donusturulecek dosyalarin (File) listesi
     * @param outputStream Sonucun yazilacagi OutputStream
     * @return Donusum sonucu
     */
    public ConversionResponse convertFiles(final List files, OutputStream outputStream) {
        // Delegates with null end-user info.
        return convertFiles(files, outputStream, null);
    }

    /**
     * Verilen dosyalari SignArt Sunucusunda donusturur ve sonucu verilen akisa yazar.
     * 
     * @param files Donusturulecek dosyalarin (File) listesi
     * @param outputStream Sonucun yazilacagi OutputStream
     * @param endUserInfo Son kullanici bilgisi
     * @return Donusum sonucu
     */
    public ConversionResponse convertFiles(final List files, OutputStream outputStream, final EndUserInfo endUserInfo) {
        if (signArtUrl == null)
            throw new IllegalStateException("Please set SignArt Url first");
    
        ensureLoggedIn();
        
        try {
            // Uploads each file as a numbered part file0, file1 and so on. The reply is a text
            // header followed by converted binary data.
            final ApiRequest cn = createRequest("/conversion/convertFiles.htm");
            cn.setCookie(cookie);

            // Sonuc ikili (binary) olarak istenir
            cn.addParameter("options", "" + CONVERSION_OPTION_BINARY_RESPONSE);

            addEndUserInfo(cn, endUserInfo);

            int i = 0;
            Iterator iter = files.iterator();
            while (iter.hasNext()) {
                File file = (File) iter.next();
                // The counter increments after use, so the first file is file0. The list must hold
                // File objects, or the cast throws ClassCastException.
                cn.addFile("file" + i++, file);
            }

            // The stream is read directly instead of through readAll, because the converted bytes
            // after the header must reach the output unchanged.
            InputStream is = cn.getResponseStream();
            if (cn.getCookie() != null) {
                cookie = cn.getCookie();
            }
    
            ConversionResponse sReturn = new ConversionResponse();

            String line;
            String result = "";
            String statusCode = "";
            String statusMessage = "";
            // readLine reads one byte at a time, so the stream stops exactly after the
            // <converted-data> line and no following data is lost to a buffer.
            while ((line = readLine(is)) != null) {
                if (line.trim().startsWith("<result>")) {
                    // Each header tag must open and close on the same trimmed line. The value is
                    // the text between the two tags.
                    result = line.trim().substring(line.trim().indexOf("<result>") + "<result>".length(), line.trim().indexOf("</result>"));
                }
                else if (line.trim().startsWith("<status-code>")) {
                    statusCode = line.trim().substring(line.trim().indexOf("<status-code>") + "<status-code>".length(), line.trim().indexOf("</status-code>"));
                }
                else if (line.trim().startsWith("<status-message>")) {
                    statusMessage = line.trim().substring(line.trim().indexOf("<status-message>") + "<status-message>".length(), line.trim().indexOf("</status-message>"));
                }
                else if (line.trim().startsWith("<converted-data>")) {
                    break;
                }
            }
    
            // Only the exact text false counts as failure. An empty or missing result still leads
            // to copying the rest of the stream as data.
            if (result.equals("false")) {
                sReturn.setResult(false);
                sReturn.setStatusCode(statusCode);
                sReturn.setStatusMessage(statusMessage);
                return sReturn;
            }

            // Copies the remaining bytes in 4096-byte chunks. The caller's output stream is left
            // open.
            byte[] byteData = new byte[4096];
            int len = 0;
            while (-1 != (len = is.read(byteData))) {
                outputStream.write(byteData, 0, len);
            }            
            sReturn.setResult(true);
            sReturn.setStatusCode(statusCode);
            sReturn.setStatusMessage(statusMessage);
            return sReturn;
        }
        catch (UnsupportedEncodingException e) {
            if (debugMode) e.printStackTrace();
        }
        catch (IOException e) {
            if (debugMode) e.printStackTrace();
        }
    
        // Fallback after a swallowed exception: result false with local code 100. Bytes already
        // copied stay in the caller's stream.
        ConversionResponse sReturn = new ConversionResponse();
        sReturn.setResult(false);
        sReturn.setStatusCode("100");
        sReturn.setStatusMessage("Error accessing SignArt service");
        return sReturn;
    }

    /**
     * Son kullanici bilgisi olmadan {@link #convertStreams(List, List, OutputStream, int, EndUserInfo)} metodunu cagirir.
     * 
     * @param streams Donusturulecek veri akislari (InputStream)
     * @param fileNames Veri akislarina ayni sirada karsilik gelen dosya adlari
     * @param outputStream Sonucun yazilacagi OutputStream
     * @param options {@link #CONVERSION_OPTION_PDF}, {@link #CONVERSION_OPTION_SWF} gibi donusum secenekleri
     * @return Donusum sonucu
     */
    public ConversionResponse convertStreams(final List streams, final List fileNames, OutputStream outputStream, final int options) {
        // Delegates with null end-user info.
        return convertStreams(streams, fileNames, outputStream, options, null);
    }

    /**
     * Verilen veri akislarini SignArt Sunucusunda donusturur ve sonucu verilen akisa yazar.
     * {@link #CONVERSION_OPTION_BINARY_RESPONSE} secenegi her zaman eklenir.
     * 
     * @param streams Donusturulecek veri akislari (InputStream)
     * @param fileNames Veri akislarina ayni sirada karsilik gelen dosya adlari
     * @param outputStream Sonucun yazilacagi OutputStream
     * @param options {@link #CONVERSION_OPTION_PDF}, {@link #CONVERSION_OPTION_SWF} gibi donusum secenekleri
     * @param endUserInfo Son kullanici bilgisi
     * @return Donusum sonucu
     */
    public ConversionResponse convertStreams(final List streams, final List fileNames, OutputStream outputStream, final int options, final EndUserInfo endUserInfo) {
        if (signArtUrl == null)
            throw new IllegalStateException("Please set SignArt Url first");
    
        ensureLoggedIn();
    
        int optionsInt = options;
        // The reader below expects raw bytes after the <converted-data> line, so the
        // CONVERSION_OPTION_BINARY_RESPONSE bit is forced on. The bit test
        // keeps it from being added twice: options 1 (SWF) becomes 3, and options 3 stays 3.
        // Adding with + only equals OR here because the bit is known to be clear.
        if ((optionsInt & CONVERSION_OPTION_BINARY_RESPONSE) == 0) {
        	optionsInt += CONVERSION_OPTION_BINARY_RESPONSE;           //Binary Format
        }
        try {
            // Same endpoint and reply format as convertFiles. Here each part takes its file name
            // from fileNames at the same index.
            final ApiRequest cn = createRequest("/conversion/convertFiles.htm");
            cn.setCookie(cookie);

            cn.addParameter("options", optionsInt + "");

            addEndUserInfo(cn, endUserInfo);

            int i = 0;
            Iterator iterStreams = streams.iterator();
            while (iterStreams.hasNext()) {
               	// fileNames is read by index alongside the stream iterator, so it needs at least
               	// as many entries as streams.
               	String name = (String) fileNames.get(i);
                InputStream stream = (InputStream) iterStreams.next();
                cn.addFile("file" + i++, name, stream);
            }

            InputStream is = cn.getResponseStream();
            if (cn.getCookie() != null) {
                cookie = cn.getCookie();
            }
    
            ConversionResponse sReturn = new ConversionResponse();

            String line;
            String result = "";
            String statusCode = "";
            String statusMessage = "";
            // The header and body are split exactly as in convertFiles, relying on the byte-wise
            // readLine.
            while ((line = readLine(is)) != null) {
                if (line.trim().startsWith("<result>")) {
                    result = line.trim().substring(line.trim().indexOf("<result>") + "<result>".length(), line.trim().indexOf("</result>"));
                }
                else if (line.trim().startsWith("<status-code>")) {
                    statusCode = line.trim().substring(line.trim().indexOf("<status-code>") + "<status-code>".length(), line.trim().indexOf("</status-code>"));
                }
                else if (line.trim().startsWith("<status-message>")) {
                    statusMessage = line.trim().substring(line.trim().indexOf("<status-message>") + "<status-message>".length(), line.trim().indexOf("</status-message>"));
                }
                else if (line.trim().startsWith("<converted-data>")) {
                    break;
                }
            }
    
            // Only the exact text false counts as failure.
            if (result.equals("false")) {
                sReturn.setResult(false);
                sReturn.setStatusCode(statusCode);
                sReturn.setStatusMessage(statusMessage);
                return sReturn;
            }

            // Copies the remaining bytes in 4096-byte chunks, leaving the output stream open.
            byte[] byteData = new byte[4096];
            int len = 0;
            while (-1 != (len = is.read(byteData))) {
                outputStream.write(byteData, 0, len);
            }

            sReturn.setResult(true);
            sReturn.setStatusCode(statusCode);
            sReturn.setStatusMessage(statusMessage);
            return sReturn;
        }
        catch (UnsupportedEncodingException e) {
            if (debugMode) e.printStackTrace();
        }
        catch (IOException e) {
            if (debugMode) e.printStackTrace();
        }
    
        ConversionResponse sReturn = new ConversionResponse();
        sReturn.setResult(false);
        sReturn.setStatusCode("100");
        sReturn.setStatusMessage("Error accessing SignArt service");
        return sReturn;
    }
    
    /**
     * Son kullanici bilgisi olmadan {@link #addDocument(FormalDocument, EndUserInfo)} metodunu cagirir.
     * 
     * @param document Eklenecek evrak bilgisi
     * @return Islem sonucu
     */
    public DocumentResponse addDocument(final FormalDocument document) {
        // Delegates with null end-user info.
        return addDocument(document, null);
    }

    /**
     * SignArt Sunucusuna yeni bir evrak ekler.
     * 
     * @param document Eklenecek evrak bilgisi
     * @param endUserInfo Son kullanici bilgisi
     * @return Islem sonucu
     */
    public DocumentResponse addDocument(final FormalDocument document, final EndUserInfo endUserInfo) {
        if (signArtUrl == null)
            throw new IllegalStateException("Please set SignArt Url first");
    
        ensureLoggedIn();
    
        try {
            // The document file, if any, goes as part file0. The remaining fields go as text
            // parameters.
            final ApiRequest cn = createRequest("/exchangeapi/addDocument.htm");
            cn.setCookie(cookie);

            if (document.getFileToSend() != null) {
                cn.addFile("file0", document.getFileToSend());
            }
            cn.addParameter("description", document.getDescription());
            cn.addParameter("confidentiality", document.getConfidentiality());
            // The date is sent as epoch milliseconds from Date.getTime.
            cn.addParameter("date", "" + document.getDate().getTime());
            cn.addParameter("number", document.getNumber());
            cn.addParameter("priority", document.getPriority());
            cn.addParameter("documentReference", document.getDocumentReference());
            cn.addParameter("entryOwner", document.getEntryOwner());
            cn.addParameter("status", "" + document.getStatus());
            // Lists are joined with a pipe, for example [a, b] becomes a|b| with a trailing
            // separator, and a null list becomes an empty string.
            cn.addParameter("notifications", joinList(document.getNotificationList(), "|"));
            cn.addParameter("signers", joinList(document.getSignerList(), "|"));

            addEndUserInfo(cn, endUserInfo);

            InputStream is = cn.getResponseStream();
            String result = readAll(is);
            if (cn.getCookie() != null) {
                cookie = cn.getCookie();
            }
    
            DocumentResponse response = new DocumentResponse();
    
            // Only result, code and message are read from the reply.
            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    response.setResult(tk.nextToken().equals("true"));
                }
                if (nextToken.startsWith("status-code")) {
                    response.setStatusCode(tk.nextToken());
                }
                if (nextToken.startsWith("status-message")) {
                    response.setStatusMessage(tk.nextToken());
                }
            }
            return response;
        }
        catch (UnsupportedEncodingException e) {
            if (debugMode) e.printStackTrace();
        }
        catch (IOException e) {
            if (debugMode) e.printStackTrace();
        }
    
        // Fallback after a swallowed exception: result false with local code 100.
        DocumentResponse response = new DocumentResponse();
        response.setResult(false);
        response.setStatusCode("100");
        response.setStatusMessage("Error accessing SignArt service");
        return response;
    }
    
    /**
     * Son kullanici bilgisi olmadan {@link #modifyDocument(String, FormalDocument, EndUserInfo)} metodunu cagirir.
     * 
     * @param documentReference Degistirilecek evrak referansi
     * @param newDocument Yeni evrak bilgisi
     * @return Islem sonucu
     */
    public DocumentResponse modifyDocument(final String documentReference, final FormalDocument newDocument) {
        // Delegates with null end-user info.
        return modifyDocument(documentReference, newDocument, null);
    }

    /**
     * Referansi verilen evraki yeni bilgilerle gunceller.
     * 
     * @param documentReference Degistirilecek evrak referansi
     * @param newDocument Yeni evrak bilgisi
     * @param endUserInfo Son kullanici bilgisi
     * @return Islem sonucu
     */
    public DocumentResponse modifyDocument(final String documentReference, final FormalDocument newDocument, final EndUserInfo endUserInfo) {
        if (signArtUrl == null)
            throw new IllegalStateException("Please set SignArt Url first");
    
        ensureLoggedIn();
    
        try {
            final ApiRequest cn = createRequest("/exchangeapi/modifyDocument.htm");
            cn.setCookie(cookie);

            // _documentReference names the document to change, while documentReference below
            // carries the new document's own reference field.
            cn.addParameter("_documentReference", documentReference);
            if (newDocument.getFileToSend() != null) {
                cn.addFile("file0", newDocument.getFileToSend());
            }
            cn.addParameter("description", newDocument.getDescription());
            cn.addParameter("confidentiality", newDocument.getConfidentiality());
            cn.addParameter("date", "" + newDocument.getDate().getTime());
            cn.addParameter("number", newDocument.getNumber());
            cn.addParameter("priority", newDocument.getPriority());
            cn.addParameter("documentReference", newDocument.getDocumentReference());
            cn.addParameter("entryOwner", newDocument.getEntryOwner());
            cn.addParameter("status", "" + newDocument.getStatus());
            cn.addParameter("notifications", joinList(newDocument.getNotificationList(), "|"));
            cn.addParameter("signers", joinList(newDocument.getSignerList(), "|"));

            addEndUserInfo(cn, endUserInfo);

            InputStream is = cn.getResponseStream();
            String result = readAll(is);
            if (cn.getCookie() != null) {
                cookie = cn.getCookie();
            }
    
            DocumentResponse response = new DocumentResponse();
    
            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    response.setResult(tk.nextToken().equals("true"));
                }
                if (nextToken.startsWith("status-code")) {
                    response.setStatusCode(tk.nextToken());
                }
                if (nextToken.startsWith("status-message")) {
                    response.setStatusMessage(tk.nextToken());
                }
            }

            return response;
        }
        catch (UnsupportedEncodingException e) {
            if (debugMode) e.printStackTrace();
        }
        catch (IOException e) {
            if (debugMode) e.printStackTrace();
        }
    
        DocumentResponse response = new DocumentResponse();
        response.setResult(false);
        response.setStatusCode("100");
        response.setStatusMessage("Error accessing SignArt service");
        return response;
    }

    /**
     * Delegates with null end-user info.
     */
    public DocumentResponse removeDocument(final String documentReference) {
        return removeDocument(documentReference, null);
    }
    
    /**
     * Referansi verilen evraki SignArt Sunucusundan kaldirir.
     * 
     * @param documentReference Kaldirilacak evrak referansi
     * @param endUserInfo Son kullanici bilgisi
     * @return Islem sonucu
     */
    public DocumentResponse removeDocument(final String documentReference, final EndUserInfo endUserInfo) {
        if (signArtUrl == null)
            throw new IllegalStateException("Please set SignArt Url first");
    
        ensureLoggedIn();
    
        try {
            // String.valueOf turns a null reference into the text null before encoding.
            String data = "documentReference=" + URLEncoder.encode(String.valueOf(documentReference), "UTF-8");
            data = appendEndUserInfo(data, endUserInfo);
            String result = readAll(sendRequest(buildUrl("/exchangeapi/removeDocument.htm"), data));

            DocumentResponse response = new DocumentResponse();

            StringTokenizer tk = new StringTokenizer(result, "<>");
            while (tk.hasMoreTokens()) {
                String nextToken = tk.nextToken();
    
                if (nextToken.startsWith("result")) {
                    response.setResult(tk.nextToken().equals("true"));
                }
                if (nextToken.startsWith("status-code")) {
                    response.setStatusCode(tk.nextToken());
                }
                if (nextToken.startsWith("status-message")) {
                    response.setStatusMessage(tk.nextToken());
                }
            }

            return response;
        }
        catch (UnsupportedEncodingException e) {
            if (debugMode) e.printStackTrace();
        }
        catch (IOException e) {
            if (debugMode) e.printStackTrace();
        }
    
        // Fallback after a swallowed exception: result false with local code 100.
        DocumentResponse response = new DocumentResponse();
        response.setResult(false);
        response.setStatusCode("100");
        response.setStatusMessage("Error accessing SignArt service");
        return response;
    }
    
    /**
     * Posts a URL-encoded form body and returns the response stream. It both reads and writes the
     * shared cookie field, so the order of calls on one instance decides which session cookie each
     * request carries.
     */
    private InputStream sendRequest(URL url, String data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The initial empty cookie means no Cookie header is sent before the first reply supplies
        // one.
        if (cookie != null && !cookie.equals("")) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.setAllowUserInteraction(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);

        // These are process-wide system properties, set before every request from this instance's
        // timeout fields. The connection object gets no per-connection timeouts here.
        System.setProperty("sun.net.client.defaultConnectTimeout",
                Integer.toString(signArtConnectTimeout));
        System.setProperty("sun.net.client.defaultReadTimeout",
                Integer.toString(signArtReadTimeout));

        // setFollowRedirects is static and applies to every HttpURLConnection in the process, so a
        // redirect reply is returned as is instead of being followed.
        HttpURLConnection.setFollowRedirects(false);
        connection.setRequestMethod("POST");
        // The length is the character count. Every caller builds the body from URL-encoded parts,
        // digits and ASCII keys, so characters and bytes match.
        connection.setRequestProperty("Content-Length", "" + data.length());
        connection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");

        // The writer uses the platform default charset, which encodes the ASCII-only body byte for
        // byte.
        OutputStreamWriter writer = new OutputStreamWriter(connection
                .getOutputStream());

        writer.write(data);
        writer.flush();
        writer.close();
        // The body has already been written through the output stream, which opened the
        // connection, and URLConnection.connect ignores a call on an already opened connection.
        connection.connect();

        // HttpURLConnection.getInputStream throws an IOException for HTTP error statuses, and
        // callers handle that as a service access failure.
        InputStream inputStream = connection.getInputStream();
        // One Set-Cookie value is read and stored whole, attributes included. With several such
        // headers, HttpURLConnection returns the last.
        String header = connection.getHeaderField("Set-Cookie");
        if (header != null) {
            cookie = header;
        }

        return inputStream;
    }
    
    /**
     * Decodes the stream as UTF-8 and joins all lines with the line breaks removed, so a reply
     * spread over many lines becomes one string for the tokenizers.
     */
    private static String readAll(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            // A null stream fails at once with a described NullPointerException instead of failing
            // later inside the reader.
            throw new NullPointerException("Null InputStream from the connection.");
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuffer result = new StringBuffer();
        String line;
        while ((line = input.readLine()) != null) {
            result.append(line);
        }
        return result.toString();
    }
    
    /**
     * Verilen API yolu icin baglanti ayarlari (base url, timeout) uygulanmis bir ApiRequest olusturur.
     * @param apiUrl SignArt Url'ine eklenecek API yolu
     * @return Olusturulan istek
     * @throws IOException
     */
    private ApiRequest createRequest(String apiUrl) throws IOException {
        // Timeouts are passed into each ApiRequest directly, while sendRequest uses process-wide
        // system properties.
        return new ApiRequest(buildUrl(apiUrl), signArtConnectTimeout, signArtReadTimeout);
    }
    
    /**
     * Concatenates base URL and path as plain text with no separator added. A malformed result is
     * rethrown unchecked, so callers do not declare it.
     */
    private URL buildUrl(String apiUrl) {
        URL url;
        try {
            url = new URL(signArtUrl + apiUrl);
        }
        catch (MalformedURLException e) {
            throw new RuntimeException("Invalid SignArt Url", e);
        }
        return url;
    }

    /**
     * debugMode only controls printing of stack traces and status lines. It does not change what
     * any method returns or throws.
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Appends the separator after every element, so [a, b] with | gives a|b|. A null list gives an
     * empty string, and so does an empty list.
     */
    private static String joinList(List list, String sep) {
        if (list == null)
            return "";
        String joined = "";
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            joined += iter.next() + sep;
        }
        return joined;
    }
    
    /**
     * Reads bytes up to a newline and decodes them as UTF-8, leaving a carriage return in place
     * for the caller's trim. Reading one byte at a time keeps the stream positioned just after the
     * line, which the conversion methods need.
     */
    private static String readLine(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) != -1) {
            if ((char) b == '\n') {
                return new String(out.toByteArray(), "UTF-8");
            }
            out.write(b);
        }
        // Returns null only at end of stream with nothing read, so a last line without a newline
        // is still returned.
        if (out.size() == 0) {
            return null;
        }
        return new String(out.toByteArray(), "UTF-8");
    }
    
    /**
     * Returns the display name for a mapped digest OID, and null for any other text, including
     * ENCRYPTION_RSA.
     */
    public static String getAlgorithmName(String algorithm) {
        return (String) ALGORITHM_NAMES.get(algorithm);
    }
    
    /**
     * Adds end-user IP and username as request parameters, each only when non-blank. A null info
     * adds nothing. The values are passed as given, with no URL encoding at this level.
     */
    private static void addEndUserInfo(ApiRequest req, EndUserInfo endUserInfo) throws IOException {
        if (endUserInfo != null) {
            if (endUserInfo.getIp() != null && !endUserInfo.getIp().trim().equals("")) {
                req.addParameter("endUserInfoIp", endUserInfo.getIp());
            }
            if (endUserInfo.getUsername() != null && !endUserInfo.getUsername().trim().equals("")) {
                req.addParameter("endUserInfoUsername", endUserInfo.getUsername());
            }
        }
    }
    
    /**
     * Form-body counterpart of addEndUserInfo. It appends URL-encoded fields, each with a leading
     * ampersand, so data must already hold at least one field; every caller passes a non-empty
     * body.
     */
    private static String appendEndUserInfo(String data, EndUserInfo endUserInfo) throws UnsupportedEncodingException {
        if (endUserInfo != null) {
            if (endUserInfo.getIp() != null && !endUserInfo.getIp().trim().equals("")) {
                data += "&endUserInfoIp=" + URLEncoder.encode(endUserInfo.getIp(), "UTF-8");
            }
            if (endUserInfo.getUsername() != null && !endUserInfo.getUsername().trim().equals("")) {
                data += "&endUserInfoUsername=" + URLEncoder.encode(endUserInfo.getUsername(), "UTF-8");
            }
        }
        return data;
    }

    /**
     * Returns the int field widened to long.
     */
    public long getSignArtConnectTimeout() {
		return signArtConnectTimeout;
	}

	/**
	 * Zero is accepted and negative values throw. The value reaches sendRequest through a system
	 * property and ApiRequest through createRequest.
	 */
	public void setSignArtConnectTimeout(int signArtConnectTimeout) {
        if (signArtConnectTimeout < 0) {
            throw new IllegalArgumentException("Connection timeout must be a non negative integer.");
        }
		this.signArtConnectTimeout = signArtConnectTimeout;
	}

	/**
	 * Read timeout in milliseconds, 240000 unless changed.
	 */
	public int getSignArtReadTimeout() {
		return signArtReadTimeout;
	}

	/**
	 * Zero is accepted and negative values throw. This value also bounds mobileSign, which rejects
	 * request timeouts longer than it once converted to milliseconds.
	 */
	public void setSignArtReadTimeout(int signArtReadTimeout) {
        if (signArtReadTimeout < 0) {
            throw new IllegalArgumentException("Read timeout must be a non negative integer.");
        }
		this.signArtReadTimeout = signArtReadTimeout;
	}
	
	/**
	 * Whitespace counts as content here, so callers trim before calling it; for example, a single
	 * space is not empty.
	 */
	public static boolean isEmptyString(String str) {
		if (str == null || str.length() <= 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Accepts exactly true or 1. Any other text, including TRUE or yes, gives false, and a null
	 * argument throws NullPointerException.
	 */
	public static boolean parseBooleanString(String bool) {
        if (bool.equals("true") || bool.equals("1")) {
        	return true;
        }
        return false;
	}
}
