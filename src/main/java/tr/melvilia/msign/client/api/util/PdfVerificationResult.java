package tr.melvilia.msign.client.api.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import tr.melvilia.msign.client.api.domain.verification.SignatureVerificationResult;
import tr.melvilia.msign.client.api.domain.verification.SignerStatus;
import tr.melvilia.msign.client.api.domain.verification.SimpleXmlParser;
import tr.melvilia.msign.client.api.domain.verification.VerificationError;

/**
 * This class holds result of PDF signature verification. 
 */
public class PdfVerificationResult {

    /**
     * Verification result defining the verification succeeds.
     */
    public static final int SUCCESS = 0;

    /**
     * Verification result defining the verification has failed with some 
     * error. 
     */
    public static final int ERROR = 1;
    
    
    /**
     * Keyed by signature field name. HashMap, so these entries keep no order, unlike the
     * verification results.
     */
    private Map signedRevisions;

    /**
     * LinkedHashMap keeps insertion order, so field names, results and the XML output all follow
     * the order the signatures were added or parsed. Re-adding an existing name replaces the value
     * but keeps its original position.
     */
    private Map verificationResults;

    /**
     * Only this list decides getStatus(). Nothing in this class adds to it, so it changes only
     * through the live list returned by getErrors().
     */
    private List errors;


    /**
     * Default constructor.
     */
    public PdfVerificationResult() {
        this.signedRevisions = new HashMap();
        this.verificationResults = new LinkedHashMap();
        this.errors = new LinkedList();
    }

    /**
     * Creates an object of <code>PdfVerificationResult</code> from given
     * XML text. 
     *
     * @param xml the XML document 
     */
    public PdfVerificationResult(String xml) {
        this();
        SimpleXmlParser parser = new SimpleXmlParser(xml);
        // Each element is one result block in the layout toXMLEncoded writes. Its field name
        // becomes the key, so a repeated field name keeps only the last block.
        List resultBlocks = parser.getTagContents("signature-verification-result", true);
        Iterator it = resultBlocks.iterator();
        while (it.hasNext()) {
            String s = (String) it.next();
            SimpleXmlParser blockParser = new SimpleXmlParser(s);
            String fieldName = blockParser.getTagContent("signature-field-name", false);
            // The whole block, not just the field name, is handed on for parsing the type, errors
            // and signers.
            this.verificationResults.put(fieldName, 
                    new SignatureVerificationResult(s));
        }
    }

    /**
     * Returns a list of Strings containing signature field names.
     * 
     * @return signature fields
     */
    public List getSignatureFieldNames() {
        // A fresh copy on every call, so changing the returned list does not affect this object.
        List result = new LinkedList();
        result.addAll(this.verificationResults.keySet());
        return result;
    }
    
    /**
     * Returns a list of <code>SignatureVerificationResult</code> instances.
     * 
     * @return verification results
     */
    public List getSignatureVerificationResults() {
        List result = new LinkedList();
        result.addAll(this.verificationResults.values());
        return result;
    }

    /**
     * Returns the <code>SignatureVerificationResult</code> object related with
     * the given signature field.
     * 
     * @param signatureFieldName signature field name
     * 
     * @return verification result
     */
    public SignatureVerificationResult getSignatureVerificationResult(
            String signatureFieldName) {
        // Returns null when no result was added for that name.
        return (SignatureVerificationResult) this.verificationResults.get(
                signatureFieldName);
    }

    /**
     * Returns a signed revision in the given signature field.
     * 
     * @param signatureFieldName signature field name
     * 
     * @return revision input stream
     */
    public InputStream getSignedRevision(String signatureFieldName) {
        // Returns null unless revisions were requested during verification. The stored stream
        // itself is returned, so whatever one caller reads is gone for the next.
        return (InputStream) this.signedRevisions.get(signatureFieldName);
    }

    /**
     * Adds a {@link SignatureVerificationResult} instance for the given
     * signature field name.
     * 
     * @param signatureFieldName signature field name to be used as a id
     * @param signatureVerificationResult the verification result
     */
    public void addSignatureVerificationResult(String signatureFieldName, 
            SignatureVerificationResult signatureVerificationResult) {
        this.verificationResults.put(signatureFieldName, 
                signatureVerificationResult);
    }

    /**
     * Adds a revision to the verification result.
     * 
     * @param signatureFieldName signature field name
     * @param signedRevision revision input stream
     */
    public void addSignedRevision(String signatureFieldName, 
            InputStream signedRevision) {
        this.signedRevisions.put(signatureFieldName, signedRevision);
    }

    /**
     * Encodes whole verification result in XML format and returns it.
     * 
     * @param prefix prefix
     * 
     * @return xml-formatted result
     */
    public String toXMLEncoded(String prefix) {
        // The prefix starts every line and nested entries get two extra tabs. An empty result set
        // yields an empty string.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PrintStream and new String(byte[]) both use the platform default charset, so encoding
        // and decoding match.
        PrintStream out = new PrintStream(bos);
        Iterator it = this.verificationResults.keySet().iterator();
        while (it.hasNext()) {
            String signatureFieldName = (String) it.next();
            SignatureVerificationResult result = 
                    (SignatureVerificationResult) this.verificationResults.get(
                            signatureFieldName);
            out.println(prefix + "<signature-verification-result>");
            // The field name is written as it stands, and the parsing constructor reads it back
            // from this tag.
            out.println(prefix + "\t<signature-field-name>" + 
                    signatureFieldName + "</signature-field-name>");
            out.println(prefix + "\t<type>" + result.getType() + "</type>");
            out.println(prefix + "\t<errors>");
            Iterator errIt = result.getErrors().iterator();
            while (errIt.hasNext()) {
                VerificationError error = (VerificationError) errIt.next();
                out.print(error.toXMLEncoded(prefix + "\t\t"));
            }
            out.println(prefix + "\t</errors>");
            out.println(prefix + "\t<signers>");
            Iterator sigIt = result.getSigners().iterator();
            while (sigIt.hasNext()) {
                SignerStatus status = (SignerStatus) sigIt.next();
                out.print(status.toXMLEncoded(prefix + "\t\t"));
            }
            out.println(prefix + "\t</signers>");
            out.println(prefix + "</signature-verification-result>");
        }
        return new String(bos.toByteArray());
    }

    /**
     * Returns the verification status. Returns <code>
     * PdfVerificationResult.SUCCESS</code> if verification is succeed.
     * 
     * @return the status
     */
    public int getStatus() {
        // Per-signature verdicts are not considered here. Status is ERROR as soon as this object's
        // own error list holds anything.
        if (this.errors.isEmpty()) {
            return SUCCESS;
        } else {
            return ERROR;
        }
    }

    /**
     * Returns a list of possible errors occured during verification.
     * 
     * @return list of errors.
     */
    public List getErrors() {
        // The live list is returned, so adding to it turns the status to ERROR.
        return this.errors;
    }
}
