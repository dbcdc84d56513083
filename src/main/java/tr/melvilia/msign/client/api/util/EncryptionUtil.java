package tr.melvilia.msign.client.api.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import tr.melvilia.msign.client.api.Base64;

public class EncryptionUtil {

	static {
		// The ciphers below ask for the "BC" provider by name.
		Security.addProvider(new BouncyCastleProvider());
	}

	private static Cipher encryptCipher;
	private static Cipher decryptCipher;
	private static IvParameterSpec iv = new IvParameterSpec(
			Base64.decode("8PHy8/T19vf4+fr7/P3+/w=="));
	private static SecretKeySpec keySpec;

	/**
	 * 
	 * This function asymmetrically encrypts any <code>inputBytes</code> with
	 * the public key of <code>encryptCert</code> and return the encrypted
	 * result. Padding is added from Bouncy Castle Crypto Package Provider.
	 * 
	 * @param encryptCert
	 *            The public certificate of the user will be used for
	 *            encryption.
	 * @param inputBytes
	 *            The bytes to be encrypted
	 * @return encrypted content.
	 */
	public static byte[] asymEncrypt(X509Certificate encryptCert,
			byte[] inputBytes) throws Exception {

		try {
			// RSA ECB asymmetric encryption converter
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");

			cipher.init(Cipher.ENCRYPT_MODE, encryptCert,
					SecureRandom.getInstance("SHA1PRNG"));

			int blockSize = cipher.getBlockSize();
			int outputSize = cipher.getOutputSize(inputBytes.length);
			int leavedDataSize = inputBytes.length % blockSize;
			int blocksSize = leavedDataSize != 0 ? inputBytes.length
					/ blockSize + 1 : inputBytes.length / blockSize;
			byte[] raw = new byte[outputSize * blocksSize];
			int i = 0;
			while ((inputBytes.length - (i * blockSize)) > 0) {
				if (inputBytes.length - (i * blockSize) > blockSize)
					cipher.doFinal(inputBytes, i * blockSize, blockSize, raw, i
							* outputSize);
				else
					cipher.doFinal(inputBytes, i * blockSize, inputBytes.length
							- (i * blockSize), raw, i * outputSize);
				i++;
			}
			return raw;

		} catch (Exception e) {
			throw e;
		}
	}

	public static byte[] generateKey() throws NoSuchAlgorithmException {
		try {
			SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
			byte[] aesKey = new byte[32];
			rand.nextBytes(aesKey);
			return aesKey;
		} catch (NoSuchAlgorithmException e) {
			throw e;
		}
	}

	public static synchronized byte[] encrypt(byte[] aesKey, byte[] inputBytes)
			throws Exception {

		try {

			encryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			keySpec = new SecretKeySpec(aesKey, "AES");
			encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);

			return encryptCipher.doFinal(inputBytes);

		} catch (Exception e) {
			throw e;
		}
	}

	public static synchronized byte[] decrypt(byte[] aesKey, byte[] inputBytes)
			throws Exception {

		try {
			decryptCipher = Cipher
					.getInstance("AES/CBC/PKCS7Padding", "BC");
			keySpec = new SecretKeySpec(aesKey, "AES");
			decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, iv);

			return decryptCipher.doFinal(inputBytes);
		} catch (Exception e) {
			throw e;
		}

	}

}
