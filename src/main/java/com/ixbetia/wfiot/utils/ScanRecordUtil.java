/*
 * Splits raw BLE advertising bytes into service UUIDs, service data and manufacturer data.
 * parseFromBytes walks the AD structures and dispatches on each type byte to parseServiceUuids or
 * to extractBytes and parseUuidFrom. It then passes the three collections to the private
 * constructor, and the getters return them as they are. parseUuidFrom reverses the little-endian
 * bytes and lets UUIDUtil.uuidFormat expand short ids into the base UUID. Any exception while
 * walking the bytes gives an empty record instead of a partial one.
 */
package com.ixbetia.wfiot.utils;

import android.os.ParcelUuid;
import android.util.SparseArray;

import com.ixbetia.wfiot.utils.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The advertising data of a BLE scan (the scanRecord bytes of the pre-Lollipop scan callback),
 * split into its AD structures. Each structure is [length][type][length - 1 bytes of data], and
 * a length of 0 ends the data.
 */
public class ScanRecordUtil {

    /**
     * AD type codes as assigned for Bluetooth advertising data; any type not listed here is
     * stepped over unread.
     */
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_SERVICE_DATA_16_BIT = 0x16;
    private static final int DATA_TYPE_SERVICE_DATA_32_BIT = 0x20;
    private static final int DATA_TYPE_SERVICE_DATA_128_BIT = 0x21;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * Width in bytes of each UUID size, used both to split UUID lists and to cut the UUID off the
     * front of service data.
     */
    private static final int UUID_BYTES_16_BIT = 2;
    private static final int UUID_BYTES_32_BIT = 4;
    private static final int UUID_BYTES_128_BIT = 16;

    /**
     * mServiceUuids is null rather than empty when nothing is advertised. The two other
     * collections are never null, because parseFromBytes is the only caller of the constructor and
     * always passes new ones.
     */
    private final List<ParcelUuid> mServiceUuids;
    private final SparseArray<byte[]> mManufacturerSpecificData;
    private final Map<ParcelUuid, byte[]> mServiceData;

    private ScanRecordUtil(List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerData,
                           Map<ParcelUuid, byte[]> serviceData) {
        mServiceUuids = serviceUuids;
        mManufacturerSpecificData = manufacturerData;
        mServiceData = serviceData;
    }

    /**
     * The advertised service UUIDs, 16- and 32-bit ones placed into the Bluetooth base UUID; null
     * when none are advertised.
     */
    public List<ParcelUuid> getServiceUuids() {
        return mServiceUuids;
    }

