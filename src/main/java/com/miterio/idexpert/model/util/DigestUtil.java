/*
 * Hashes a byte array with SHA-1, SHA-256 or SHA-512 through MessageDigest, choosing the algorithm
 * from a small integer selector.
 */
package com.miterio.idexpert.model.util;

import java.security.MessageDigest;

public class DigestUtil {

    public static byte[] digest(byte[] bytes, int bit) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithmName(bit));
            messageDigest.update(bytes);
            return messageDigest.digest();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Any failure, such as an unavailable algorithm, yields an empty array rather than an
        // exception, so callers get a zero-length digest.
        return new byte[0];
    }

    private static String algorithmName(int algoNum) {
        switch (algoNum) {
            case 1:
                return "SHA-1";
            case 512:
                return "SHA-512";
            // Any selector other than 1 or 512, including 256, picks SHA-256.
            default:
                return "SHA-256";
        }
    }
}
