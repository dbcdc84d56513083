/*
 * Checked exception that carries a short error code string next to the usual message and cause.
 * The codes are public constants grouped by prefix (pkcs11-, cms-, pdf- and api-) and numbered
 * from 00 within each group, so callers can branch on getErrorCode instead of parsing text.
 */
package tr.melvilia.msign.client.api;

public class SignArtApiException extends Exception {

	// Error codes
	public static final String EC_PKCS11_MODULE_NOT_INITED = "pkcs11-00";
	public static final String EC_PKCS11_MODULE_FILE_NOT_FOUND = "pkcs11-01";
	public static final String EC_PKCS11_CERT_NOT_FOUND = "pkcs11-02";
	public static final String EC_PKCS11_SESSION_NOT_OPENED = "pkcs11-03";
	public static final String EC_PKCS11_PIN_INCORRECT = "pkcs11-04";
	public static final String EC_PKCS11_TOKEN_NOT_RECOGNIZED = "pkcs11-05";
	public static final String EC_PKCS11_PIN_BLOCKED = "pkcs11-06";
	public static final String EC_PKCS11_CANCEL = "pkcs11-07";
	public static final String EC_PKCS11_FUNCTION_FAILED = "pkcs11-08";
	public static final String EC_PKCS11_UNKNOWN_ERROR = "pkcs11-09";
	public static final String EC_PKCS11_PRIVKEY_SEARCH_ERROR = "pkcs11-10";
	public static final String EC_PKCS11_PRIVKEY_NOT_FOUND = "pkcs11-11";
	public static final String EC_PKCS11_NOT_LOGGED_IN = "pkcs11-00";

	public static final String EC_CMS_INIT_ERROR = "cms-00";
	public static final String EC_CMS_IO_ERROR = "cms-01";
	public static final String EC_CMS_SIGNATURE_CONTENT_NOT_FOUND = "cms-02";
	public static final String EC_CMS_CONTENT_NOT_SIGNED = "cms-03";
	public static final String EC_CMS_INVALID_PARAMETER_COMBINATION = "cms-04";
	public static final String EC_CMS_SERIAL_SIGNER_PATH_NOT_FOUND = "cms-05";

	public static final String EC_PDF_NULL = "pdf-00";
	public static final String EC_PDF_SIGNATURE_FIELD_NOT_FOUND = "pdf-01";
	public static final String EC_PDF_UNKNONW_ERROR = "pdf-02";
	public static final String EC_PDF_IO_ERROR = "pdf-03";
	public static final String EC_PDF_ERR_WRITE_TO_OUT = "pdf-04";
	public static final String EC_PDF_INVALID_DIGEST_ALG = "pdf-05";
	public static final String EC_PDF_NOT_LOGGED_IN = "pdf-06";
	public static final String EC_PDF_ERR_ADD_SIGFIELD = "pdf-07";
	public static final String EC_PDF_ERR_ADD_ANNOT = "pdf-08";
	public static final String EC_PDF_ERR_ADD_FORM_FIELD = "pdf-09";
	public static final String EC_PDF_ERR_ADD_FIELDS = "pdf-10";
	public static final String EC_PDF_LTV_ERROR = "pdf-11";

	public static final String EC_SIGNART_CONN_ERROR = "api-00";

	/**
	 * Null when the no-argument constructor is used.
	 */
	private String errorCode;

	public SignArtApiException() {
		super();
	}

	/**
	 * Both message and cause may be null; the code is stored as given, without checking it against
	 * the constants above.
	 */
	public SignArtApiException(String errorCode,
													   String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return this.errorCode;
	}

	/**
	 * Appends the code and the cause to the message, separated by spaces, with nulls printed as
	 * "null". new SignArtApiException("pdf-03", "Write failed", null).getMessage() gives "Write
	 * failed pdf-03 null", and the no-argument form gives "null null null".
	 */
	public String getMessage() {
		return super.getMessage() + " " + errorCode + " " + getCause();
	}

}