    /**
     * Manufacturer specific data keyed by the 16-bit company id; the values hold the bytes after
     * the id.
     */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return mManufacturerSpecificData;
    }

    /**
     * Service data keyed by service UUID; empty when none is advertised.
     */
    public Map<ParcelUuid, byte[]> getServiceData() {
        return mServiceData;
    }

    /**
     * Parses the advertising bytes. Returns null for null; malformed data gives an empty record.
     */
    public static ScanRecordUtil parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        // At the top of each loop pass, currentPos points at a structure's length byte.
        int currentPos = 0;
        List<ParcelUuid> serviceUuids = new ArrayList<>();
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        Map<ParcelUuid, byte[]> serviceData = new HashMap<>();

        try {
            while (currentPos < scanRecord.length) {
                // The & 0xFF reads the length as 0..255, so a byte 0x80 is 128 and not -128.
                int length = scanRecord[currentPos++] & 0xFF;
                // A zero length ends parsing, so any bytes after it, such as zero padding, are
                // never looked at.
                if (length == 0) {
                    break;
                }
                // The length counts the type byte, so the data is one byte shorter. Example: 03 03
                // F0 FF gives length 3, type 0x03, dataLength 2, which is one 16-bit UUID, fff0.
                int dataLength = length - 1;
                int fieldType = scanRecord[currentPos++] & 0xFF;
                switch (fieldType) {
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, currentPos, dataLength, UUID_BYTES_16_BIT, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, currentPos, dataLength, UUID_BYTES_32_BIT, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, currentPos, dataLength, UUID_BYTES_128_BIT, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_DATA_16_BIT:
                    case DATA_TYPE_SERVICE_DATA_32_BIT:
                    case DATA_TYPE_SERVICE_DATA_128_BIT: {
                        // The UUID width follows from the type, and the rest of the field is data.
                        // Example: 05 16 F0 FF 01 02 gives dataLength 4, UUID
                        // 0000fff0-0000-1000-8000-00805f9b34fb and data {01, 02}. If a UUID
                        // repeats, the later entry replaces the earlier one.
                        int uuidLength = UUID_BYTES_16_BIT;
                        if (fieldType == DATA_TYPE_SERVICE_DATA_32_BIT) {
                            uuidLength = UUID_BYTES_32_BIT;
                        } else if (fieldType == DATA_TYPE_SERVICE_DATA_128_BIT) {
                            uuidLength = UUID_BYTES_128_BIT;
                        }
                        ParcelUuid uuid = parseUuidFrom(extractBytes(scanRecord, currentPos, uuidLength));
                        byte[] data = extractBytes(scanRecord, currentPos + uuidLength, dataLength - uuidLength);
                        serviceData.put(uuid, data);
                        break;
                    }
                    case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA: {
                        // The company id comes first, little-endian.
                        int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8) + (scanRecord[currentPos] & 0xFF);
                        byte[] data = extractBytes(scanRecord, currentPos + 2, dataLength - 2);
                        manufacturerData.put(manufacturerId, data);
                        break;
                    }
                    default:
                        break;
                }
                // The cases do not move currentPos themselves, so this single step skips both the
                // structures that were handled and the unknown ones.
                currentPos += dataLength;
            }
            // An empty UUID list is handed over as null, matching getServiceUuids.
            return new ScanRecordUtil(serviceUuids.isEmpty() ? null : serviceUuids, manufacturerData, serviceData);
        } catch (Exception e) {
            Logger.e("ScanRecordUtil", "unable to parse scan record: " + HexUtils.byteArrToHexStr(scanRecord));
            return new ScanRecordUtil(null, new SparseArray<byte[]>(), new HashMap<ParcelUuid, byte[]>());
        }
    }

    private static void parseServiceUuids(byte[] scanRecord, int currentPos, int dataLength,
                                          int uuidLength, List<ParcelUuid> serviceUuids) {
        // Takes one UUID per uuidLength bytes, so 4 data bytes of 16-bit UUIDs give two UUIDs. The
        // parameters are local copies, so the caller's position is left for it to advance.
        while (dataLength > 0) {
            serviceUuids.add(parseUuidFrom(extractBytes(scanRecord, currentPos, uuidLength)));
            dataLength -= uuidLength;
            currentPos += uuidLength;
        }
    }

    /**
     * UUIDs are sent little-endian. A 16- or 32-bit one goes into the Bluetooth base UUID.
     */
    private static ParcelUuid parseUuidFrom(byte[] uuidBytes) {
        // Example: {F0, FF} reversed is "fff0", which uuidFormat turns into
        // 0000fff0-0000-1000-8000-00805f9b34fb. Sixteen bytes give 32 hex digits, which get the
        // 8-4-4-4-12 dashes.
        StringBuilder hex = new StringBuilder(uuidBytes.length * 2);
        for (int i = uuidBytes.length - 1; i >= 0; i--) {
            hex.append(String.format("%02x", uuidBytes[i] & 0xFF));
        }
        return ParcelUuid.fromString(UUIDUtil.uuidFormat(hex.toString()));
    }

    /**
     * A negative length, or a range past the end of scanRecord, throws here; parseFromBytes
     * catches it.
     */
    private static byte[] extractBytes(byte[] scanRecord, int start, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(scanRecord, start, bytes, 0, length);
        return bytes;
    }
}
