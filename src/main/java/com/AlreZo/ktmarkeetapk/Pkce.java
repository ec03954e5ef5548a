/*
 * 32 random bytes become a 43-character verifier (256 bits at 6 bits per character, with no
 * padding). The challenge is the SHA-256 of the verifier's ASCII bytes, which again gives 32 bytes
 * and 43 characters.
 */
package com.AlreZo.ktmarkeetapk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/** PKCE: случайный verifier и его S256 challenge. */
final class Pkce {
    final String verifier;
    final String challenge;

    private Pkce(String verifier, String challenge) {
        this.verifier = verifier;
        this.challenge = challenge;
    }

    static Pkce create() {
        byte[] value = new byte[32];
        new SecureRandom().nextBytes(value);
        String verifier = base64Url(value);
        return new Pkce(verifier, challengeOf(verifier));
    }

    static String challengeOf(String verifier) {
        try {
            // The verifier consists only of base64url characters, so US-ASCII encodes it byte for
            // byte.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return base64Url(digest);
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    private static String base64Url(byte[] value) {
        // URL_SAFE uses - and _ instead of + and /, NO_PADDING drops the trailing =, and NO_WRAP
        // keeps out line breaks.
        return Base64.encodeToString(value,
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
