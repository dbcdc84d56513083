/*
 * Part of the stand-in for the SignArt server (stubs/server): mobile signing. The phone and its
 * operator are a device, which is not rebuilt: this plain stand-in answers for the phones of the
 * settings and signs with the keys the stand-in's PKI made for them.
 */
package stub.signart;

import java.security.Signature;
import java.util.Base64;

final class MobileService {
    private final Pki pki;

    MobileService(StubServer server, Pki pki) {
        this.pki = pki;
        server.endpoint("/bssp/queryMobileSignCertificateRef.htm", this::queryCertificate);
        server.endpoint("/bssp/mobileSign.htm", this::sign);
    }

    private Reply queryCertificate(StubRequest request) throws Exception {
        Pki.Entry phone = pki.phones.get(request.param("phoneNumber"));
        if (phone == null) {
            return Reply.fail("ms-01", "No mobile signature for this phone number");
        }
        return Reply.ok().add("subject", phone.certificate.getSubjectX500Principal().toString())
                .add("certificate-base64", Base64.getEncoder().encodeToString(phone.certificate.getEncoded()))
                .add("supported-algorithms", "<supported-algorithm>SHA-1</supported-algorithm><supported-algorithm>SHA-256</supported-algorithm>");
    }

    private Reply sign(StubRequest request) throws Exception {
        Pki.Entry phone = pki.phones.get(request.param("phoneNumber"));
        if (phone == null) {
            return Reply.fail("ms-01", "No mobile signature for this phone number");
        }
        Signature signature = Signature.getInstance(request.param("algorithm").replace("-", "") + "withRSA");
        signature.initSign(phone.key);
        signature.update(Base64.getMimeDecoder().decode(request.param("dataToBeSigned")));
        return Reply.ok().add("signature", Base64.getEncoder().encodeToString(signature.sign()))
                .add("certificate", Base64.getEncoder().encodeToString(phone.certificate.getEncoded()));
    }
}
