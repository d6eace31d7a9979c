/*
 * Hashes text encoded as UTF-8 with MD5 and renders the 16-byte digest as 32 lowercase hex
 * characters.
 */
package com.wellano.plugin.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Util {

    private MD5Util() {}

    /** 32 位小写 MD5（UTF-8） */
    public static String getMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as ff
                // and each byte gives exactly two digits.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
