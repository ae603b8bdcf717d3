/*
 * Tests the app's Wi-Fi, smart-config UDP, BLE advertising and task-scheduler code under
 * Robolectric. Most tests start the app through AppHost, send page calls through the bridge and
 * read the answers back as lines. The Advertiser shadow records what the app asks
 * BluetoothLeAdvertiser to do, in static fields that localOnly clears before each test. UDP tests
 * bind loopback sockets, because the broadcast and multicast addresses are pointed at 127.0.0.1.
 * Wi-Fi join tests find the app's NetworkRequest and fire its callback by hand. The last test
 * drives NetworkThreadPool directly, with no host.
 */
package com.ixbetia.wfiot;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.*;
import android.content.Context;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.NetworkRequest;
import android.net.wifi.*;
import android.net.wifi.ScanResult;
import android.os.ParcelUuid;
import android.provider.Settings;

import com.ixbetia.libsmartconfig.AirKissEncoder;
import com.ixbetia.libsmartconfig.UdpSendRunnable;
import com.ixbetia.wfiot.persenter.WIFIManager;
import com.ixbetia.wfiot.persenter.WIFIManager.Companion.WifiCipherType;
import com.solmebex.scheduler.scheduler.NetworkThreadPool;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.net.*;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import host.AppHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering Advertiser as a shadow makes every BluetoothLeAdvertiser in these tests record its
 * calls instead of reaching a radio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiSmartConfigTest.Advertiser.class)
public class WifiSmartConfigTest {
    /** The device's advertiser: starts (and stops) as asked, and shows what it was given. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class Advertiser {
        /**
         * The fields are static because the shadow instance is not reachable from the test. They
         * are volatile because the app's thread writes them while the test's polling loops read
         * them.
         */
        static volatile AdvertiseSettings settings;
        static volatile AdvertiseData data;
        /**
         * Counts stopAdvertising calls. localOnly resets it to 0, and the stop test expects
         * exactly 1.
         */
        static volatile int stops;

        @Implementation
        protected void startAdvertising(AdvertiseSettings s, AdvertiseData d, AdvertiseCallback c) {
            settings = s;
            data = d;
            // Success is reported synchronously, so the app sees its advertising as started at
            // once.
            c.onStartSuccess(s);
        }

