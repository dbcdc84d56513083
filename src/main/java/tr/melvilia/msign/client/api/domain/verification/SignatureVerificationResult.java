/*
 * Holds the outcome of verifying a signature: a type label, optional signed content, general
 * verification errors and per-signer statuses. The result can be built from, or written back to, a
 * small XML form. The string constructor reads the same tags that toXMLEncoded writes, with
 * content carried as Base64, so a result can be turned into text and rebuilt. getStatus folds the
 * signer statuses and general errors into one of three codes, which debug uses to pick localized
 * labels while walking signers and, recursively, the nested timestamp and counter-signature
 * results they hold. getAllErrors flattens errors from this level and from every signer into one
 * list tagged with a readable path.
 */
package tr.melvilia.msign.client.api.domain.verification;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import tr.melvilia.msign.client.api.Base64;
import tr.melvilia.msign.client.api.domain.SignaturePolicyIdentifier;

public class SignatureVerificationResult
{
    /**
     * Codes returned by getStatus; debug appends them to "sig_status_" to form a message key, so
     * renumbering them changes which localized text is looked up.
     */
    public static final int VALID = 0;
    public static final int INVALID = 1;
    public static final int UNKNOWN = 2;

    private String type;
    private byte[] content;
    /**
     * The methods below cast these elements to SignerStatus and VerificationError respectively, so
     * any other element type fails with ClassCastException.
     */
    private List signers;
    private List errors;

    /**
     * Starts with empty lists so getStatus, debug and the XML writer can iterate without null
     * checks; content stays null until set.
     */
    public SignatureVerificationResult()
    {
        this.type = "ES"; //default
        this.signers = new LinkedList();
        this.errors = new LinkedList();
    }

    /**
     * Rebuilds a result from XML shaped like the output of toXMLEncoded. Calling this() first
     * supplies the empty lists the loops below add to, and the parsed type then replaces the "ES"
     * default.
     */
    public SignatureVerificationResult( String xml )
    {
        this();

        SimpleXmlParser parser = new SimpleXmlParser( xml );
        this.type = parser.getTagContent( "type", false );
        String encodedContent = null;
        // A blank content element, which toXMLEncoded writes when content is null, leaves content
        // null instead of decoding an empty string, so null content survives the round trip.
        if ( !( encodedContent = parser.getTagContent( "content", false ) ).trim().equals( "" ) )
            this.content = Base64.decode( encodedContent );

        // Only the text of the errors section is searched for verification-error elements, and
        // each match becomes one VerificationError built from its own XML.
        SimpleXmlParser errorsParser = new SimpleXmlParser( parser.getTagContent( "errors", true ) );
        List errorsXml = errorsParser.getTagContents( "verification-error", true );
        for ( Iterator iterator = errorsXml.iterator(); iterator.hasNext(); )
            this.errors.add( new VerificationError( ( String ) iterator.next() ) );

        // Likewise each signer-status element found inside the signers section becomes one
        // SignerStatus.
        SimpleXmlParser signersParser = new SimpleXmlParser( parser.getTagContent( "signers", true ) );
        List signerStatusesXML = signersParser.getTagContents( "signer-status", true );
        for ( Iterator iterator = signerStatusesXML.iterator(); iterator.hasNext(); )
            this.signers.add( new SignerStatus( ( String ) iterator.next() ) );
    }

