/*
 * Hashes a string to hex with SHA-1.
 */
package com.garronia.manager.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringHelper {

    /**
     * SHA-1 of the UTF-8 bytes of text as 40 lowercase hex digits.
     */
    public static String SHA1(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // %02x pads each byte to two digits. A negative byte prints as its unsigned value,
                // so -1 gives "ff" and 10 gives "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-1, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
