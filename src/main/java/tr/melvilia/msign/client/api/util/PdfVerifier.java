package tr.melvilia.msign.client.api.util;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import tr.melvilia.msign.client.api.Base64;
import tr.melvilia.msign.client.api.SignArtApiException;
import tr.melvilia.msign.client.api.SignArtClientAPI;
import tr.melvilia.msign.client.api.domain.verification.SignatureVerificationResult;

/**
 * This class provides methods for verifying PDF documents. 
 */
public class PdfVerifier {

    /**
     * Every remote verification call in this class goes through this client.
     */
    private SignArtClientAPI client;
    

    /**
     * Constructor.
     * 
     * @param client a {@link SignArtClientAPI} object that is configured
     * ready to make an api call for verifying PDF format
     */
    public PdfVerifier(SignArtClientAPI client) {
        this.client = client;
    }

    /**
     * Verifies the given PDF and returns a <code>PdfVerificationResult</code>
     * object which holds verification details. You can store signed revisions 
     * in this result set by setting the <code>includeSignedRevisions</code>
     * parameter to <code>true</code>; otherwise signed revisions can be 
     * extracted to your file system or disabled by setting this parameter to 
     * <code>false</code>.
     * 
     * @param signedPdf input stream of signed PDF
     * @param digestAlgorithm digest algorithm name to be used in verification
     * @param includeSignedRevisions specify whether signed revisions will be
     * retrieved for each signer.
     * 
     * @return possible verification result
     * 
     * @throws SignArtApiException if an error occurs arising either from the 
     * missing or invalid parameters specified in the api call or client side 
     * problems related with the underlying API call
     */
    public PdfVerificationResult verify(InputStream signedPdf, 
            String digestAlgorithm, boolean includeSignedRevisions) 
            throws SignArtApiException {
        try {
            byte[] signedPdfInBytes;
            if (signedPdf == null) {
                signedPdfInBytes = null;
            } else {
                // The whole PDF is buffered so the same bytes can feed PdfReader and, if needed,
                // the PAdES call. The loop stops on a read of 0 as well as -1. The caller's stream
                // is not closed here.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int read;
                while ((read = signedPdf.read(buf)) > 0) {
                    bos.write(buf, 0, read);
                }
                bos.flush();
                signedPdfInBytes = bos.toByteArray();
            }
            PdfReader pdfReader = new PdfReader(signedPdfInBytes);
            PdfDictionary catalog = pdfReader.getCatalog();
            // The presence of a DSS dictionary picks the route. With one, the whole file goes to
            // PAdES verification. Without one, each signature field is verified on its own.
            PdfDictionary dss = catalog.getAsDict(new PdfName("DSS"));
            if (dss == null) {
                PdfVerificationResult result = new PdfVerificationResult();
                AcroFields acroFields = pdfReader.getAcroFields();
                ArrayList signatureNames = acroFields.getSignatureNames();
                Iterator it = signatureNames.iterator();
                while (it.hasNext()) {
                    String signatureName = (String) it.next();
                    PdfDictionary signatureDictionary = 
                        acroFields.getSignatureDictionary(signatureName);
    
                    PdfString contents = (PdfString) PdfReader.getPdfObject(
                            signatureDictionary.get(PdfName.CONTENTS));
                    // The raw bytes of /Contents, which hold the embedded CMS signature.
                    byte[] signatureInBytes = contents.getOriginalBytes();
    
                    byte[] dataInBytes = digestSignedRange(
                        pdfReader, signatureDictionary, digestAlgorithm);
                    // A failed digest becomes an IOException, so the call ends with "pdf-03"
                    // instead of sending a null digest.
                    if (dataInBytes == null) {
                        throw new IOException(
                            "Signed range could not be digested: " 
                            + signatureName);
                    }
    
                    // An empty array here means the range could not be read, and it ends the call
                    // with "pdf-03" like a failed digest.
                    byte[] signedPdfRange = readSignedRange(
                        pdfReader, signatureDictionary);
                    if (signedPdfRange.length == 0) {
                        throw new IOException(
                            "Signed range could not be read: " 
                            + signatureName);
                    }
                    
                    ByteArrayInputStream signedPdfRangeIS = 
                        new ByteArrayInputStream(signedPdfRange);
                    // Sends the CMS, the locally computed digest in Base64, and the signed bytes
                    // themselves.
                    SignatureVerificationResult verificationResult = client.verifySignature(
                        new ByteArrayInputStream(signatureInBytes), 
                        Base64.encodeBytes(dataInBytes), null, null,
                        signedPdfRangeIS);
                    if (includeSignedRevisions) {
                        // Extracted only on request, since each revision is held as a stream
                        // inside the result.
                        result.addSignedRevision(signatureName,
                                acroFields.extractRevision(signatureName));
                    }
                    result.addSignatureVerificationResult(signatureName, 
                            verificationResult);
                }
                return result;
            } else {
                return client.verifyPAdESSignature(
                        new ByteArrayInputStream(signedPdfInBytes), 
                        null, null);
            }
        } catch(IOException e) {
            // Reading, parsing and digest failures all end up here as one error code. Runtime
            // exceptions are not caught and propagate unchanged.
            throw new SignArtApiException("pdf-03", "I/O Error", e);
        }
    }

