/*
 * Holds one verification failure: an optional path, an error code, a message and an optional
 * Throwable. It renders this as plain text, as localized text, or as an XML fragment. toXMLEncoded
 * writes the same element layout that the String constructor reads back through SimpleXmlParser,
 * which looks up only the direct children path, error-code, error-message and exception. Two
 * static helpers serve callers that build localized reports: a lazily built table of English and
 * Turkish labels keyed by code and language, and a date formatter.
 */
package tr.melvilia.msign.client.api.domain.verification;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class VerificationError{
	/**
	 * toString(String) compares against these same literals, and the keys in getLocalizedMsg end
	 * in "_en" or "_tr".
	 */
	public static final String LANG_EN="en";
	public static final String LANG_TR="tr";
	
	private String path;
	private String errorCode;
	private String errorMessage;
	private Throwable error;

	/**
	 * Built on the first getLocalizedMsg call and then kept for the life of the class. It is
	 * guarded by that method being synchronized.
	 */
	private static Map localizedMessages = null;
	
	public VerificationError(String xml){
		// getTagContent returns "" for a missing child, so the string fields of a parsed error are
		// "" rather than null when absent.
		SimpleXmlParser xmlParser=new SimpleXmlParser(xml);
		path=xmlParser.getTagContent("path",false);
		errorCode=xmlParser.getTagContent("error-code",false);
		errorMessage=xmlParser.getTagContent("error-message",false);
		String excepStr;
		// A Throwable is created only when the exception text is not blank. Its message is the raw
		// text between the tags. For output of toXMLEncoded that text includes the exception class
		// name and line breaks, so the original exception type is not rebuilt.
		if(!(excepStr=xmlParser.getTagContent("exception",false)).trim().equals("")) error=new Throwable(excepStr);
	}
	
	/**
	 * path and error stay null here. toString then prints "[null]" for the path, while
	 * toString(lang) and toXMLEncoded treat a null path as absent.
	 */
	public VerificationError(String errCode,String errMsg){
		this.errorCode=errCode;
		this.errorMessage=errMsg;
	}
	
	public VerificationError(String errCode,String errMsg,Throwable e){
		this.errorCode=errCode;
		this.errorMessage=errMsg;
		this.error=e;
	}
	
	public VerificationError(String path,String errCode,String errMsg,Throwable e){
		this.path=path;
		this.errorCode=errCode;
		this.errorMessage=errMsg;
		this.error=e;
		
	}
	
	public String getPath(){
		return path;
	}
	
	public void setPath(String path){
		this.path=path;
	}
	
	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMsg){
		this.errorMessage = errorMsg;
	}
	
	public void setErrorMessage(String errCode,String errMsg){
		this.errorCode=errCode;
		this.errorMessage = errMsg;
	}
	
	public void setErrorMessage(String errCode,String errMsg,Throwable e){
		this.errorCode=errCode;
		this.errorMessage = errMsg;
		this.error=e;
	}
	
	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	/**
	 * Null fields appear as the word null, because string concatenation writes that for a null
	 * String. The path brackets are always present.
	 */
	public String toString() {
		// Uses the plain message; an absent Throwable gives empty brackets.
		String errorStr=error==null?"":error.getMessage();
		return "Verification Error: [" + path + "] - [" + errorCode
				+ "] - [" + errorMessage + "] - [" + errorStr + "]";
	}
	
	public String toString(String lang){
		// getLocalizedMessage defaults to getMessage unless a Throwable subclass overrides it.
		String errorStr=error==null?"":error.getLocalizedMessage();
		if(lang.equals("en")){
			// The path part appears only when it is non-blank. With path "", code "E1", message
			// "bad" and no error, the result is "Verification Error:  [E1] - [bad] - []".
			return "Verification Error: " + (path!=null && !path.trim().equals("")?"[" + path + "] -":"") + " [" + errorCode
					+ "] - [" + errorMessage + "] - [" + errorStr + "]";
		}else if(lang.equals("tr")){
			return "Do\u011frulama hatas\u0131: " + (path!=null && !path.trim().equals("")?"[" + path + "] -":"") + " [" + errorCode
					+ "] - [" + errorMessage + "] - [" + errorStr + "]";
		}
		// Any other language code falls back to toString(), which always shows the path brackets.
		return toString();
	}

	/**
	 * Synchronized so that only one thread fills the table and no caller reads it half-filled.
	 */
	protected static synchronized String getLocalizedMsg(String code, String lang) {
		if(localizedMessages == null){
			localizedMessages = new HashMap();

			localizedMessages.put("signature_policy_oid_tr",  "\u0130mza \u0130lkesi");
			localizedMessages.put("signature_policy_oid_en",  "Signature Policy");
			
			localizedMessages.put("signature_policy_identifier_tr",  "\u0130mza \u0130lkesi Tan\u0131mlay\u0131c\u0131s\u0131");
			localizedMessages.put("signature_policy_identifier_en",  "Signature Policy Identifier");
			
			localizedMessages.put("signature_policy_spuri_tr",  "\u0130mza \u0130lkesi URI");
			localizedMessages.put("signature_policy_spuri_en",  "Signature Policy URI");
			

			localizedMessages.put("signature_policy_sp_user_notice_tr",  "\u0130mza \u0130lkesi Kullan\u0131c\u0131 Bildirimi");
			localizedMessages.put("signature_policy_sp_user_notice_en",  "Signature Policy User Notice");
			
			localizedMessages.put("signature_policy_hash_alg_tr",  "\u0130mza \u0130lkesi \u00d6zet Algoritmas\u0131");
			localizedMessages.put("signature_policy_hash_alg_en",  "Signature Policy Digest Algorithm");
			
			localizedMessages.put("signature_policy_hash_tr",  "\u0130mza \u0130lkesi \u00d6zet De\u011feri");
			localizedMessages.put("signature_policy_hash_en",  "Signature Policy Digest Value");
			
			localizedMessages.put("signature_tr",  "\u0130mza");
			localizedMessages.put("signature_en",  "Signature");
			
			localizedMessages.put("overall_status_tr",  "Genel Sonu\u00e7");
			localizedMessages.put("overall_status_en",  "Overall Status");
			
			// Signature, certificate and revocation statuses share the numbering 0, 1, 2, and
			// callers pass the number as part of the code, as in "sig_status_1".
			localizedMessages.put("sig_status_0_tr",  "GE\u00c7ERL\u0130");
			localizedMessages.put("sig_status_0_en",  "VALID");
			
			localizedMessages.put("sig_status_1_tr",  "GE\u00c7ERS\u0130Z");
			localizedMessages.put("sig_status_1_en",  "INVALID");
			
			localizedMessages.put("sig_status_2_tr",  "DO\u011eRULAMA TAMAMLANAMADI / B\u0130L\u0130NM\u0130YOR");
			localizedMessages.put("sig_status_2_en",  "VERIFICATION INCOMPLETE / UNKNOWN");

			localizedMessages.put("signature_format_tr",  "\u0130mza Format\u0131");
			localizedMessages.put("signature_format_en",  "Signature Format");

			localizedMessages.put("content_tr",  "\u0130\u00e7erik");
			localizedMessages.put("content_en",  "Content");

			localizedMessages.put("sig_general_errors_tr",  "\u0130mza Genel Hatalar\u0131");
			localizedMessages.put("sig_general_errors_en",  "Signature General Errors");

			localizedMessages.put("signer_info_tr",  "\u0130mzalayan Bilgisi");
			localizedMessages.put("signer_info_en",  "Signer Info");
			
			localizedMessages.put("status_tr",  "Durum");
			localizedMessages.put("status_en",  "Status");
			
			localizedMessages.put("signature_date_tr",  "\u0130mza Tarihi");
			localizedMessages.put("signature_date_en",  "Signature Date");
			
			localizedMessages.put("ts_date_tr",  "Zaman Damgas\u0131 Tarihi");
			localizedMessages.put("ts_date_en",  "Timestamp Date");
			
			localizedMessages.put("errors_tr",  "Hatalar");
			localizedMessages.put("errors_en",  "Errors");
			
			localizedMessages.put("timestamps_tr",  "Zaman Damgalar\u0131");
			localizedMessages.put("timestamps_en",  "Timestamps");
			
			localizedMessages.put("timestamp_tr",  "Zaman Damgas\u0131");
			localizedMessages.put("timestamp_en",  "Timestamp");
			
			localizedMessages.put("validationdata_timestamps_tr",  "Do\u011frulama Verisi Zaman Damgalar\u0131");
			localizedMessages.put("validationdata_timestamps_en",  "Validation Data Timestamps");

			localizedMessages.put("validationdata_timestamp_tr",  "Do\u011frulama Verisi Zaman Damgas\u0131");
			localizedMessages.put("validationdata_timestamp_en",  "Validation Data Timestamp");

			localizedMessages.put("archive_timestamps_tr",  "Ar\u015fiv Zaman Damgalar\u0131");
			localizedMessages.put("archive_timestamps_en",  "Archive Timestamps");

			localizedMessages.put("archive_timestamp_tr",  "Ar\u015fiv Zaman Damgas\u0131");
			localizedMessages.put("archive_timestamp_en",  "Archive Timestamp");
			
			localizedMessages.put("counter_signatures_tr",  "Seri \u0130mzalar");
			localizedMessages.put("counter_signatures_en",  "Counter Signatures");
			
			localizedMessages.put("counter_signature_tr",  "Seri \u0130mza");
			localizedMessages.put("counter_signature_en",  "Counter Signature");
			
			localizedMessages.put("cert_ver_result_tr",  "Sertifika Do\u011frulama Sonucu");
			localizedMessages.put("cert_ver_result_en",  "Certificate Verification Result");
			
			localizedMessages.put("cert_tr",  "Sertifika");
			localizedMessages.put("cert_en",  "Certificate");
			
			localizedMessages.put("cert_path_tr",  "Sertifika Zinciri");
			localizedMessages.put("cert_path_en",  "Certification Path");
			
			localizedMessages.put("cert_status_0_tr",  "GE\u00c7ERL\u0130");
			localizedMessages.put("cert_status_0_en",  "VALID");
			
			localizedMessages.put("cert_status_1_tr",  "GE\u00c7ERS\u0130Z");
			localizedMessages.put("cert_status_1_en",  "INVALID");

			localizedMessages.put("cert_status_2_tr",  "DO\u011eRULAMA TAMAMLANAMADI / B\u0130L\u0130NM\u0130YOR");
			localizedMessages.put("cert_status_2_en",  "VERIFICATION INCOMPLETE / UNKNOWN");
			
			localizedMessages.put("cert_rev_result_tr",  "\u0130ptal Sonucu");
			localizedMessages.put("cert_rev_result_en",  "Revocation Result");
			
			localizedMessages.put("ca_cert_rev_result_tr",  "ESHS Sertifikalar\u0131 \u0130ptal Sonucu");
			localizedMessages.put("ca_cert_rev_result_en",  "CA Certificates Revocation Result");
			
			localizedMessages.put("revocation_status_tr",  "\u0130ptal Durumu");
			localizedMessages.put("revocation_status_en",  "Revocation Status");
			
			localizedMessages.put("revocation_date_tr",  "\u0130ptal Tarihi");
			localizedMessages.put("revocation_date_en",  "Revocation Date");
			
			localizedMessages.put("revocation_query_type_tr",  "\u0130ptal Sorgu T\u00fcr\u00fc");
			localizedMessages.put("revocation_query_type_en",  "Revocation Query Type");
			
			localizedMessages.put("rev_cert_tr",  "\u0130ptal Sonucunu \u0130mzalayan Sertifika");
			localizedMessages.put("rev_cert_en",  "Revocation Response Signing Certificate");
			
			localizedMessages.put("rev_cert_ver_result_tr",  "\u0130ptal Sonucunu \u0130mzalayan Sertifikan\u0131n Do\u011frulama Sonucu");
			localizedMessages.put("rev_cert_ver_result_en",  "Verification Result for Revocation Response Signing Certificate");

			localizedMessages.put("rev_status_0_tr",  "GE\u00c7ERL\u0130");
			localizedMessages.put("rev_status_0_en",  "VALID");

			localizedMessages.put("rev_status_1_tr",  "\u0130PTAL ED\u0130LM\u0130\u015e");
			localizedMessages.put("rev_status_1_en",  "REVOKED");

			localizedMessages.put("rev_status_2_tr",  "\u0130PTAL SORGUSU TAMAMLANAMADI / B\u0130L\u0130NM\u0130YOR");
			localizedMessages.put("rev_status_2_en",  "REVOCATION CHECK INCOMPLETE / UNKNOWN");
			

			// Revocation query types are numbered 0 to 2 in the same way, so a type value maps to
			// a key such as "rev_type_2".
			localizedMessages.put("rev_type_0_tr",  "YOK");
			localizedMessages.put("rev_type_0_en",  "NONE");

			localizedMessages.put("rev_type_1_tr",  "OCSP");
			localizedMessages.put("rev_type_1_en",  "OCSP");
			
			localizedMessages.put("rev_type_2_tr",  "S\u0130L");
			localizedMessages.put("rev_type_2_en",  "CRL");
			
			
		}
		// The key is the code and the language joined by "_". For example, ("cert_status_1","en")
		// gives "INVALID". An unknown code or language returns null from HashMap.get.
		return (String)localizedMessages.get(code + "_" + lang);
	}
	
	public static String getLocalizedDate(Date date, String lang){
		if(date == null) return "";
		DateFormat formatter;
		// A new formatter is built on each call because SimpleDateFormat instances are not
		// thread-safe. It uses the default time zone, with day-first order for "tr" and year-first
		// order for any other language.
		if(lang.equals("tr")) formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		else formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return formatter.format(date);
	}

	public String toXMLEncoded(){
		return toXMLEncoded("");
	}

	public String toXMLEncoded(String indent){
		// println writes the platform line separator, and the bytes are turned back into text with
		// the default charset.
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		PrintStream out=new PrintStream(baos);
		
		out.println(indent + "<verification-error>");
		// A null path is written as an empty element, but a null code or message would appear as
		// the text "null".
		out.println(indent + "\t<path>" + (path==null?"":path) + "</path>");
		out.println(indent + "\t<error-code>" + errorCode + "</error-code>");
		out.println(indent + "\t<error-message>" + errorMessage + "</error-message>");
		// The opening tag is printed without a line break, so an absent error gives
		// "<exception></exception>" on one line. Otherwise the exception and any cause each end
		// with a line break before the closing tag.
		out.print(indent + "\t<exception>");
		if(error!=null){
			out.println(error.toString());
			if(error.getCause()!=null) out.println(" - " + error.getCause().toString());
		}
		out.println("</exception>");
		out.println(indent + "</verification-error>");
		// Values are written as they stand. Reading them back with the String constructor works
		// only when they contain no '<' or '>'.
		return new String(baos.toByteArray());
	}
	
	public Object clone(){
		// The strings are immutable, but the Throwable is the same object in both copies.
		return new VerificationError(path,errorCode,errorMessage,error);
	}
}