        @Implementation
        protected void stopAdvertising(AdvertiseCallback c) {
            stops++;
        }
    }

    private AppHost host;

    @Before
    public void localOnly() {
        // Companion state outlives a test. Resetting it here keeps a test that changes it, such as
        // the smart-config one that sets an unresolvable address, from leaking into the next. It
        // also covers the scheduler test, which never calls start().
        UdpSendRunnable.Companion.setBroadcastAddress("127.0.0.1");
        UdpSendRunnable.Companion.setMulticastAddress("127.0.0.1");
        // Cleared so that advertised() waits for data from this test, not from an earlier one.
        Advertiser.settings = null;
        Advertiser.data = null;
        Advertiser.stops = 0;
    }

    private AppHost start() {
        // The sink drops lines because tests read them back through host.lines() and await(). The
        // host is also kept in the field that request() uses.
        return host = new AppHost(line -> { }).start();
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /** The app's network request for ssid, once made: its callback and Wi-Fi specifier. */
    private Object[] request(String ssid) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Map<NetworkCallback, Object> all = ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
            for (Map.Entry<NetworkCallback, Object> e : all.entrySet()) {
                NetworkRequest r = ReflectionHelpers.getField(e.getValue(), "request");
                if (r.getNetworkSpecifier() instanceof WifiNetworkSpecifier
                        && ((WifiNetworkSpecifier) r.getNetworkSpecifier()).ssidPatternMatcher.getPath().equals(ssid)) {
                    return new Object[] {e.getKey(), r.getNetworkSpecifier()};
                }
            }
            // Runs the app's main looper between scans, because the request is only registered
            // once that work runs.
            host.settle(20, 100);
        }
        throw new AssertionError("no request for " + ssid);
    }

    @Test
    public void discoveryWIFIApAnswersTheScanResults() throws Exception {
        start();
        ScanResult ap = new ScanResult();
        ap.SSID = "LabAP";
        ap.BSSID = "aa:bb:cc:00:11:22";
        ap.frequency = 2437;
        ap.level = -48;
        shadowOf(wifi()).setScanResults(Arrays.asList(ap));
        // The answer's keys come out in alphabetical order, so the whole JSON string can be
        // compared.
        assertEquals("{\"ap\":[{\"bssid\":\"aa:bb:cc:00:11:22\",\"frequency\":2437,\"level\":-48,\"ssid\":\"LabAP\"}]}",
                host.call("discoveryWIFIAp", "{}"));
        // Without location permission no scan results are read.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location denied, the same scan results give an empty list.
        assertEquals("{\"ap\":[]}", host.call("discoveryWIFIAp", "{}"));
    }

    @Test
    public void connectWIFIJoinsAWpaNetwork() throws Exception {
        start();
        // The line count is taken first so that await only matches the answer to this request.
        int from = host.lines().size();
        // send is used rather than call because call waits only 15 s for the answer, and this
        // answer can only follow the onAvailable the test fires below. The keys are unquoted and
        // the strings single-quoted, which org.json accepts. encryptionType 2 carries a WPA
        // passphrase.
        host.send("connectWIFI", "{ssid:'LabAP', psw:'secret123', encryptionType:2}");
        Object[] request = request("LabAP");
        // The passphrase is held inside double quotes, as WifiConfiguration stores passphrases.
        assertEquals("\"secret123\"", ((WifiNetworkSpecifier) request[1]).wifiConfiguration.preSharedKey);
        // The connection info is set before onAvailable so the app sees LabAP and an address when
        // it reads it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("LabAP");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.4.2"));
        shadowOf(wifi()).setConnectionInfo(info);
        ((NetworkCallback) request[0]).onAvailable(ShadowNetwork.newInstance(5));
        // Status 0 is the success answer.
        assertEquals(0, json(host.await("answer connectWIFI ", from, 5000)).getInt("status"));
    }

    @Test
    public void connectWIFIRulesOpenNetworkShortPasswordWepAndWifiOff() throws Exception {
        start();
        // An open network gets no passphrase, whatever the password (SDK 35's builder itself drops
        // the "" the bridge sends); a refusal reports false.
        boolean[] result = {true};
        // connectTo is called directly, with a Kotlin lambda that must return Unit. result starts
        // true, so assertFalse proves the callback ran with false.
        WIFIManager.getInstance().connectTo("OpenAP", "ignored1", WifiCipherType.WIFICIPHER_NOPASS, ok -> {
            result[0] = ok;
            return Unit.INSTANCE;
        });
        Object[] request = request("OpenAP");
        WifiConfiguration config = ((WifiNetworkSpecifier) request[1]).wifiConfiguration;
        assertNull(config.preSharedKey);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        ((NetworkCallback) request[0]).onUnavailable();
        // Lets the unavailability reach result[0] before it is checked.
        host.settle(50, 1000);
        assertFalse(result[0]);

        // A 7-character password with encryptionType 2 answers status 1. The 8-character passwords
        // below pass this rule.
        assertEquals(1, json(host.call("connectWIFI", "{ssid:'W', psw:'1234567', encryptionType:2}")).getInt("status"));
        // A network saved before cannot be joined on Q+, and the page is told so.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Saved\"";
        wifi().addNetwork(saved);
        // Status 1 here follows from the SSID already being in the saved networks.
        assertEquals(1, json(host.call("connectWIFI", "{ssid:'Saved', psw:'12345678', encryptionType:2}")).getInt("status"));
        // encryptionType 1 (WEP, by the test's name) with a valid-length password answers status
        // 2.
        assertEquals(2, json(host.call("connectWIFI", "{ssid:'W', psw:'12345678', encryptionType:1}")).getInt("status"));

        // Wi-Fi off: the connectivity panel opens as a new task from the application context.
        wifi().setWifiEnabled(false);
        // With Wi-Fi off, even an open network answers 1. The host logs the panel as an "intent"
        // line because its action is not one of the app's own activities.
        assertEquals(1, json(host.call("connectWIFI", "{ssid:'OpenAP', psw:'', encryptionType:0}")).getInt("status"));
        assertTrue(host.lines().contains("intent " + Settings.Panel.ACTION_INTERNET_CONNECTIVITY));

        // Asked to turn Wi-Fi on, the user taps OK: one answer, after the dialog.
        List<Boolean> answers = new ArrayList<>();
        // The top activity is needed to show the dialog. The first pump shows it, the click
        // answers it, and the second pump delivers the answer.
        WIFIManager.getInstance().turnOnWifi(host.top(), on -> {
            answers.add(on);
            return Unit.INSTANCE;
        });
        host.pump();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // Exactly one answer, true, after the positive button.
        assertEquals(Arrays.asList(true), answers);
    }

    @Test
    public void disconnectWIFIForgetsTheSavedNetwork() throws Exception {
        start();
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"LabAP\"";
        // The id addNetwork returns is used to check that the configuration is gone.
        int id = wifi().addNetwork(saved);
        // The handler answers a JSON null.
        assertEquals("null", host.call("disconnectWIFI", "{ssid:'LabAP'}"));
        assertNull(shadowOf(wifi()).getWifiConfiguration(id));
    }

    /**
     * Blocks on each packet up to the socket's timeout, so silence fails the test with
     * SocketTimeoutException. Only lengths are kept, because the smart-config senders carry their
     * data in packet sizes.
     */
    private static List<Integer> receive(DatagramSocket socket, int count) throws Exception {
        List<Integer> lengths = new ArrayList<>();
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        while (lengths.size() < count) {
            socket.receive(packet);
            lengths.add(packet.getLength());
        }
        return lengths;
    }

    /** Fails unless the packets stop (700 ms without one) within maxMillis. */
    private static void assertStops(DatagramSocket socket, long maxMillis) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        socket.setSoTimeout(700);
        try {
            while (System.currentTimeMillis() < end) {
                socket.receive(new DatagramPacket(new byte[1500], 1500));
            }
            fail("still sending");
        } catch (SocketTimeoutException stopped) {
        }
    }

    @Test
    public void airKissSendsTheEncodedLengthsHereUntilCancelled() throws Exception {
        start();
        // UdpSendRunnable.PORT on loopback is where the app's packets land once its addresses
        // point at 127.0.0.1.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", UdpSendRunnable.PORT))) {
            // A 1 MiB buffer keeps packets sent every 1 ms from being dropped before receive reads
            // them; one lost packet would shift the compared list.
            socket.setReceiveBufferSize(1 << 20);
            socket.setSoTimeout(5000);
            // The randomNum the answer reports is the one the encoder below needs in order to
            // rebuild the same sequence.
            int random = json(host.call("airKissConnect", "{ssid:'LabAP', psw:'secret123', interval:1}")).getInt("randomNum");
            int[] expected = new AirKissEncoder("LabAP", "secret123", (char) random).getEncodedData();
            // The first expected.length packets must equal the encoded data in order, so sending
            // starts at the beginning of the sequence.
            assertEquals(Arrays.stream(expected).boxed().collect(Collectors.toList()), receive(socket, expected.length));
            assertEquals("null", host.call("airKissCancel", "{}"));
            assertStops(socket, 1500);
        }
    }

    @Test
    public void airKissNeedsSsidAndPasswordAndStopsAtItsTimeout() throws Exception {
        start();
        // Without psw the call still answers a JSON null.
        assertEquals("null", host.call("airKissConnect", "{ssid:'LabAP'}"));
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", UdpSendRunnable.PORT))) {
            socket.setSoTimeout(3000);
            // No cancel is sent: with timeout:1, assertStops proves sending ends on its own within
            // 3 s.
            host.call("airKissConnect", "{ssid:'LabAP', psw:'secret123', timeout:1, interval:1}");
            receive(socket, 1);
            assertStops(socket, 3000);
        }
    }

    @Test
    public void advancedNetConfigSendsTheSequenceReportsAcksAndStops() throws Exception {
        start();
        // Port 0 picks a free port; this socket plays the device.
        try (DatagramSocket device = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            device.setSoTimeout(5000);
            // Each packet is sent `repeat` times. Here that is 7-byte, 7-byte, then "hi" (2 bytes)
            // per round, and the sequence repeat of 1000 makes the pattern recur, so six packets
            // give 7, 7, 2, 7, 7, 2.
            String packet = "{address:'127.0.0.1', port:" + device.getLocalPort() + ", %s, repeat:%d, repeatInterval:1, packetInterval:1}";
            String sequence = "{sequence:[{name:'s', repeat:1000, repeatInterval:20, sequenceInterval:1, packets:["
                    + String.format(packet, "length:7", 2) + "," + String.format(packet, "data:'hi'", 1) + "]}]}";
            int from = host.lines().size();
            String taskId = json(host.call("advancedNetConfigConnect", sequence)).getString("taskId");
            assertEquals(Arrays.asList(7, 7, 2, 7, 7, 2), receive(device, 6));
            // An ack from the device, on UDP port 10000 of this machine, reaches the page with its first byte.
            try (DatagramSocket sender = new DatagramSocket()) {
                String ack = null;
                // The ack listener may not be bound when the first ack goes out. The byte is
                // resent up to 50 times, each followed by a 100 ms await whose AssertionError is
                // swallowed.
                for (int i = 0; i < 50 && ack == null; i++) {
                    sender.send(new DatagramPacket(new byte[] {42}, 1, InetAddress.getByName("127.0.0.1"), 10000));
                    try {
                        ack = host.await("call advancedNetConfigFeedback ", from, 100);
                    } catch (AssertionError notYet) {
                    }
                }
                // An ack answers status 2, and extra carries its first byte, 42.
                assertEquals(2, json(ack).getInt("status"));
                assertEquals(42, json(ack).getInt("extra"));
            }
            // Moved past the ack feedback, which has the same prefix as the finish feedback.
            from = host.lines().size();
            assertEquals("null", host.call("advancedNetConfigDisconnect", "{taskId:'" + taskId + "'}"));
            JSONObject finish = json(host.await("call advancedNetConfigFeedback ", from, 5000));
            // Finishing reports status 1 with the task's id.
            assertEquals(1, finish.getInt("status"));
            assertEquals(taskId, finish.getString("taskId"));
            assertStops(device, 1500);
            // The ack listener is gone: its port is free again.
            for (long end = System.currentTimeMillis() + 2000; ; Thread.sleep(20)) {
                try (DatagramSocket free = new DatagramSocket(10000)) {
                    break;
                } catch (BindException busy) {
                    assertTrue("ack listener still bound", System.currentTimeMillis() < end);
                }
            }
        }
    }

    @Test
    public void smartConfigSendsGoOnAfterAFailedSendAndCarryDataAsUtf8() throws Exception {
        start();
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", UdpSendRunnable.PORT))) {
            socket.setSoTimeout(3000);
            // The network is away for a moment (no address for the broadcast), then back.
            UdpSendRunnable.Companion.setBroadcastAddress("[");
            host.call("airKissConnect", "{ssid:'LabAP', psw:'secret123', interval:1}");
            host.settle(200, 200);
            UdpSendRunnable.Companion.setBroadcastAddress("127.0.0.1");
            receive(socket, 1);
            host.call("airKissCancel", "{}");
        }
        try (DatagramSocket device = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            device.setSoTimeout(5000);
            // One packet, sent once. Six bytes, rather than 2 characters or 4 UTF-16 bytes, show
            // the data is encoded as UTF-8.
            String taskId = json(host.call("advancedNetConfigConnect", "{sequence:[{name:'s', repeat:1, packets:[{address:'127.0.0.1', port:"
                    + device.getLocalPort() + ", data:'配网', repeat:1}]}]}")).getString("taskId");
            assertEquals(Arrays.asList(6), receive(device, 1)); // two characters, six UTF-8 bytes
            host.call("advancedNetConfigDisconnect", "{taskId:'" + taskId + "'}");
        }
    }

    @Test
    public void fetchBluetoothInfoReportsSupportPowerAndPermission() throws Exception {
        start();
        // With the adapter on and the permission held, authStatus is 1 and powerStatus 5.
        assertEquals("{\"authStatus\":1,\"bleSupport\":1,\"btSupport\":1,\"peripheralSupport\":1,\"powerStatus\":5}",
                host.call("fetchBluetoothInfo", "{}"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH);
        // After switching the adapter off and denying BLUETOOTH, powerStatus is 4 and authStatus
        // 0, while the three support fields stay 1.
        assertEquals("{\"authStatus\":0,\"bleSupport\":1,\"btSupport\":1,\"peripheralSupport\":1,\"powerStatus\":4}",
                host.call("fetchBluetoothInfo", "{}"));
    }

    /**
     * 48 hex characters: 32 for a service UUID, 4 for a 16-bit service UUID and 12 for six bytes
     * of service data. The assertions below show each UUID part is read in reversed byte order.
     */
    private static final String RF24 = "0123456789abcdef0123456789abcdef" + "0d18" + "a1b2c3d4e5f6";

    private static String settings() {
        // Joins mode, tx power and connectable into one string so that one assertion checks all
        // three.
        return Advertiser.settings.getMode() + " " + Advertiser.settings.getTxPowerLevel() + " " + Advertiser.settings.isConnectable();
    }

    private static ParcelUuid uuid16(String hex) {
        // Expands a 16-bit UUID into the Bluetooth base UUID.
        return ParcelUuid.fromString("0000" + hex + "-0000-1000-8000-00805f9b34fb");
    }

    private static AdvertiseData advertised(AppHost host) {
        // Advertising starts off the test thread, so this polls for up to 3 s and gives null on
        // timeout for the caller's assertion.
        long end = System.currentTimeMillis() + 3000;
        while (Advertiser.data == null && System.currentTimeMillis() < end) {
            host.settle(20, 100);
        }
        return Advertiser.data;
    }

    @Test
    public void bleRf24AdvertisingSendsUuidAndServiceDataOf48HexChars() throws Exception {
        start();
        // Dropping two characters leaves 46; the call still answers null but nothing is
        // advertised.
        assertEquals("null", host.call("bleRf24Advertising", "{data:'" + RF24.substring(2) + "', duration:0}"));
        assertNull(Advertiser.data);
        assertEquals("null", host.call("bleRf24Advertising", "{data:'" + RF24 + "', duration:0}"));
        AdvertiseData data = advertised(host);
        // The first 32 characters, 0123…cdef twice, read byte-reversed give
        // efcdab89-…-ab8967452301.
        assertEquals(Arrays.asList(ParcelUuid.fromString("efcdab89-6745-2301-efcd-ab8967452301")), data.getServiceUuids());
        assertArrayEquals(new byte[] {(byte) 0xa1, (byte) 0xb2, (byte) 0xc3, (byte) 0xd4, (byte) 0xe5, (byte) 0xf6},
                data.getServiceData().get(uuid16("180d")));
    }

    @Test
    public void bleRf24AdvertisingProSendsEachEntryWithItsSettingsOrTheDefaults() throws Exception {
        start();
        // UUIDs are byte-reversed here too: '0d18' gives 180d and '0f18' gives 180f, while '6400'
        // gives the data bytes 0x64, 0.
        String entries = "[{type:'uuid', uuids:['0d18']}, {type:'service', uuid:'0f18', data:'6400'},"
                + " {type:'manufacturer', manufacturerId:1234, manufacturerData:'0102'}]";
        assertEquals("null", host.call("bleRf24AdvertisingPro", "{data:" + entries
                + ", advertiseMode:0, txPowerLevel:1, duration:100, connectable:false}"));
        AdvertiseData data = advertised(host);
        assertEquals(Arrays.asList(uuid16("180d")), data.getServiceUuids());
        assertArrayEquals(new byte[] {0x64, 0}, data.getServiceData().get(uuid16("180f")));
        assertArrayEquals(new byte[] {1, 2}, data.getManufacturerSpecificData().get(1234));
        assertEquals("0 1 false", settings()); // mode low power, tx power low, not connectable
        // Without the optional keys the code's defaults are used.
        Advertiser.data = null;
        host.call("bleRf24AdvertisingPro", "{data:" + entries + "}");
        assertNotNull(advertised(host));
        assertEquals("2 3 true", settings()); // low latency, tx power high, connectable
    }

    @Test
    public void bleRf24StopEndsTheAdvertisingSoANewOneCanStart() throws Exception {
        start();
        String call = "{data:'" + RF24 + "', duration:0}";
        host.call("bleRf24Advertising", call);
        assertNotNull(advertised(host));
        assertEquals("null", host.call("bleRf24Stop", "{}"));
        long end = System.currentTimeMillis() + 2000;
        // stopAdvertising may run on the app's thread, so this polls up to 2 s for it.
        while (Advertiser.stops == 0 && System.currentTimeMillis() < end) {
            host.settle(20, 50);
        }
        // Exactly one stop per bleRf24Stop.
        assertEquals(1, Advertiser.stops);
        Advertiser.data = null;
        host.call("bleRf24Advertising", call);
        // A new advertising request after the stop is accepted and reaches the advertiser.
        assertNotNull(advertised(host));
    }

    @Test
    public void schedulerRunsDelaysCancelsAndReplacesNamedTasks() throws Exception {
        NetworkThreadPool pool = NetworkThreadPool.getInstance();
        long t0 = System.nanoTime();
        CountDownLatch ran = new CountDownLatch(1);
        AtomicBoolean cancelled = new AtomicBoolean();
        // Delays are in milliseconds; the 300 ms task counts down the latch.
        pool.submit("delayed", 300, ran::countDown);
        pool.submit("cancelled", 100, () -> cancelled.set(true));
        // Cancelled before its 100 ms delay passes.
        pool.cancel("cancelled");
        assertTrue(ran.await(3, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - t0 >= 300_000_000L);
        // By the time the 300 ms task ran, the 100 ms one would have run had the cancel failed.
        assertFalse(cancelled.get());
        // A task resubmitted under a running one's id replaces it; the earlier one ending late
        // leaves the new one's entry, so cancel still interrupts it.
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch interrupted = new CountDownLatch(1);
        // Swallows interrupts and keeps waiting until release, so it is still running when the
        // second task takes the same id.
        pool.submit("same", () -> {
            while (release.getCount() > 0) {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        pool.submit("same", () -> {
            started.countDown();
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
        });
        // Both tasks are now running under one id.
        assertTrue(started.await(3, TimeUnit.SECONDS));
        release.countDown();
        long end = System.currentTimeMillis() + 3000;
        // Waits until only one worker is active, meaning the first task has ended after being
        // replaced.
        while (pool.getExecutor().getActiveCount() > 1 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // The earlier task ending did not remove the newer task's entry.
        assertTrue(pool.isContainTask("same"));
        pool.cancel("same");
        // cancel reached the sleeping task, which shows the entry points at the second task.
        assertTrue(interrupted.await(3, TimeUnit.SECONDS));
    }
}
