package com.prinevia.logging;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 digests and the hex text they are written in (the phishing DB lines are hex). */
public final class Hashes {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Hashes() {}

    public static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    /** The bytes of a hex line, e.g. one SHA-256 of a downloaded list. */
    public static byte[] decode(String hex) {
        String line = hex.trim();
        if (line.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + line);
        }
        byte[] out = new byte[line.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(line.charAt(2 * i), 16);
            int low = Character.digit(line.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex: " + line);
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    public static byte[] sha256(byte[] data) {
        return digest().digest(data);
    }

    /** SHA-256 of the UTF-8 text. */
    public static byte[] sha256String(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    /** SHA-256 of the whole stream, as hex; the caller closes the stream. */
    public static String sha256Hex(InputStream in) throws IOException {
        MessageDigest digest = digest();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            digest.update(buffer, 0, n);
        }
        return toHex(digest.digest());
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
