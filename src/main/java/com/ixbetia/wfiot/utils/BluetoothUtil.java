package com.ixbetia.wfiot.utils;

import android.bluetooth.le.ScanRecord;
import android.util.SparseArray;

public class BluetoothUtil {

    /**
     * The first manufacturer specific data field of the advertisement as it was sent: the 16-bit
     * company id (little-endian) followed by its data. An empty array when there is none.
     */
    public static byte[] getManufacturerSpecificData(ScanRecordUtil record) {
        if (record == null) {
            return new byte[0];
        }
        return firstManufacturerData(record.getManufacturerSpecificData());
    }

    /**
     * The same for the platform's ScanRecord (API 21 and later).
     */
    public static byte[] getManufacturerSpecificData(ScanRecord record) {
        if (record == null) {
            return new byte[0];
        }
        return firstManufacturerData(record.getManufacturerSpecificData());
    }

    private static byte[] firstManufacturerData(SparseArray<byte[]> manufacturerData) {
        if (manufacturerData == null || manufacturerData.size() == 0) {
            return new byte[0];
        }
        int manufacturerId = manufacturerData.keyAt(0);
        byte[] data = manufacturerData.valueAt(0);
        if (data == null) {
            data = new byte[0];
        }
        byte[] result = new byte[data.length + 2];
        result[0] = (byte) (manufacturerId & 0xFF);
        result[1] = (byte) ((manufacturerId >> 8) & 0xFF);
        System.arraycopy(data, 0, result, 2, data.length);
        return result;
    }
}
