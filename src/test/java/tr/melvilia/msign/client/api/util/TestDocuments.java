/*
 * Builds test fixtures in memory: A4 PDFs with one paragraph per page, byte-array input streams,
 * 2048-bit RSA key pairs and self-signed certificates. Nothing touches the file system.
 */
package tr.melvilia.msign.client.api.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

/** PDFs, keys and certificates that the tests make for themselves. */
public final class TestDocuments {

    private TestDocuments() {
    }

    public static byte[] pdf(int pages) throws Exception {
        Document document = new Document(PageSize.A4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfWriter.getInstance(document, out);
        document.open();
        // Each pass writes a "Page i" paragraph and then starts a new page, so pdf(2) gives form()
        // a page 2 for its signature field.
        for (int i = 1; i <= pages; i++) {
            document.add(new Paragraph("Page " + i));
            document.newPage();
        }
        document.close();
        return out.toByteArray();
    }

    public static InputStream in(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    public static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static X509Certificate selfSigned(KeyPair keyPair, String cn) throws Exception {
        X500Name name = new X500Name("CN=" + cn);
        Date now = new Date();
        // Issuer and subject are the same name, which makes the certificate self-signed. The
        // serial is the creation time in milliseconds. Validity runs from 60000 ms (one minute)
        // before now to 86400000 ms (one day) after.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()),
                new Date(now.getTime() - 60000L), new Date(now.getTime() + 86400000L), name, keyPair.getPublic());
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }
}
