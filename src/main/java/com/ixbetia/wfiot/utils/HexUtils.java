package com.ixbetia.wfiot.utils;

/**
 * Hex text to bytes and back. Two hex digits make one byte, e.g. "0aFF" gives {0x0a, 0xff}, and
 * bytes come back as lower-case hex without separators.
 */
public class HexUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Returns null for null. An odd length or a character that is not a hex digit throws
     * IllegalArgumentException.
     */
    public static byte[] hexStrToByteArr(String hexStr) {
        if (hexStr == null) {
            return null;
        }
        int length = hexStr.length();
        if (length % 2 != 0) {
            throw new IllegalArgumentException("hex string has an odd length: " + hexStr);
        }
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            int high = Character.digit(hexStr.charAt(i), 16);
            int low = Character.digit(hexStr.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex string: " + hexStr);
            }
            bytes[i / 2] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Returns "" for null or an empty array.
     */
    public static String byteArrToHexStr(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(HEX_DIGITS[(b >> 4) & 0x0f]);
            builder.append(HEX_DIGITS[b & 0x0f]);
        }
        return builder.toString();
    }
}
