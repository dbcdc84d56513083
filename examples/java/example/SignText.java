/*
 * Runs the two-step signing flow once against a server. It loads the first key and certificate
 * from a PKCS#12 file and logs in. A CmsSigner then fetches the bytes to sign from the server,
 * those bytes are signed locally, and the signer builds the CMS into a byte buffer. That buffer is
 * sent back for verification. The calls must come in this order: URL, login, signature parameters
 * and content, getDataToSign, sign, verify, logout.
 */
package example;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

import tr.melvilia.msign.client.api.Base64;
import tr.melvilia.msign.client.api.SignArtClientAPI;
import tr.melvilia.msign.client.api.domain.verification.SignatureVerificationResult;
import tr.melvilia.msign.client.api.util.CmsSigner;

/**
 * The README example: logs in, signs a text with CmsSigner and a PKCS#12 key, verifies the
 * signature on the server and prints the verification.
 * Arguments: server URL, PKCS#12 file, its password, user name, password.
 */
public class SignText {
    public static void main(String[] args) throws Exception {
        // Each positional argument falls back to a default when it is absent. With two arguments,
        // for example, the PKCS#12 password and both login values use their defaults.
        String url = args.length > 0 ? args[0] : "http://127.0.0.1:8080";
        String p12 = args.length > 1 ? args[1] : "target/signart-stub-pki/signer.p12";
        char[] p12Password = (args.length > 2 ? args[2] : "signart-p12").toCharArray();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            keyStore.load(in, p12Password);
        }
        // Only the first alias is used. The same password opens both the store and the key.
        String alias = keyStore.aliases().nextElement();
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, p12Password);
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

        SignArtClientAPI api = new SignArtClientAPI();
        // The URL has to be set before login, because login talks to that server.
        api.setSignArtUrl(url);
        api.loginSignArt(args.length > 3 ? args[3] : "signart", args.length > 4 ? args[4] : "signart-pass");

        CmsSigner signer = new CmsSigner(api);
        // The certificate's DER bytes travel as Base64. The SHA-2 digest and RSA pair with the
        // SHA256withRSA signature made below.
        signer.setSignatureParams(Base64.encodeBytes(certificate.getEncoded()), new Date(),
                SignArtClientAPI.DIGEST_SHA2, SignArtClientAPI.ENCRYPTION_RSA);
        signer.setEncapsulatedContentAlt("Merhaba, SignArt!".getBytes(StandardCharsets.UTF_8));

        // Step 1: the server prepares the signed attributes; step 2: they are signed here.
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(key);
        // The data to sign comes back as Base64 and is decoded first. SHA256withRSA hashes these
        // bytes itself.
        rsa.update(Base64.decode(signer.getDataToSign()));
        ByteArrayOutputStream cms = new ByteArrayOutputStream();
        // sign expects the signature value as Base64 and writes the finished CMS into the buffer.
        signer.sign(Base64.encodeBytes(rsa.sign()), cms);

        // The text is encapsulated, so no external content hash is passed.
        SignatureVerificationResult result = api.verifySignature(Base64.encodeBytes(cms.toByteArray()), null);
        System.out.println(result.debug());
        api.logout();
    }
}
