/*
 * Robolectric tests of the map library as driven through AppHost: the location permission answer,
 * startUpdateLocation and stopUpdateLocation, and the picker's confirm, cancel and Back results
 * reaching MapManager's callback. The Geo shadow makes geocoding predictable, and fixes are fed
 * through the shadow LocationManager.
 */
package com.ixbetia.libmap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.ixbetia.libmap.bean.WFGpsLocation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import host.AppHost;

/**
 * Geo replaces Geocoder.getFromLocation in every test of this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPickerTest.Geo.class)
public class MapPickerTest {

    /** The device's geocoder: the address of a point is its coordinates, in China. */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * The address line is the point rounded to two decimals, with Locale.US keeping a dot
         * separator: 31.23, 121.47 gives "31.23,121.47". The assertions below expect the country
         * code "0", not the "CN" set here.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address a = new Address(Locale.CHINA);
            a.setAddressLine(0, String.format(Locale.US, "%.2f,%.2f", lat, lon));
            a.setCountryCode("CN");
            a.setLocality("Shanghai");
            return Collections.singletonList(a);
        }
    }

    /**
     * Fixes are fed into this service through shadowOf(lm).
     */
    private final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);

    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void startUpdateLocationAnswersTheFixWithItsAddressAndStopDropsAPendingOne() throws Exception {
        AppHost host = new AppHost(line -> { }).start();
        assertEquals("{\"auth\":true}", host.call("hadLocationAuth", null));
        // from marks where new host output starts, so later checks see only the lines that come
        // after it.
        int from = host.lines().size();
        host.send("startUpdateLocation", null); // no fix yet: waits
        // Stop is answered while start still waits. The later fix at 40, 116 must then bring no
        // startUpdateLocation answer, which shows that stop dropped the pending request.
        assertEquals("null", host.call("stopUpdateLocation", null));
        shadowOf(lm).simulateLocation(fix(40.0, 116.0));
        host.settle(300, 1000);
        assertFalse(host.lines(from).toString().contains("answer startUpdateLocation"));

        // This fix is already present when start is sent, so the answer carries it along with
        // Geo's address for it.
        shadowOf(lm).simulateLocation(fix(31.23, 121.47));
        from = host.lines().size();
        host.send("startUpdateLocation", null);
        JSONObject loc = new JSONObject(host.await("answer startUpdateLocation ", from, 5000));
        assertEquals(31.23, loc.getDouble("latitude"), 1e-9);
        assertEquals(121.47, loc.getDouble("longitude"), 1e-9);
        assertEquals("31.23,121.47 Shanghai 0", loc.getString("address") + " " + loc.getString("city") + " " + loc.getString("countryCode"));
    }

    private static CharSequence shown(Activity a) {
        TextView t = a.findViewById(R.id.context);
        return t == null ? null : t.getText();
    }

    private static void until(AppHost host, Activity a, String text) {
        // Settles the host between checks until the picker shows text. It fails after 10 s,
        // reporting what was shown.
        for (long end = System.currentTimeMillis() + 10000; !text.equals(String.valueOf(shown(a))); host.settle(20, 100)) {
            assertTrue("shown " + shown(a), System.currentTimeMillis() < end);
        }
    }

    private Activity openPicker(AppHost host, List<WFGpsLocation> picked) {
        // Records every result, null included; a Kotlin Function1 has to return Unit.
        MapManager.getInstance().startMapActivity(host.top(), l -> {
            picked.add(l);
            return kotlin.Unit.INSTANCE;
        });
        host.pump();
        Activity map = host.top();
        assertTrue(map instanceof BaiduMapActivity);
        // This works only where the caller has set the last known fix to 31.23, 121.47.
        until(host, map, "31.23,121.47"); // centred on the device's fix
        host.settle(200, 1000);
        return map;
    }

    /** Android hands the finished picker's result to the activity that started it. */
    private static void close(AppHost host, Activity main, Activity map, int button) {
        map.findViewById(button).performClick();
        host.pump();
        // receiveResult passes the picker's intent, result code and data to main, so that
        // MapManager's callback runs.
        shadowOf(main).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
    }

    @Test
    public void pickerLooksUpTheCentreConfirmReturnsItAndCancelReturnsNull() {
        // Set before the host starts, so the picker opens centred on this fix.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.23, 121.47));
        AppHost host = new AppHost(line -> { }).start();
        Activity main = host.top();
        List<WFGpsLocation> picked = new ArrayList<>();

        Activity map = openPicker(host, picked);
        ((MapView) map.findViewById(R.id.bmapView)).getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(
                new MapStatus.Builder().target(new LatLng(22.54, 114.06)).zoom(15f).build()));
        until(host, map, "22.54,114.06");
        close(host, main, map, R.id.libmap_comfirm);
        assertEquals(1, picked.size());
        WFGpsLocation got = picked.get(0);
        assertEquals("22.54,114.06 Shanghai 0", got.getAddress() + " " + got.getCity() + " " + got.getCountryCode());
        assertEquals(22.54, got.getLatitude(), 1e-9);
        assertEquals(114.06, got.getLongitude(), 1e-9);

        // Cancelling a second picker adds null after the confirmed location.
        close(host, main, openPicker(host, picked), R.id.libmap_cancel);
        assertEquals(2, picked.size());
        assertNull(picked.get(1));
    }

    @Test
    public void backFromThePickerReturnsNullAndALaterFixLeavesItsClosedMapAlone() {
        AppHost host = new AppHost(line -> { }).start(); // no fix yet
        List<WFGpsLocation> picked = new ArrayList<>();
        MapManager.getInstance().startMapActivity(host.top(), l -> {
            picked.add(l);
            return kotlin.Unit.INSTANCE;
        });
        host.pump();
        Activity map = host.top();
        // Back gives exactly one null result.
        host.back();
        assertEquals(Collections.singletonList(null), picked);
        boolean[] moved = {false};
        ((MapView) map.findViewById(R.id.bmapView)).getMap().setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            public void onMapStatusChangeStart(MapStatus s) {
                moved[0] = true;
            }
            public void onMapStatusChangeStart(MapStatus s, int reason) {
            }
            public void onMapStatusChange(MapStatus s) {
            }
            public void onMapStatusChangeFinish(MapStatus s) {
            }
        });
        shadowOf(lm).simulateLocation(fix(31.23, 121.47));
        host.settle(300, 2000);
        assertFalse(moved[0]);
    }
}
