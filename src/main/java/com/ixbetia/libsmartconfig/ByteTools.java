package com.ixbetia.libsmartconfig;

/**
 * Byte helpers for the smart-config logs.
 */
public class ByteTools {

    /**
     * The bytes as upper-case hex pairs separated by spaces, e.g. {1, -1} gives "01 FF".
     */
    public static String byte2String(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }
}
