/*
 * Part of the stand-in for the SignArt server (stubs/server): a small PKI made with BouncyCastle.
 * A root CA issues an OCSP responder, a TSA, a signer, a second signer that is revoked, and one
 * certificate per phone number of the settings (the keys the mobile-signature stand-in signs with).
 */
package stub.signart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Builds a fixed PKI of 2048-bit RSA keys with SHA256withRSA certificates, each valid from a day
 * before issue: a self-signed root for ten years and, issued by it for five years, an OCSP
 * responder, a TSA, a signer, a revoked signer and one certificate per non-blank phone number,
 * keyed by the trimmed number. Aliases already in pki.p12 under the folder are reused, and only
 * missing ones are issued. save rewrites pki.p12, signer.p12 and ca.cer when any alias was added
 * or signer.p12 is absent. issuerOf recognises only the root, and the revocation time is fixed at
 * an hour after the revoked signer's notBefore.
 */
public final class Pki {
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** A private key with its certificate. */
    public static final class Entry {
        public final PrivateKey key;
        public final X509Certificate certificate;

        Entry(PrivateKey key, X509Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    public final Entry ca;
    public final Entry ocsp;
    public final Entry tsa;
    public final Entry signer;
    public final Entry revoked;
    /** Phone number to the key and certificate of that phone. */
    public final Map<String, Entry> phones = new LinkedHashMap<>();
    public final File folder;
    public final char[] password;

    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    Pki(File folder, char[] password, String[] phoneNumbers) throws Exception {
        this.folder = folder;
        this.password = password;
        File store = new File(folder, "pki.p12");
        if (store.isFile()) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, password);
            }
            for (String alias : Collections.list(keyStore.aliases())) {
                entries.put(alias, new Entry((PrivateKey) keyStore.getKey(alias, password),
                        (X509Certificate) keyStore.getCertificate(alias)));
            }
        }
        int loaded = entries.size();
        ca = entry("ca", null, "CN=SignArt Stub Root CA,O=SignArt Stub,C=TR", null);
        ocsp = entry("ocsp", ca, "CN=SignArt Stub OCSP Responder,O=SignArt Stub,C=TR", KeyPurposeId.id_kp_OCSPSigning);
        tsa = entry("tsa", ca, "CN=SignArt Stub TSA,O=SignArt Stub,C=TR", KeyPurposeId.id_kp_timeStamping);
        signer = entry("signer", ca, "CN=Test Signer,SERIALNUMBER=10000000146,O=SignArt Stub,C=TR", null);
        revoked = entry("revoked", ca, "CN=Revoked Signer,SERIALNUMBER=20000000046,O=SignArt Stub,C=TR", null);
        for (String phone : phoneNumbers) {
            if (!phone.trim().isEmpty()) {
                phones.put(phone.trim(), entry("phone-" + phone.trim(), ca,
                        "CN=Mobile Signer " + phone.trim() + ",O=SignArt Stub,C=TR", null));
            }
        }
        if (entries.size() != loaded || !new File(folder, "signer.p12").isFile()) {
            save();
        }
    }

    /** The revoked signer was revoked an hour after its validity began. */
    public Date revocationDate() {
        return new Date(revoked.certificate.getNotBefore().getTime() + 60L * 60 * 1000);
    }

    /** The CA that issued the certificate, found by checking its signature, or null. */
    X509Certificate issuerOf(X509Certificate certificate) {
        try {
            certificate.verify(ca.certificate.getPublicKey());
            return ca.certificate;
        }
        catch (Exception notIssuedByTheCa) {
            return null;
        }
    }

    private Entry entry(String alias, Entry issuer, String subject, KeyPurposeId purpose) throws Exception {
        Entry entry = entries.get(alias);
        if (entry == null) {
            entry = issue(issuer, subject, purpose);
            entries.put(alias, entry);
        }
        return entry;
    }

    private Entry issue(Entry issuer, String subject, KeyPurposeId purpose) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        KeyPair keyPair = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name subjectName = new X500Name(subject);
        X500Name issuerName = issuer == null ? subjectName : X500Name.getInstance(issuer.certificate.getSubjectX500Principal().getEncoded());
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, new BigInteger(63, random),
                new Date(now - DAY), new Date(now + (issuer == null ? 3650 : 1825) * DAY), subjectName, keyPair.getPublic());
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keyPair.getPublic()));
        if (issuer == null) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        }
        else {
            builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuer.certificate));
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            if (purpose != null) {
                builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
            }
        }
        PrivateKey signingKey = issuer == null ? keyPair.getPrivate() : issuer.key;
        X509Certificate certificate = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signingKey)));
        return new Entry(keyPair.getPrivate(), certificate);
    }

    /** Writes pki.p12 (every entry), signer.p12 (the signer's key and chain) and ca.cer. */
    private void save() throws Exception {
        folder.mkdirs();
        KeyStore all = KeyStore.getInstance("PKCS12");
        all.load(null, null);
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            all.setKeyEntry(e.getKey(), e.getValue().key, password, new Certificate[] {e.getValue().certificate});
        }
        store(all, new File(folder, "pki.p12"));
        KeyStore signerStore = KeyStore.getInstance("PKCS12");
        signerStore.load(null, null);
        signerStore.setKeyEntry("signer", signer.key, password, new Certificate[] {signer.certificate, ca.certificate});
        store(signerStore, new File(folder, "signer.p12"));
        try (OutputStream out = new FileOutputStream(new File(folder, "ca.cer"))) {
            out.write(ca.certificate.getEncoded());
        }
    }

    private void store(KeyStore keyStore, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password);
        }
    }
}
