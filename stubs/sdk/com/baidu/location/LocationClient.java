// Stand-in for the Baidu location SDK's LocationClient, not the real SDK: it hands on to
// Android's LocationManager. Each start() gives one fix, the newest last known location or else
// the first update the providers send, reverse geocoded through android.location.Geocoder when
// the option asks for an address, and delivered on the main looper to every registered listener.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each start gives at most one fix, and another start is needed for the next: the scan span set on
 * the option is never read, unlike the Baidu SDK, which keeps delivering a fix every scan span (of
 * 1000 ms or more) until stop. The coordinates are also not converted to the type named through
 * setCoorType, as the real client does.
 */
public class LocationClient {

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> mListeners = new CopyOnWriteArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private LocationListener mUpdates;
    private boolean mStarted;

    public LocationClient(Context context) {
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        mListeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        mListeners.remove(listener);
    }

    /** Asks for one fix; a start while one is already awaited changes nothing. */
    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        Location last = null;
        for (String provider : providers()) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        if (last != null) {
            deliver(last);
            return;
        }
        mUpdates = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                removeUpdates();
                deliver(location);
            }
        };
        for (String provider : providers()) {
            mLocationManager.requestLocationUpdates(provider, 0L, 0f, mUpdates, Looper.getMainLooper());
        }
    }

    /** Stops asking; a fix not yet delivered is dropped. */
    public void stop() {
        mStarted = false;
        removeUpdates();
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>(mLocationManager.getAllProviders());
        if (!mOption.openGps) {
            providers.remove(LocationManager.GPS_PROVIDER);
        }
        return providers;
    }

    private void removeUpdates() {
        if (mUpdates != null) {
            mLocationManager.removeUpdates(mUpdates);
            mUpdates = null;
        }
    }

    private void deliver(Location location) {
        final BDLocation bdLocation = new BDLocation();
        bdLocation.latitude = location.getLatitude();
        bdLocation.longitude = location.getLongitude();
        final boolean needAddress = mOption.isNeedAddress;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (needAddress) {
                    fillAddress(bdLocation);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mStarted) {
                            return;
                        }
                        mStarted = false;
                        for (BDAbstractLocationListener listener : mListeners) {
                            listener.onReceiveLocation(bdLocation);
                        }
                    }
                });
            }
        }).start();
    }

    /** Leaves the address fields null when the geocoder finds nothing or cannot be reached. */
    private void fillAddress(BDLocation bdLocation) {
        try {
            List<Address> addresses = new Geocoder(mContext).getFromLocation(
                    bdLocation.latitude, bdLocation.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                bdLocation.addrStr = address.getAddressLine(0);
                bdLocation.country = address.getCountryName();
                bdLocation.countryCode = "CN".equals(address.getCountryCode()) ? "0" : "-1";
                bdLocation.province = address.getAdminArea();
                bdLocation.city = address.getLocality();
                bdLocation.district = address.getSubLocality();
                bdLocation.street = address.getThoroughfare();
                bdLocation.streetNumber = address.getSubThoroughfare();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
