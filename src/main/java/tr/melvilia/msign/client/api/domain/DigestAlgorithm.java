/*
 * Closed set of four digest algorithm constants, each wrapping its standard name such as
 * "SHA-256". The private constructor makes these the only instances, so == comparison is enough.
 */
package tr.melvilia.msign.client.api.domain;

public class DigestAlgorithm {
	
	public static final DigestAlgorithm SHA1 = new DigestAlgorithm("SHA-1");
	public static final DigestAlgorithm SHA256 = new DigestAlgorithm("SHA-256");
	public static final DigestAlgorithm SHA384 = new DigestAlgorithm("SHA-384");
	public static final DigestAlgorithm SHA512 = new DigestAlgorithm("SHA-512");

	private final String algorithm;

	private DigestAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String toString() {
		return algorithm;
	}

	/**
	 * Matching is exact and case-sensitive: "SHA-384" returns SHA384, while "sha384", "SHA384" or
	 * null throw IllegalStateException.
	 */
	public static DigestAlgorithm valueOf(String digestAlgorithmString) {
		if (SHA1.getAlgorithm().equals(digestAlgorithmString))
			return SHA1;

		if (SHA256.getAlgorithm().equals(digestAlgorithmString))
			return SHA256;

		if (SHA384.getAlgorithm().equals(digestAlgorithmString))
			return SHA384;

		if (SHA512.getAlgorithm().equals(digestAlgorithmString))
			return SHA512;

		throw new IllegalStateException("No DigestAlgorithm found for string: " + digestAlgorithmString);
	}
}
