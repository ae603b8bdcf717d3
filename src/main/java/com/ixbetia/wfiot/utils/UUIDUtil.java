package com.ixbetia.wfiot.utils;

import java.util.Locale;

public class UUIDUtil {

    /**
     * Short ids are placed into the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    private static final String BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    /**
     * Brings a UUID to the 36-character lower-case form that UUID.toString() gives:
     * "fff0" (16-bit) gives "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff0" (32-bit) gives
     * "0000fff0-0000-1000-8000-00805f9b34fb", 32 hex digits without dashes get the dashes of the
     * 8-4-4-4-12 layout, and a full UUID comes back lower-cased. Any other text comes back
     * lower-cased as it is.
     */
    public static String uuidFormat(String uuid) {
        if (uuid == null) {
            return null;
        }
        String id = uuid.toLowerCase(Locale.ROOT);
        switch (id.length()) {
            case 4:
                return "0000" + id + BASE_UUID_SUFFIX;
            case 8:
                return id + BASE_UUID_SUFFIX;
            case 32:
                return id.substring(0, 8) + "-" + id.substring(8, 12) + "-" + id.substring(12, 16)
                        + "-" + id.substring(16, 20) + "-" + id.substring(20);
            default:
                return id;
        }
    }
}