    /**
     * Converts the given PDF document into <i>CMS</i> signature by extracting
     * the embedded CMS.
     * 
     * @param signedPdf input stream of signed PDF
     * @param cmsOutputStream output stream for extracted signature
     * @param signedPdfRangeOutputStream signed PDF range output stream
     * @param signatureIndex index of the signature to be extracted
     * 
     * @throws SignArtApiException if an error occurs arising either from the 
     * missing or invalid parameters specified in the api call or client side 
     * problems related with the underlying API call
     */
    public void convertToCMS(InputStream signedPdf, 
            OutputStream cmsOutputStream,
            OutputStream signedPdfRangeOutputStream, int signatureIndex) 
            throws SignArtApiException {
        try {
            PdfReader pdfReader = new PdfReader(signedPdf);
            AcroFields acroFields = pdfReader.getAcroFields();
            ArrayList signatureNames = acroFields.getSignatureNames();
            // iText lists the names in hash order: count them in document order.
            signatureNames.sort(Comparator.comparingInt(name -> acroFields.getRevision((String) name)));
            Iterator it = signatureNames.iterator();
            // signatureIndex is 1-based. idx is compared before it is incremented, so index 2
            // selects the second name in the list.
            int idx = 1;
            while (it.hasNext()) {
                String signatureName = (String) it.next();
                // An index of 0 or past the last signature writes nothing and closes none of the
                // streams.
                if (idx++ != signatureIndex) {
                    continue;
                }
                PdfDictionary signatureDictionary = 
                        acroFields.getSignatureDictionary(signatureName);

                PdfString contents = (PdfString) PdfReader.getPdfObject(
                        signatureDictionary.get(PdfName.CONTENTS));
                byte[] signatureInBytes = contents.getOriginalBytes();

                byte[] signedPdfRange = readSignedRange(
                    pdfReader, signatureDictionary);
                if (signedPdfRange.length == 0) {
                    throw new IOException(
                        "Signed range could not be read: " + signatureName);
                }

                // The streams are closed only when a match is found.
                cmsOutputStream.write(signatureInBytes);
                cmsOutputStream.close();
                signedPdfRangeOutputStream.write(signedPdfRange);
                signedPdfRangeOutputStream.close();
                signedPdf.close();
                break;
            }
        } catch(IOException e) {
            throw new SignArtApiException("pdf-03", "I/O Error", e);
        }
    }

    /**
     * Digests the bytes covered by the signature's byte range; returns
     * <code>null</code> on failure.
     */
    private static byte[] digestSignedRange(
            PdfReader reader, PdfDictionary signatureDictionary, 
            String digestAlgorithm) {
        // ByteRange holds start/length pairs. For [0, 1000, 5000, 300], bytes 0-999 and 5000-5299
        // are digested, skipping the /Contents gap between them.
        PdfArray brdata = (PdfArray) PdfReader.getPdfObject(
                signatureDictionary.get(PdfName.BYTERANGE));

        RandomAccessFileOrArray raf = reader.getSafeFile();


        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance(
                    SignArtClientAPI.getAlgorithmName(digestAlgorithm));
            // The file is reopened before reading and closed in finally, whatever the outcome.
            raf.reOpen(); 
            byte[] buf = new byte[8192]; 
            ArrayList list = brdata.getArrayList();
            for (int i = 0; i < list.size(); i++) { 
                int start = ((PdfNumber) list.get(i)).intValue(); 
                // The pre-increment consumes the length of each pair, so the loop moves two
                // entries per pass. An odd count throws and leads to null.
                int length = ((PdfNumber) list.get(++i)).intValue(); 
                raf.seek(start); 
                int read; 
                while (length > 0) { 
                    read = raf.read(buf, 0, Math.min(length, buf.length)); 
                    // A short file ends the read early without error, and the digest then covers
                    // fewer bytes.
                    if (read <= 0) 
                        break; 
                    length -= read; 
                    messageDigest.update(buf, 0, read); 
                } 
            } 

            return messageDigest.digest();
        } catch(Exception e) {
            // Any failure, including an unknown digest name, is only printed, and the method
            // returns null.
            e.printStackTrace();
        } finally {
            try {
                raf.close();
            } catch(Exception e) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Reads the bytes covered by the signature's byte range; returns an
     * empty array on failure.
     */
    private static byte[] readSignedRange(
            PdfReader reader, PdfDictionary signatureDictionary) {
        // Walks the same pairs as digestSignedRange, so the concatenated bytes are exactly what
        // was digested.
        PdfArray brdata = (PdfArray) PdfReader.getPdfObject(
                signatureDictionary.get(PdfName.BYTERANGE));

        RandomAccessFileOrArray raf = reader.getSafeFile();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            raf.reOpen(); 
            byte[] buf = new byte[8192]; 
            ArrayList list = brdata.getArrayList();
            for (int i = 0; i < list.size(); i++) { 
                int start = ((PdfNumber) list.get(i)).intValue(); 
                int length = ((PdfNumber) list.get(++i)).intValue(); 
                raf.seek(start); 
                int read; 
                while (length > 0) { 
                    read = raf.read(buf, 0, Math.min(length, buf.length)); 
                    if (read <= 0) 
                        break; 
                    length -= read; 
                    bos.write(buf, 0, read); 
                } 
            } 

            return bos.toByteArray();
        } catch(Exception e) {
            // A failure mid-read discards any partial bytes. The method returns an empty array,
            // not a partial one.
            e.printStackTrace();
        } finally {
            try {
                raf.close();
            } catch(Exception e) {
                // ignore
            }
        }
        return new byte[0];
    }

}
