// Stand-in for the Baidu map SDK's GeoCoder, not the real SDK: reverse geocoding hands on to
// android.location.Geocoder (with the context given to SDKInitializer.initialize) on a background
// thread; the result reaches the listener on the main looper.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.IOException;
import java.util.List;

/**
 * The position goes to Android's Geocoder as it stands. Nothing converts it from the coordinate
 * type set through SDKInitializer.setCoordType, which the Baidu SDK's GeoCoder reads the position
 * in (BD09LL by default).
 */
public class GeoCoder {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener mListener;
    private volatile boolean mDestroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        mListener = listener;
    }

    /** Starts the lookup; false once destroyed. */
    public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
        if (mDestroyed) {
            return false;
        }
        final Geocoder geocoder = new Geocoder(SDKInitializer.getApplicationContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
                result.location = option.location;
                try {
                    List<Address> addresses = geocoder.getFromLocation(
                            option.location.latitude, option.location.longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        result.error = SearchResult.ERRORNO.NO_ERROR;
                        result.address = address.getAddressLine(0);
                        result.addressDetail.countryName = address.getCountryName();
                        result.addressDetail.countryCode = "CN".equals(address.getCountryCode()) ? 0 : -1;
                        result.addressDetail.province = address.getAdminArea();
                        result.addressDetail.city = address.getLocality();
                        result.addressDetail.district = address.getSubLocality();
                        result.addressDetail.street = address.getThoroughfare();
                        result.addressDetail.streetNumber = address.getSubThoroughfare();
                    }
                } catch (IOException e) {
                    result.error = SearchResult.ERRORNO.NETWORK_ERROR;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDestroyed && mListener != null) {
                            mListener.onGetReverseGeoCodeResult(result);
                        }
                    }
                });
            }
        }).start();
        return true;
    }

    /** Lookups still running report nothing. */
    public void destroy() {
        mDestroyed = true;
    }
}
