/*
 * Turns a string into a self-checking Base64 token and back. Both methods derive the same two
 * 32-byte keys from the fixed inputs and the password, so a token decrypts only under the same key
 * bytes, package name, android id and password. The IV is fresh for each call, so encrypting one
 * value twice gives different tokens.
 */
package com.beltabex.bookplayer.prefs;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings with AES/CBC under a key derived (SHA-512) from the key bytes, the package
 * name, the android id and a password. The text is Base64 of a random IV, the cipher text and an
 * HMAC-SHA256 over both, so a value stored under another key or tampered with does not decrypt.
 */
public class StringCipher {

    /**
     * One AES block; CBC needs an IV this long.
     */
    private static final int IV_LENGTH = 16;
    /**
     * The length of an HmacSHA256 result.
     */
    private static final int MAC_LENGTH = 32;

    private final byte[] key;
    private final String packageName;
    private final String androidId;
    private final SecureRandom random = new SecureRandom();

    public StringCipher(byte[] key, String packageName, String androidId) {
        // Copied so later changes to the caller's array cannot change the derived keys.
        this.key = key.clone();
        this.packageName = packageName;
        this.androidId = androidId;
    }

    public String encrypt(String value, String password) {
        try {
            byte[][] keys = deriveKeys(password);
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
            // PKCS5 padding always adds 1 to 16 bytes: a 3-byte string becomes 16 cipher bytes and
            // a 16-byte string 32.
            byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
            // For a 3-byte value the token is 16 + 16 + 32 = 64 bytes, which is 88 Base64
            // characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length + MAC_LENGTH];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            // The MAC covers the IV and the cipher text, the first IV_LENGTH + encrypted.length
            // bytes.
            System.arraycopy(mac(keys[1], out, IV_LENGTH + encrypted.length), 0, out, IV_LENGTH + encrypted.length, MAC_LENGTH);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            // Missing algorithms or UTF-8 become an unchecked exception here, unlike decrypt,
            // which reports every failure as DecryptException.
            throw new IllegalStateException("AES encryption unavailable", e);
        }
    }

    public String decrypt(String encrypted, String password) throws DecryptException {
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            int length = in.length - IV_LENGTH - MAC_LENGTH;
            // Even an empty value encrypts to 16 cipher bytes, so input with no byte between IV
            // and MAC cannot be a token.
            if (length <= 0) {
                throw new DecryptException("Value too short");
            }
            byte[][] keys = deriveKeys(password);
            // The MAC is compared in constant time before decrypting, so a wrong password or key
            // is reported as a mismatch instead of surfacing as a padding error.
            if (!MessageDigest.isEqual(mac(keys[1], in, IV_LENGTH + length), Arrays.copyOfRange(in, IV_LENGTH + length, in.length))) {
                throw new DecryptException("Value does not match the key");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, length), "UTF-8");
        } catch (IllegalArgumentException | GeneralSecurityException | UnsupportedEncodingException e) {
            throw new DecryptException("Cannot decrypt value: " + e);
        }
    }

    /** Returns the AES key and the MAC key, the two halves of one SHA-512 digest. */
    private byte[][] deriveKeys(String password) throws GeneralSecurityException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        digest.update(key);
        digest.update(packageName.getBytes("UTF-8"));
        // A null android id hashes like an empty one.
        digest.update((androidId != null ? androidId : "").getBytes("UTF-8"));
        digest.update(password.getBytes("UTF-8"));
        byte[] hash = digest.digest();
        // The first 32 bytes make an AES-256 key, the last 32 the HMAC key.
        return new byte[][] {Arrays.copyOfRange(hash, 0, 32), Arrays.copyOfRange(hash, 32, 64)};
    }

    private static byte[] mac(byte[] macKey, byte[] data, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
        mac.update(data, 0, length);
        return mac.doFinal();
    }
}
