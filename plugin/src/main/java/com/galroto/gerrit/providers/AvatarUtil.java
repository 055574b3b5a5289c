/*
 * Hashes an e-mail address for avatar URLs. GravatarAvatarProvider uses it.
 */
package com.galroto.gerrit.providers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Avatar services key pictures by the MD5 of the lower-cased, trimmed address, in hex.
 */
final class AvatarUtil {

    static String encodeEmailHex(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(email.trim().toLowerCase().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero of each byte, so the 16-byte digest always gives 32
                // lowercase hex characters. For example, the byte 0x0a becomes "0a", not "a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to support MD5, so this branch is not expected to
            // run.
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    private AvatarUtil() {}
}
