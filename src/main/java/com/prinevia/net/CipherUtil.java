package com.prinevia.net;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of texts: AES-CBC, then an HMAC-SHA256 over IV and ciphertext, with
 * both keys drawn from a password and a salt by PBKDF2. A message is written "iv:mac:ciphertext",
 * each part in Base64.
 */
public final class CipherUtil {

    private static final int ITERATIONS = 10000;

    private CipherUtil() {}

    /** An AES key and an HMAC key; as text, "aesKey:macKey" in Base64. */
    public static final class CipherKeys {
        final SecretKeySpec cipherKey;
        final SecretKeySpec macKey;

        CipherKeys(byte[] cipherKey, byte[] macKey) {
            this.cipherKey = new SecretKeySpec(cipherKey, "AES");
            this.macKey = new SecretKeySpec(macKey, "HmacSHA256");
        }

        CipherKeys(String text) {
            this(part(text, 0, 2), part(text, 1, 2));
        }

        @Override
        public String toString() {
            return b64(cipherKey.getEncoded()) + ":" + b64(macKey.getEncoded());
        }
    }

    /** An encrypted text: IV, MAC and ciphertext. */
    public static final class CipherMessage {
        final byte[] iv;
        final byte[] mac;
        final byte[] cipherText;

        CipherMessage(byte[] iv, byte[] mac, byte[] cipherText) {
            this.iv = iv;
            this.mac = mac;
            this.cipherText = cipherText;
        }

        /** Reads the "iv:mac:ciphertext" form. */
        public CipherMessage(String text) {
            this(part(text, 0, 3), part(text, 1, 3), part(text, 2, 3));
        }

        @Override
        public String toString() {
            return b64(iv) + ":" + b64(mac) + ":" + b64(cipherText);
        }
    }

    private static byte[] part(String text, int index, int count) {
        String[] parts = text.split(":");
        if (parts.length != count) {
            throw new IllegalArgumentException("expected " + count + " parts");
        }
        return Base64.decode(parts[index], Base64.NO_WRAP);
    }

    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static CipherKeys createKeys(String password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 512);
        byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        byte[] cipherKey = new byte[32];
        byte[] macKey = new byte[32];
        System.arraycopy(bytes, 0, cipherKey, 0, 32);
        System.arraycopy(bytes, 32, macKey, 0, 32);
        return new CipherKeys(cipherKey, macKey);
    }

    /** The keys for a password, salted with the alias, as text for process(). */
    public static String deriveKey(String password, String alias) throws GeneralSecurityException {
        return createKeys(password, alias.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Decrypts with keys given as text by deriveKey. */
    public static String process(CipherMessage message, String keys) throws UnsupportedEncodingException, GeneralSecurityException {
        return decrypt(message, new CipherKeys(keys));
    }

    public static CipherMessage encrypt(String text, CipherKeys keys) throws UnsupportedEncodingException, GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.cipherKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(text.getBytes("UTF-8"));
        return new CipherMessage(iv, mac(keys, iv, cipherText), cipherText);
    }

    /** Decrypts; a message whose MAC doesn't match is refused. */
    public static String decrypt(CipherMessage message, CipherKeys keys) throws UnsupportedEncodingException, GeneralSecurityException {
        if (!MessageDigest.isEqual(message.mac, mac(keys, message.iv, message.cipherText))) {
            throw new GeneralSecurityException("message MAC does not match");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.cipherKey, new IvParameterSpec(message.iv));
        return new String(cipher.doFinal(message.cipherText), "UTF-8");
    }

    private static byte[] mac(CipherKeys keys, byte[] iv, byte[] cipherText) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(keys.macKey);
        mac.update(iv);
        return mac.doFinal(cipherText);
    }
}
