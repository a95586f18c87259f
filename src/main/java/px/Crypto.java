/*
 * Encrypts text into one Base64 line and decrypts it again, with a key derived from a pass phrase
 * and a fresh random salt for each message. encrypt draws 28 random bytes (a 16-byte salt, then a
 * 12-byte IV) and puts them in front of the ciphertext. decrypt passes the decoded data to
 * getCipher, which reads the same 28-byte prefix and so rebuilds the same key and GCM parameters.
 * The one-argument encrypt uses defaultKey, so setDefaultKey must be called first.
 */
package px;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a 256-bit key derived from the pass phrase (PBKDF2). The result is one line of
 * Base64 holding a random salt, a random IV and the ciphertext. A wrong pass phrase makes decrypt
 * throw.
 */
public class Crypto {

    /**
     * Every encoded message starts with this salt, so changing either length makes strings encoded
     * earlier undecodable.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;

    /**
     * Shared static state, used only by encrypt(text).
     */
    private static String defaultKey;

    public static void setDefaultKey(final String key) {
        defaultKey = key;
    }

    public static String encrypt(final String text) throws Exception {
        return encrypt(defaultKey, text);
    }

    public static String encrypt(final String passPhrase, final String text) throws Exception {
        // Salt and IV share one buffer so that getCipher can cut both from one array, just as it
        // does with the whole decoded data in decrypt.
        final byte[] saltAndIv = new byte[SALT_LENGTH + IV_LENGTH];
        new SecureRandom().nextBytes(saltAndIv);
        final byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, passPhrase, saltAndIv)
                .doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Layout is salt, IV, then ciphertext with the 16-byte GCM tag; for "abc" that gives 16 +
        // 12 + 3 + 16 = 47 bytes before Base64.
        final byte[] result = Arrays.copyOf(saltAndIv, saltAndIv.length + encrypted.length);
        System.arraycopy(encrypted, 0, result, saltAndIv.length, encrypted.length);
        return Base64.getEncoder().encodeToString(result);
    }

    public static String decrypt(final String passPhrase, final String text) throws Exception {
        final byte[] data = Base64.getDecoder().decode(text);
        // Only bytes 28 onward are ciphertext and tag; a wrong pass phrase derives another key,
        // the tag check fails and doFinal throws.
        final byte[] plain = getCipher(Cipher.DECRYPT_MODE, passPhrase, data)
                .doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher getCipher(final int mode, final String passPhrase, final byte[] saltAndIv) throws Exception {
        // PBKDF2 with 65536 iterations and 256-bit output gives an AES-256 key; it is derived
        // again on every call.
        final PBEKeySpec spec = new PBEKeySpec(passPhrase.toCharArray(),
                Arrays.copyOf(saltAndIv, SALT_LENGTH), 65536, 256);
        final byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match on both sides, and the IV is taken from offsets 16 to
        // 27; data shorter than 28 bytes already fails here.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, saltAndIv, SALT_LENGTH, IV_LENGTH));
        return cipher;
    }
}
