/*
 * Stand-in for the document security store of the patched iText that the library was written
 * for; no registry serves that build. It keeps only the members that PdfSigner calls and writes a
 * PAdES /DSS dictionary (Certs, OCSPs, CRLs and VRI) into the catalog as an incremental update.
 */
package com.lowagie.text.pdf;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PdfDocumentSecurityStore {

    private final List certificates = new ArrayList();
    private final List ocspResponses = new ArrayList();
    private final List crls = new ArrayList();
    /** Upper-case hex SHA-1 of a signature to its int[3][] of cert, OCSP and CRL indexes. */
    private final Map signatures = new LinkedHashMap();

    public int registerCertificate(byte[] certificate) {
        return register(certificates, certificate);
    }

    public int registerOcspResp(byte[] ocspResponse) {
        return register(ocspResponses, ocspResponse);
    }

    public int registerCrl(byte[] crl) {
        return register(crls, crl);
    }

    public void registerSignature(byte[] signature, int[] certIndexes, int[] ocspIndexes, int[] crlIndexes) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-1").digest(signature);
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            key.append(String.format("%02X", hash[i] & 0xff));
        }
        signatures.put(key.toString(), new int[][] {certIndexes, ocspIndexes, crlIndexes});
    }

    /**
     * Writes the store into the stamper's document: one stream per certificate, OCSP response and
     * CRL, the /DSS dictionary that lists them, and the catalog entry that points at it. The
     * stamper must be in append mode for the catalog to be rewritten as an update.
     */
    public void addTo(PdfStamper stamper) throws IOException {
        PdfWriter writer = stamper.getWriter();
        List certRefs = writeStreams(writer, certificates);
        List ocspRefs = writeStreams(writer, ocspResponses);
        List crlRefs = writeStreams(writer, crls);

        PdfDictionary vri = new PdfDictionary();
        for (Object o : signatures.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            int[][] indexes = (int[][]) entry.getValue();
            PdfDictionary validation = new PdfDictionary();
            putReferences(validation, "Cert", certRefs, indexes[0]);
            putReferences(validation, "OCSP", ocspRefs, indexes[1]);
            putReferences(validation, "CRL", crlRefs, indexes[2]);
            vri.put(new PdfName((String) entry.getKey()), writer.addToBody(validation).getIndirectReference());
        }

        PdfDictionary dss = new PdfDictionary(new PdfName("DSS"));
        putReferences(dss, "Certs", certRefs, null);
        putReferences(dss, "OCSPs", ocspRefs, null);
        putReferences(dss, "CRLs", crlRefs, null);
        dss.put(new PdfName("VRI"), writer.addToBody(vri).getIndirectReference());

        PdfDictionary catalog = stamper.getReader().getCatalog();
        catalog.put(new PdfName("DSS"), writer.addToBody(dss).getIndirectReference());
        ((PdfStamperImp) writer).markUsed(catalog);
    }

    private static int register(List list, byte[] data) {
        list.add(data);
        return list.size() - 1;
    }

    private static List writeStreams(PdfWriter writer, List data) throws IOException {
        List refs = new ArrayList();
        for (Object bytes : data) {
            PdfStream stream = new PdfStream((byte[]) bytes);
            stream.flateCompress();
            refs.add(writer.addToBody(stream).getIndirectReference());
        }
        return refs;
    }

    /** Puts the references at the given indexes, or all of them when indexes is null. */
    private static void putReferences(PdfDictionary dictionary, String key, List refs, int[] indexes) {
        PdfArray array = new PdfArray();
        if (indexes == null) {
            for (Object ref : refs) {
                array.add((PdfObject) ref);
            }
        }
        else {
            for (int i = 0; i < indexes.length; i++) {
                if (indexes[i] >= 0 && indexes[i] < refs.size()) {
                    array.add((PdfObject) refs.get(indexes[i]));
                }
            }
        }
        if (array.size() > 0) {
            dictionary.put(new PdfName(key), array);
        }
    }
}
