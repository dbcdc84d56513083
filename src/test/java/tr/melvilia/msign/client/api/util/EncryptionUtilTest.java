/*
 * Tests EncryptionUtil's symmetric round trip with generated keys, the same round trip from
 * several threads at once, and its RSA encryption, checked by decrypting with the JDK Cipher.
 */
package tr.melvilia.msign.client.api.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class EncryptionUtilTest {

    @Test
    void symmetricRoundTripWithGeneratedKey() throws Exception {
        byte[] key = EncryptionUtil.generateKey();
        // 32 bytes is a 256-bit key.
        assertEquals(32, key.length);
        byte[] plain = "gizli belge içeriği".getBytes(StandardCharsets.UTF_8);

        byte[] cipherText = EncryptionUtil.encrypt(key, plain);

        // The ciphertext's leading bytes must differ from the plaintext, ruling out output that
        // passes the plaintext through.
        assertFalse(Arrays.equals(plain, Arrays.copyOf(cipherText, plain.length)));
        assertArrayEquals(plain, EncryptionUtil.decrypt(key, cipherText));
    }

    @Test
    void symmetricRoundTripsHoldWhenThreadsEncryptAtOnce() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // Four tasks each run 1000 round trips, 4000 in all. Each task counts mismatches and
        // exceptions as failures and returns its count, so no error escapes unrecorded.
        List<Future<Integer>> failures = new ArrayList<>();
        for (int thread = 0; thread < 4; thread++) {
            failures.add(pool.submit(() -> {
                int failed = 0;
                for (int i = 0; i < 1000; i++) {
                    byte[] key = EncryptionUtil.generateKey();
                    byte[] plain = ("belge " + i).getBytes(StandardCharsets.UTF_8);
                    try {
                        failed += Arrays.equals(plain, EncryptionUtil.decrypt(key, EncryptionUtil.encrypt(key, plain))) ? 0 : 1;
                    }
                    catch (Exception wrongKeyOrState) {
                        failed++;
                    }
                }
                return failed;
            }));
        }
        int failed = 0;
        for (Future<Integer> f : failures) {
            // get waits for each task and rethrows anything the task itself threw.
            failed += f.get();
        }
        pool.shutdown();
        assertEquals(0, failed);
    }

    @Test
    void asymmetricEncryptionOpensWithThePrivateKeyBlockByBlock() throws Exception {
        KeyPair keyPair = TestDocuments.rsaKeyPair();
        // Longer than one RSA block, so the output holds several encrypted blocks.
        byte[] plain = new byte[600];
        for (int i = 0; i < plain.length; i++) {
            // The cast wraps past 127, so the 600 bytes cycle through every byte value.
            plain[i] = (byte) i;
        }

        byte[] encrypted = EncryptionUtil.asymEncrypt(TestDocuments.selfSigned(keyPair, "Encryption"), plain);

        // Decrypts with PKCS#1 v1.5 in fixed 256-byte chunks, the block size of a 2048-bit RSA
        // key, which the loop requires rsaKeyPair to produce.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        for (int offset = 0; offset < encrypted.length; offset += 256) {
            decrypted.write(cipher.doFinal(encrypted, offset, 256));
        }
        assertArrayEquals(plain, decrypted.toByteArray());
    }
}
