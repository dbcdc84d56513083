package tr.melvilia.msign.client.api;

/**
 * Base64 text for the byte values that travel in requests and replies. The work is handed on to
 * java.util.Base64; the MIME decoder skips line breaks and other characters outside the alphabet.
 */
public final class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Returns null for null or undecodable text.
	 */
	public static byte[] decode(String s) {
		if (s == null) {
			return null;
		}
		try {
			return java.util.Base64.getMimeDecoder().decode(s);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}
}
