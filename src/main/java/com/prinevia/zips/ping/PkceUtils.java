package com.prinevia.zips.ping;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * PKCE (RFC 7636) for the Ping login. challenge() makes a fresh random verifier and returns its
 * S256 challenge; verifier() then returns that same verifier, so the two calls give one pair.
 */
class PkceUtils {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private static final SecureRandom random = new SecureRandom();
    private static String lastVerifier = "";

    static synchronized String challenge() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        lastVerifier = Base64.encodeToString(bytes, FLAGS);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(lastVerifier.getBytes(Charset.forName("US-ASCII")));
            return Base64.encodeToString(hash, FLAGS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized String verifier() {
        return lastVerifier;
    }
}