    // Any invalid signer makes the result invalid; unknown signers or general errors make it unknown
    public int getStatus()
    {
        // All signers are counted before deciding, so precedence goes by severity, not by order.
        // One INVALID signer among VALID and UNKNOWN ones gives INVALID, VALID plus UNKNOWN gives
        // UNKNOWN, and no signers with no errors gives VALID.
        int invalidSignaturesStatusCount = 0;
        int unknownSignaturesStatusCount = 0;
        List signerStatuses = this.getSigners();
        for ( Iterator iterator = signerStatuses.iterator(); iterator.hasNext(); )
        {
            SignerStatus status = ( SignerStatus ) iterator.next();
            if ( status.getStatus() == SignerStatus.INVALID )
                invalidSignaturesStatusCount++;
            if ( status.getStatus() == SignerStatus.UNKNOWN )
                unknownSignaturesStatusCount++;
        }
        if ( invalidSignaturesStatusCount > 0 )
            return SignatureVerificationResult.INVALID;
        if ( unknownSignaturesStatusCount > 0 )
            return SignatureVerificationResult.UNKNOWN;
        // General errors can only lower an otherwise valid result to UNKNOWN, never to INVALID.
        if ( this.errors.size() > 0 )
            return SignatureVerificationResult.UNKNOWN;
        return SignatureVerificationResult.VALID;
    }

    public String getType()
    {
        return type;
    }

