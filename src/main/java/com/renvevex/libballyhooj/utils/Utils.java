/*
 * Static helpers used across the library: quiet closing, stream copying, MD5 hex hashing, and
 * converting XML-RPC number arrays to float arrays. The private constructor keeps the class from
 * being instantiated.
 */
package com.renvevex.libballyhooj.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utils {

    private Utils() {}

    /**
     * A null argument is a no-op, and an IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. It neither flushes nor closes either
     * stream, so the caller owns both.
     */
    public static void transferTo(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * The MD5 digest of the UTF-8 bytes of the input, as lower-case hex.
     */
    public static String convertToMD5(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte into 0..255, so byte -1 prints as "ff"
                // and byte 10 as "0a", always two digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on every Java platform, so this path is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The numbers of an XML-RPC array as floats; null when the array is absent.
     */
    public static float[] getFloatArrayFromObjectArray(Object[] values) {
        if (values == null) {
            return null;
        }
        float[] floats = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            // Every element must be a Number. For example, Integer 2 gives 2.0f, while a null
            // element or a non-number throws.
            floats[i] = ((Number) values[i]).floatValue();
        }
        return floats;
    }
}
