/*
 * Maps a key such as a URL to a fixed-length lowercase hex MD5 string, so any key yields a name
 * free of path characters.
 */
package com.sina.sinavideo.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 由 url、id 等键得出缓存文件名。
 */
public final class FileNameUtils {

    /**
     * 键的 MD5 十六进制串，可直接作文件名。
     */
    public static String toFileName(String key) {
        // Same as hash; equal keys always give the same 32-character name.
        return hash(key);
    }

    /**
     * 小写的 MD5 十六进制串（UTF-8）。
     */
    public static String hash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Encoding in UTF-8 makes the name independent of the platform's default charset; a
            // null value throws NullPointerException here.
            byte[] bytes = digest.digest(value.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Each byte becomes exactly two hex digits, so 16 digest bytes give 32 characters.
                // The mask drops sign extension: byte 0xF0 is -16, -16 >> 4 is -1, and -1 & 0xf is
                // 15, giving 'f'.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 are required on every Java platform, so these branches are not reached
            // in practice.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