    public void setType( String type )
    {
        this.type = type;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes getStatus and the output of debug
     * and toXMLEncoded.
     */
    public List getSigners()
    {
        return signers;
    }

    /**
     * The list setters replace the list outright; a null list would make getStatus, debug and
     * toXMLEncoded throw when they iterate it.
     */
    public void setSigners( List signers )
    {
        this.signers = signers;
    }

    public byte[] getContent()
    {
        return content;
    }

    /**
     * The array is stored as given and is later Base64-encoded by toXMLEncoded.
     */
    public void setContent( byte[] content )
    {
        this.content = content;
    }

    public List getErrors()
    {
        return errors;
    }

    public void setErrors( List errors )
    {
        this.errors = errors;
    }

    /**
     * English is the default language for the localized labels.
     */
    public String debug()
    {
        return this.debugWithPrefix( "", "en" );
    }

    public String debug( String lang )
    {
        return this.debugWithPrefix( "", lang );
    }

    /**
     * Builds the report in memory through a PrintStream and returns it as a string. prefix starts
     * every line, and nested timestamp and counter-signature results are printed through this same
     * method with two extra tabs per level.
     */
    private String debugWithPrefix( String prefix, String lang )
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream( baos );
        stream.println( prefix + "-----" + this.type + "-----" );
        // getStatus is recomputed here, so the overall line always reflects the current signers
        // and errors.
        stream.println( prefix + ">" + VerificationError.getLocalizedMsg( "overall_status", lang ) + ": " + VerificationError.getLocalizedMsg( "sig_status_" + this.getStatus(), lang ) );
        if ( this.content != null )
        {
            // UTF-8 is a charset every Java platform must support, so the empty catch is not
            // reached in practice.
            try
            {
                int length = 20;
                // Only a preview of at most the first 20 bytes is printed, decoded straight from
                // the content.
                String preview = new String( this.content, 0, Math.min( length, this.content.length ), "UTF-8" );
                stream.println( prefix + ">" + VerificationError.getLocalizedMsg( "content", lang ) + " : " + preview );
            } catch ( UnsupportedEncodingException e )
            {
            }
        }
        // The heading is printed only when general errors exist, so an error-free result shows no
        // empty section.
        if ( this.errors.size() > 0 )
            stream.println( prefix + ">" + VerificationError.getLocalizedMsg( "sig_general_errors", lang ) + ":" );
        for ( Iterator i = this.errors.iterator(); i.hasNext(); )
        {
            VerificationError error = ( VerificationError ) i.next();
            stream.println( prefix + "\t" + error.toString( lang ) );
        }
        // For each signer the report shows status with signing and timestamp dates, format, and
        // policy details when present. It then shows the signer's own errors, the certificate
        // report and each group of nested results.
        for ( Iterator iterator = this.signers.iterator(); iterator.hasNext(); )
        {
            SignerStatus status = ( SignerStatus ) iterator.next();
            stream.println( prefix + ">" + VerificationError.getLocalizedMsg( "signer_info", lang ) + ":" );
            stream.println( prefix + "\t>" + VerificationError.getLocalizedMsg( "status", lang ) + ": " + VerificationError.getLocalizedMsg( "sig_status_" + status.getStatus(), lang ) + " " + VerificationError.getLocalizedMsg( "signature_date", lang ) + ": " + VerificationError.getLocalizedDate( status.getSigningTime(), lang ) + " " + VerificationError.getLocalizedMsg( "ts_date", lang ) + ": " + VerificationError.getLocalizedDate( status.getTimeStampDate(), lang ) );
            stream.println( prefix + "\t>" + VerificationError.getLocalizedMsg( "signature_format", lang ) + ": " + status.getSignatureFormat() );
            // A policy OID that is null or only whitespace is left out of the report.
            if ( status.getSignaturePolicyOID() != null && !status.getSignaturePolicyOID().trim().equals( "" ) )
                stream.println( prefix + "\t>" + VerificationError.getLocalizedMsg( "signature_policy_oid", lang ) + ": " + status.getSignaturePolicyOID() );
            if ( status.getSignaturePolicyIdentifier() != null )
            {
                SignaturePolicyIdentifier spi = status.getSignaturePolicyIdentifier();
                stream.println( prefix + "\t>" + VerificationError.getLocalizedMsg( "signature_policy_identifier", lang ) + ": " + spi.getSignaturePolicyOID() );
                stream.println( prefix + "\t>" + VerificationError.getLocalizedMsg( "signature_policy_hash_alg", lang ) + ": " + spi.getHashAlgorithmOID() );
                stream.println( prefix + "\t>" + VerificationError.getLocalizedMsg( "signature_policy_hash", lang ) + ": " + spi.getHashValue() );
                stream.println( prefix + "\t>" + VerificationError.getLocalizedMsg( "signature_policy_spuri", lang ) + ": " + spi.getSpuri() );
                stream.println( prefix + "\t>" + VerificationError.getLocalizedMsg( "signature_policy_sp_user_notice", lang ) + ": " + spi.getSpUserNotice() );
            }
            if ( status.getErrors().size() > 0 )
                stream.println( prefix + "\t" + VerificationError.getLocalizedMsg( "errors", lang ) + ":" );
            for ( Iterator i = status.getErrors().iterator(); i.hasNext(); )
            {
                VerificationError error = ( VerificationError ) i.next();
                stream.println( prefix + "\t\t" + error.toString( lang ) );
            }
            // The certificate result renders itself and is indented one tab under the signer.
            if ( status.getSignerCertificateVerificationResult() != null )
                stream.print( status.getSignerCertificateVerificationResult().debug( prefix + "\t", lang ) );
            // Entries in the timestamp, validation-data timestamp, archive timestamp and
            // counter-signature groups are themselves SignatureVerificationResult objects, so each
            // is printed by recursion two tabs deeper. A group's heading appears only when it has
            // entries.
            if ( !status.getTimeStamps().isEmpty() )
            {
                stream.println( prefix + "\t>" + VerificationError.getLocalizedMsg( "timestamps", lang ) + ":" );
                for ( Iterator i = status.getTimeStamps().iterator(); i.hasNext(); )
                {
                    SignatureVerificationResult timeStampResult = ( SignatureVerificationResult ) i.next();
                    stream.print( timeStampResult.debugWithPrefix( prefix + "\t\t", lang ) );
                }
            }

            if ( !status.getValidationDataTimeStamps().isEmpty() )
            {
                stream.println( prefix + "\t>" + VerificationError.getLocalizedMsg( "validationdata_timestamps", lang ) + ":" );
                for ( Iterator i = status.getValidationDataTimeStamps().iterator(); i.hasNext(); )
                {
                    SignatureVerificationResult timeStampResult = ( SignatureVerificationResult ) i.next();
                    stream.print( timeStampResult.debugWithPrefix( prefix + "\t\t", lang ) );
                }
            }

            if ( !status.getArchiveTimeStamps().isEmpty() )
            {
                stream.println( prefix + "\t>" + VerificationError.getLocalizedMsg( "archive_timestamps", lang ) + ":" );
                for ( Iterator i = status.getArchiveTimeStamps().iterator(); i.hasNext(); )
                {
                    SignatureVerificationResult timeStampResult = ( SignatureVerificationResult ) i.next();
                    stream.print( timeStampResult.debugWithPrefix( prefix + "\t\t", lang ) );
                }
            }

            if ( !status.getCounterSignatures().isEmpty() )
            {
                stream.println( prefix + "\t>" + VerificationError.getLocalizedMsg( "counter_signatures", lang ) + ":" );
                for ( Iterator i = status.getCounterSignatures().iterator(); i.hasNext(); )
                {
                    SignatureVerificationResult counterSignatureResult = ( SignatureVerificationResult ) i.next();
                    stream.print( counterSignatureResult.debugWithPrefix( prefix + "\t\t", lang ) );
                }
            }
        }
        // Decoding uses the platform default charset, the same one the PrintStream encoded with,
        // so the text comes back as written.
        return new String( baos.toByteArray() );
    }

