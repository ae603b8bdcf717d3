/*
 * Robolectric tests of the Bluetooth LE handlers the page calls, and of the advertising-data
 * helpers. Each test starts an AppHost, fakes devices with Robolectric's shadow adapter, scanner
 * and GATT, and calls handlers with relaxed JSON (unquoted keys, single quotes). Events sent back
 * to the page are awaited as host lines. The flow the tests follow is: open the adapter, register
 * for events, start discovery, connect, then use service and characteristic handlers; several
 * tests check the codes returned when that order is broken. The last test compares ScanRecordUtil
 * with the platform ScanRecord and checks UUIDUtil and HexUtils.
 */
package com.ixbetia.wfiot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.ParcelUuid;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixbetia.wfiot.scan.BLEScanActivity;
import com.ixbetia.wfiot.ui.MainActivity;
import com.ixbetia.wfiot.utils.BluetoothUtil;
import com.ixbetia.wfiot.utils.HexUtils;
import com.ixbetia.wfiot.utils.ScanRecordUtil;
import com.ixbetia.wfiot.utils.UUIDUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Map;
import java.util.UUID;

import host.AppHost;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * SVC is the full form that uuidFormat gives for "fff0", as the last test asserts.
     */
    private static final String ID = "AA:BB:CC:DD:EE:01", SVC = "0000fff0-0000-1000-8000-00805f9b34fb";
    // flags | 16-bit uuids fff0,180a | service data fff0:0102 | manufacturer 0x004c:aabb | name "Kit"
    private static final String REC = "020106" + "0503f0ff0a18" + "0516f0ff0102" + "05ff4c00aabb" + "04094b6974";
    private AppHost host;

    /**
     * Every handler used here must reply with a JSON object.
     */
    private JSONObject call(String handler, String data) throws Exception {
        return new JSONObject(host.call(handler, data));
    }

    /**
     * Parses the awaited text as JSON, so it must be the payload after the prefix. Waits up to 8
     * seconds.
     */
    private JSONObject event(String name, int from) throws Exception {
        return new JSONObject(host.await("call " + name + " ", from, 8000));
    }

    /**
     * Two hex digits per byte, in either case. For example, "0a0b" becomes {0x0a, 0x0b}; an odd
     * last digit is dropped.
     */
    private static byte[] b(String hex) {
        byte[] r = new byte[hex.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return r;
    }

    /** A device in range, as a scan hears it. */
    private static ScanResult heard(String address, String name, String record) {
        // The same address always maps to the same shadow device, so the name set here is the one
        // the app reads. The RSSI of -60 shows up on the scan screen.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return new ScanResult(device, ScanRecord.parseFromBytes(b(record)), -60, 0);
    }

    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /**
     * Sets the adapter state before broadcasting, so the handler and the extra agree.
     */
    private void stateBroadcast(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    private int count(String prefix, int from) {
        return (int) host.lines(from).stream().filter(l -> l.startsWith(prefix)).count();
    }

    @Test
    public void pageScansConnectsAndTalksToADevice() throws Exception {
        host = new AppHost(line -> { }).start();
        ScanResult kit = heard(ID, "Kit-01", REC);
        BluetoothDevice device = kit.getDevice();
        scanner().addScanResult(kit);
        // The second device lacks fff0, so the discovery filter must drop it.
        scanner().addScanResult(heard("AA:BB:CC:DD:EE:02", "Other", "020106" + "03030d18"));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SVC), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(UUIDUtil.uuidFormat("fff1")),
                PROPERTY_READ | PROPERTY_WRITE_NO_RESPONSE | PROPERTY_NOTIFY, PERMISSION_READ | PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(UUIDUtil.uuidFormat("2902")), 0));
        service.addCharacteristic(ch);
        // Each new GATT gets the service, so service discovery finds it after connecting.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));

        JSONObject available = call("isBluetoothAdapterAvaiable", "{}");
        assertEquals(1, available.getInt("code"));
        assertTrue(available.getBoolean("isAvaiable"));
        assertEquals(0, call("openBluetoothAdapter", "{}").getInt("code"));
        assertEquals(0, call("registerOnBluetoothDeviceFound", "{}").getInt("code"));
        int from = host.lines().size();
        // The filter takes the short 'fff0'.
        assertEquals(0, call("startBluetoothDevicesDiscovery", "{services:['fff0'],allowDuplicatesKey:false}").getInt("code"));
        JSONObject found = event("onBluetoothDeviceFound", from).getJSONArray("devices").getJSONObject(0);
        assertEquals(ID, found.getString("deviceId"));
        // name comes from the advertised record, while localName comes from the device name set in
        // heard.
        assertEquals("Kit", found.getString("name"));
        assertEquals("Kit-01", found.getString("localName"));
        // UUIDs are listed in advertised order, in their full form.
        assertEquals("[\"" + SVC + "\",\"0000180a-0000-1000-8000-00805f9b34fb\"]", found.getJSONArray("advertisServiceUUIDs").toString());
        assertEquals("0102", found.getJSONObject("serviceData").getString(SVC));
        // Manufacturer id bytes followed by its data, as hex.
        assertEquals("4c00aabb", found.getString("advertisData"));
        // the service filter keeps the other device out
        assertEquals(1, call("getBluetoothDevices", "{}").getJSONArray("devices").length());
        assertEquals(0, call("stopBluetoothDevicesDiscovery", "{}").getInt("code"));
        assertTrue(scanner().getActiveScans().isEmpty());

        assertEquals(0, call("registerOnBLEConnectionStateChange", "{}").getInt("code"));
        assertEquals(0, call("registerOnBLECharacteristicValueChange", "{}").getInt("code"));
        // The reply comes before the link is up; the state event waits for the shadow GATT to
        // report the connection.
        assertEquals(0, call("createBLEConnection", "{deviceId:'" + ID + "'}").getInt("code"));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        from = host.lines().size();
        shadowOf(gatt).notifyConnection(ID);
        JSONObject state = event("onBLEConnectionStateChange", from);
        assertEquals(ID, state.getString("deviceId"));
        assertTrue(state.getBoolean("connected"));

        // An upper-case 'FFF0' must still match.
        JSONObject connected = call("getConnectedBluetoothDevices", "{services:['FFF0']}");
        assertEquals(ID, connected.getJSONArray("devices").getJSONObject(0).getString("deviceId"));
        JSONObject services = call("getBLEDeviceServices", "{deviceId:'" + ID + "'}").getJSONArray("services").getJSONObject(0);
        assertEquals(SVC, services.getString("uuid"));
        assertTrue(services.getBoolean("isPrimary"));
        // the short service id, as read and write take it
        JSONObject chars = call("getBLEDeviceCharacteristics", "{deviceId:'" + ID + "',serviceId:'fff0'}");
        assertEquals(0, chars.getInt("code"));
        JSONObject c = chars.getJSONArray("characteristics").getJSONObject(0);
        assertEquals(UUIDUtil.uuidFormat("fff1"), c.getString("uuid"));
        // Compared as a string, so both the key order and the values are fixed. Write is true
        // because of WRITE_NO_RESPONSE.
        assertEquals("{\"broadcast\":false,\"read\":true,\"write\":true,\"notify\":true,\"indicate\":false}",
                c.getJSONObject("properties").toString());

        String target = "deviceId:'" + ID + "',serviceId:'FFF0',characteristicId:'fff1'";
        assertEquals(0, call("writeBLECharacteristicValue", "{" + target + ",value:'0102ff'}").getInt("code"));
        // The hex value is written to the characteristic as raw bytes.
        assertArrayEquals(b("0102ff"), shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(0, call("notifyBLECharacteristicValueChange", "{" + target + ",state:true}").getInt("code"));
        // Enabling notify must write the enable value to the 2902 descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        from = host.lines().size();
        ch.setValue(b("a1b2"));
        // The event reports the new value as hex and the full service UUID.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, b("a1b2"));
        JSONObject change = event("onBLECharacteristicValueChange", from);
        assertEquals("a1b2", change.getString("value"));
        assertEquals(SVC, change.getString("serviceId"));
        from = host.lines().size();
        // A read replies code 0 at once and delivers the value as a change event with flag true.
        assertEquals(0, call("readBLECharacteristicValue", "{" + target + "}").getInt("code"));
        change = event("onBLECharacteristicValueChange", from);
        assertTrue(change.getBoolean("flag"));
        assertEquals("a1b2", change.getString("value"));

        from = host.lines().size();
        assertEquals(0, call("closeBLEConnection", "{deviceId:'" + ID + "'}").getInt("code"));
        assertFalse(event("onBLEConnectionStateChange", from).getBoolean("connected"));
        // Closing the connection both reports a disconnect and closes the GATT.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(0, call("closeBluetoothAdapter", "{}").getInt("code"));
    }

    /**
     * Permissions are 0; only the properties matter here.
     */
    private static BluetoothGattCharacteristic chr(String id, int properties) {
        return new BluetoothGattCharacteristic(UUID.fromString(UUIDUtil.uuidFormat(id)), properties, 0);
    }

    @Test
    public void writeListAndNotifyFollowEachCharacteristicsProperties() throws Exception {
        host = new AppHost(line -> { }).start();
        ScanResult kit = heard(ID, "Kit-01", REC);
        scanner().addScanResult(kit);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SVC), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = chr("fff2", PROPERTY_WRITE), read = chr("fff3", PROPERTY_READ), notify = chr("fff4", PROPERTY_NOTIFY);
        BluetoothGattDescriptor text = new BluetoothGattDescriptor(UUID.fromString(UUIDUtil.uuidFormat("2901")), 0);
        notify.addDescriptor(text);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(UUIDUtil.uuidFormat("2902")), 0));
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[] {write, read, notify}) service.addCharacteristic(c);
        shadowOf(kit.getDevice()).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
        call("openBluetoothAdapter", "{}");
        call("registerOnBluetoothDeviceFound", "{}");
        int from = host.lines().size();
        call("startBluetoothDevicesDiscovery", "{services:['fff0']}");
        event("onBluetoothDeviceFound", from);
        call("createBLEConnection", "{deviceId:'" + ID + "'}");
        BluetoothGatt gatt = shadowOf(kit.getDevice()).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(ID);

        JSONObject chars = call("getBLEDeviceCharacteristics", "{deviceId:'" + ID + "',serviceId:'fff0'}");
        // Index 1 is fff3, which has only READ, so write is false.
        assertFalse(chars.getJSONArray("characteristics").getJSONObject(1).getJSONObject("properties").getBoolean("write"));
        String target = "{deviceId:'" + ID + "',serviceId:'fff0',characteristicId:'";
        assertEquals(0, call("writeBLECharacteristicValue", target + "fff2',value:'0a0b'}").getInt("code"));
        assertArrayEquals(b("0a0b"), shadowOf(gatt).getLatestWrittenBytes());
        // Writing fff3, a read-only characteristic, is refused with 10002.
        assertEquals(10002, call("writeBLECharacteristicValue", target + "fff3',value:'0c'}").getInt("code"));
        // only the client configuration descriptor is written
        assertEquals(0, call("notifyBLECharacteristicValueChange", target + "fff4',state:true}").getInt("code"));
        assertNull(text.getValue());
    }

    @Test
    public void discoveryRestartedStoppedOrClosedLeavesNoExtraScanAndKeepsDataOfDevicesWithoutUuids() throws Exception {
        host = new AppHost(line -> { }).start();
        call("openBluetoothAdapter", "{}");
        call("registerOnBluetoothDeviceFound", "{}");
        call("startBluetoothDevicesDiscovery", "{}");
        call("startBluetoothDevicesDiscovery", "{}");
        // Settling gives any delayed scan work time to run before counting. Two starts must leave
        // exactly one scan.
        host.settle(1500, 3000);
        assertEquals(1, scanner().getActiveScans().size());
        int from = host.lines().size();
        // service data fff0:0102 and manufacturer data, but no list of service uuids
        scanner().getActiveScans().get(0).scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                heard(ID, "Kit-01", "020106" + "0516f0ff0102" + "05ff4c00aabb"));
        JSONObject found = event("onBluetoothDeviceFound", from).getJSONArray("devices").getJSONObject(0);
        assertEquals("4c00aabb", found.getString("advertisData"));
        assertEquals("0102", found.getJSONObject("serviceData").getString(SVC));
        call("closeBluetoothAdapter", "{}");
        // Closing the adapter must also stop discovery.
        assertTrue(scanner().getActiveScans().isEmpty());

        call("openBluetoothAdapter", "{}");
        call("startBluetoothDevicesDiscovery", "{}");
        // A stop right after a start must leave no scan, even after settling.
        call("stopBluetoothDevicesDiscovery", "{}");
        host.settle(1500, 3000);
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void adapterStateReachesPageAfterGcAndUnopenedAdapterIsRefused() throws Exception {
        host = new AppHost(line -> { }).start();
        // Discovery before opening gives 10000. After opening, connecting to or listing services
        // of a device that was never found gives 10002.
        assertEquals(10000, call("startBluetoothDevicesDiscovery", "{}").getInt("code"));
        assertEquals(0, call("openBluetoothAdapter", "{}").getInt("code"));
        assertEquals(10002, call("createBLEConnection", "{deviceId:'" + ID + "'}").getInt("code"));
        assertEquals(10002, call("getBLEDeviceServices", "{deviceId:'" + ID + "'}").getInt("code"));
        assertEquals(0, call("registerOnBluetoothAdapterStateChange", "{}").getInt("code"));
        // The state event below must still arrive after collection, so the registration has to
        // stay reachable.
        for (int i = 0; i < 3; i++) System.gc();

        int from = host.lines().size();
        stateBroadcast(false);
        JSONObject off = event("onBluetoothAdapterStateChange", from);
        // Turning off reports 10001 and available false, and the availability handler agrees.
        assertEquals(10001, off.getInt("code"));
        assertFalse(off.getBoolean("available"));
        assertFalse(call("isBluetoothAdapterAvaiable", "{}").getBoolean("isAvaiable"));
        from = host.lines().size();
        stateBroadcast(true);
        assertEquals(0, event("onBluetoothAdapterStateChange", from).getInt("code"));

        // closing forgets the adapter and its receiver: after opening again, one broadcast, one event
        assertEquals(0, call("closeBluetoothAdapter", "{}").getInt("code"));
        // After closing, the state query answers 10000 again, as before any open.
        assertEquals(10000, call("getBluetoothAdapterState", "{}").getInt("code"));
        call("openBluetoothAdapter", "{}");
        call("registerOnBluetoothAdapterStateChange", "{}");
        from = host.lines().size();
        stateBroadcast(true);
        event("onBluetoothAdapterStateChange", from);
        // Settling lets any extra receiver fire. A second event would mean the first registration
        // outlived the close.
        host.settle(300, 2000);
        assertEquals(1, count("call onBluetoothAdapterStateChange ", from));
    }

    @Test
    public void scanScreenListsNearbyDevices() throws Exception {
        host = new AppHost(line -> { }).start();
        ((MainActivity) host.top()).openScan();
        host.pump();
        assertTrue(host.top() instanceof BLEScanActivity);
        // One 8-second deadline covers both waits below.
        long end = System.currentTimeMillis() + 8000;
        while (scanner().getActiveScans().isEmpty() && System.currentTimeMillis() < end) host.settle(50, 200);
        scanner().getActiveScans().get(0).scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, heard(ID, "Kit-01", REC));
        // The list is the first child of the screen's content view.
        ListView list = (ListView) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
        while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) host.settle(50, 200);
        // Row format: device name, two spaces, address, two spaces, RSSI.
        assertEquals("Kit-01  " + ID + "  -60", list.getItemAtPosition(0));
    }

    @Test
    public void advertisingDataUuidAndHexRules() {
        String uuid128 = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
        // le128 is uuid128's bytes in reverse order, as the record carries them.
        String le128 = "9ecadc240ee5a9e093f3a3b50100406e";
        byte[] bytes = b("020106" + "0503f0ff0a18" + "050578563412" + "1107" + le128
                + "0516f0ff0102" + "1321" + le128 + "cafe" + "05ff4c00aabb" + "0000");
        ScanRecordUtil mine = ScanRecordUtil.parseFromBytes(bytes);
        // Both parsers read the same bytes, so their results can be compared directly.
        ScanRecord platform = ScanRecord.parseFromBytes(bytes);
        // Four UUIDs in record order, including a 32-bit one and a 128-bit one in full form.
        assertEquals("[" + SVC + ", 0000180a-0000-1000-8000-00805f9b34fb, 12345678-0000-1000-8000-00805f9b34fb, "
                + uuid128 + "]", mine.getServiceUuids().toString());
        assertEquals(platform.getServiceUuids(), mine.getServiceUuids());
        // One entry for fff0 and one for uuid128.
        assertEquals(2, mine.getServiceData().size());
        for (Map.Entry<ParcelUuid, byte[]> e : platform.getServiceData().entrySet()) {
            assertArrayEquals(e.getValue(), mine.getServiceData().get(e.getKey()));
        }
        assertEquals("cafe", HexUtils.byteArrToHexStr(mine.getServiceData().get(ParcelUuid.fromString(uuid128))));
        assertEquals("aabb", HexUtils.byteArrToHexStr(mine.getManufacturerSpecificData().get(0x4c)));
        // Both record types give the manufacturer id followed by its data. A record without
        // manufacturer data gives an empty array.
        assertEquals("4c00aabb", HexUtils.byteArrToHexStr(BluetoothUtil.getManufacturerSpecificData(mine)));
        assertEquals("4c00aabb", HexUtils.byteArrToHexStr(BluetoothUtil.getManufacturerSpecificData(platform)));
        assertEquals(0, BluetoothUtil.getManufacturerSpecificData(ScanRecordUtil.parseFromBytes(b("020106"))).length);

        // a field that runs past the end: nothing parsed, no throw
        ScanRecordUtil bad = ScanRecordUtil.parseFromBytes(b("020106" + "0503f0ff"));
        assertNull(bad.getServiceUuids());
        assertTrue(bad.getServiceData().isEmpty());
        assertNull(ScanRecordUtil.parseFromBytes(null));

        // Short, 32-bit, bare 32-digit upper-case and hyphenated upper-case forms all become SVC
        // in lower case.
        for (String id : new String[] {"FFF0", "0000fff0", "0000FFF000001000800000805F9B34FB", SVC.toUpperCase()}) {
            assertEquals(id, SVC, UUIDUtil.uuidFormat(id));
        }

        assertEquals("", HexUtils.byteArrToHexStr(null));
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) all[i] = (byte) i;
        // Every byte value survives a round trip through hex.
        assertArrayEquals(all, HexUtils.hexStrToByteArr(HexUtils.byteArrToHexStr(all)));
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, HexUtils.hexStrToByteArr("0aFF"));
    }
}
