/*
 * Bean for a fingerprint reply that holds a Base64 dataToSign string and renders it as upper-case
 * hex for display. The instance and static getFingerPrint overloads all go through
 * formatFingerPrint, with start index 0 for FINGERPRINT_FORMAT_FULL or 4 for
 * FINGERPRINT_FORMAT_SKIP4; the overloads without a format argument use 4.
 */
package tr.melvilia.msign.client.api.domain;

import tr.melvilia.msign.client.api.Base64;

public class FingerPrintResponse {

	public static final int FINGERPRINT_FORMAT_FULL = 0;
	public static final int FINGERPRINT_FORMAT_SKIP4 = 1;


	private boolean result;
	private String statusCode;
	private String statusMessage;
	private String dataToSign;

	public FingerPrintResponse() {
		super();
	}
	
	/**
	 * Leaves dataToSign out of the text.
	 */
	public String toString() {
		return
			"Fingerprint response:\n" +
				result +
				"\n" +
				statusCode +
				"\n" +
				statusMessage;
	}

	public boolean isResult() {
		return this.result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getStatusCode() {
		return this.statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMessage() {
		return this.statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getFingerPrint() {
		return
			formatFingerPrint(
				dataToSign, 4, 0);
	}

	/**
	 * Any other format value returns the text "invalid fingerprint format" instead of throwing.
	 */
	public String getFingerPrint(int fingerprintFormat) {

		if (fingerprintFormat == FINGERPRINT_FORMAT_FULL)
			return
				formatFingerPrint(
					dataToSign, 0, 0);
		else if (fingerprintFormat == FINGERPRINT_FORMAT_SKIP4)
			return
				formatFingerPrint(
					dataToSign, 4, 0);
		else
			return "invalid fingerprint format";

	}

	public static String getFingerPrint(String dataToSign) {
		return
			formatFingerPrint(
				dataToSign, 4, 0);
	}

	public static String getFingerPrint(String dataToSign, int fingerprintFormat) {
		if (fingerprintFormat == FINGERPRINT_FORMAT_FULL)
			return
				formatFingerPrint(
					dataToSign, 0, 0);
		else if (fingerprintFormat == FINGERPRINT_FORMAT_SKIP4)
			return
				formatFingerPrint(
					dataToSign, 4, 0);
		else
			return "invalid fingerprint format";

	}

	/**
	 * Decodes the Base64 input and prints each byte from begin to the end as two hex digits,
	 * adding a space after every byte whose index is odd; every caller passes end 0, which means
	 * the whole array. With bytes 01 02 03 04 A0 B1 and begin 4, the result is "A0B1 ", and input
	 * of four bytes or fewer gives an empty string.
	 */
	private static String formatFingerPrint(String dataToSign, int begin, int end) {
		char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

		byte[] data = Base64.decode(dataToSign);

		if (begin < 0)
			begin = 0;
		if (0 > data.length)
			end = data.length;
		if (end == 0)
			end = data.length;

		String formattedFingerPrint = "";
		for (int i = begin; i < end; ++i) {
			formattedFingerPrint += hex[(data[i] & 0xF0) >> 4];
			formattedFingerPrint += hex[data[i] & 0x0F];
			if ((i + 1) % 2 == 0)
				formattedFingerPrint += ' ';
		}
		return formattedFingerPrint.toUpperCase();
	}

	public String getDataToSign() {
		return dataToSign;
	}

	public void setDataToSign(String dataToSign) {
		this.dataToSign = dataToSign;
	}

}