    public String toXMLEncoded()
    {
        return this.toXMLEncoded( "" );
    }

    /**
     * Writes the XML read by the string constructor. prefix indents every line, while errors and
     * signers render themselves two tabs deeper. Content is Base64-encoded, and an empty content
     * element stands for null content.
     */
    public String toXMLEncoded( String prefix )
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream( baos );
        stream.println( prefix + "<signature-verification-result>" );
        stream.println( prefix + "\t<type>" + this.type + "</type>" );
        stream.print( prefix + "\t<content>" );
        if ( this.content != null )
            stream.print( Base64.encodeBytes( this.content ) );
        stream.println( "</content>" );
        stream.println( prefix + "\t<errors>" );
        for ( Iterator iterator = this.errors.iterator(); iterator.hasNext(); )
        {
            VerificationError error = ( VerificationError ) iterator.next();
            stream.print( error.toXMLEncoded( prefix + "\t\t" ) );
        }
        stream.println( prefix + "\t</errors>" );
        stream.println( prefix + "\t<signers>" );
        for ( Iterator iterator = this.signers.iterator(); iterator.hasNext(); )
        {
            SignerStatus status = ( SignerStatus ) iterator.next();
            stream.print( status.toXMLEncoded( prefix + "\t\t" ) );
        }
        stream.println( prefix + "\t</signers>" );
        stream.println( prefix + "</signature-verification-result>" );
        return new String( baos.toByteArray() );
    }

    public List getAllErrors( String lang )
    {
        return this.getAllErrors( "", lang );
    }

    /**
     * Flattens this level's general errors and every signer's errors into one new list, each
     * tagged with a path. With prefix "" the path is just the localized word for signature, while
     * prefix "Signer 1" gives "Signer 1 -> " followed by that word. A whitespace-only prefix
     * counts as empty.
     */
    public List getAllErrors( String prefix, String lang )
    {
        List result = new LinkedList();
        String currentPrefix = ( ( prefix.trim().equals( "" ) ) ? "" : prefix + " -> " ) + VerificationError.getLocalizedMsg( "signature", lang );

        for ( Iterator i = this.errors.iterator(); i.hasNext(); )
        {
            VerificationError errorOriginal = ( VerificationError ) i.next();
            // The path is set on the clone rather than on the error held in this result, so
            // repeated calls with different prefixes do not overwrite the stored error's path.
            VerificationError error = ( VerificationError ) errorOriginal.clone();
            error.setPath( currentPrefix );
            result.add( error );
        }

        for ( Iterator i = this.signers.iterator(); i.hasNext(); )
        {
            SignerStatus signer = ( SignerStatus ) i.next();
            // Signers receive the extended path so their entries read as nested under this
            // signature.
            result.addAll( signer.getAllErrors( currentPrefix, lang ) );
        }

        return result;
    }
}
