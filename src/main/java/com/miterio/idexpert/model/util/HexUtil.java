/*
 * Converts between byte arrays and lowercase hex text, and maps single hex characters to their
 * numeric values.
 */
package com.miterio.idexpert.model.util;

import java.io.ByteArrayOutputStream;

public final class HexUtil {
    public static byte[] hexToBytes(String str) {
        // Whitespace, '*' and '-' are stripped first, so "0A-1b" parses to {0x0A, 0x1B}. If an odd
        // number of digits remains, substring throws on the last pair.
        String hex = str.replaceAll("[\\s*-]*", "");

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (int i=0; i<hex.length(); i+=2) {
            out.write(Integer.valueOf(hex.substring(i, i+2), 16));
        }

        return out.toByteArray();
    }

    public static String bytesToHex(byte[] bytes) {
        final char[] chars = "0123456789abcdef".toCharArray();
        final char[] code = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i];
            // Masking before the shift stops negative bytes from sign-extending. Byte -1 gives
            // index 15 for both nibbles, so it becomes "ff".
            code[i * 2] = chars[(b & 0xFF) >>> 4];
            code[i * 2 + 1] = chars[b & 0x0F];
        }

        return new String(code);
    }

    public static long hexDigitValue(char ch)
    {
        if (ch >= '0' && ch <= '9') {
            return ch - '0';
        } else if (ch >= 'A' && ch <= 'F') {
            return ch - 'A' + 10;
        } else if (ch >= 'a' && ch <= 'f') {
            return ch - 'a' + 10;
        }
        // -1 marks a character that is not a hex digit.
        return -1;
    }
}
