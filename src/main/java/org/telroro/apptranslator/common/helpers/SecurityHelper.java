package org.telroro.apptranslator.common.helpers;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the reward claims sent to the backend. The backend knows the user's subject from the ID
 * token, so it can rebuild the same bytes and compare.
 */
public class SecurityHelper {

    private final static Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Encrypts the UTF-8 bytes of text with AES/ECB/PKCS5Padding. The AES key is the first 16 bytes
     * of the SHA-256 digest of key's UTF-8 bytes. Deterministic: the same text and key always give
     * the same bytes. A null key or text throws.
     */
    public static byte[] encrypt(String text, String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8));
        SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        return cipher.doFinal(text.getBytes(UTF_8));
    }
}
