/*
 * Turns connectivity broadcasts into a status code for the one listener given at construction.
 * onReceive ignores what the intent carries: it asks ConnectivityManager for the active network
 * each time, then logs the result and passes it on.
 */
package com.ixbetia.wfiot.persenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixbetia.wfiot.utils.log.Logger;

/**
 * On each CONNECTIVITY_ACTION broadcast, reports the current network to the listener as a status
 * code: 1 Wi-Fi, 2 mobile data, else 0.
 */
public class NetWorkStateReceiver extends BroadcastReceiver {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    private final INetworkStatusListener mListener;

    /**
     * The listener is called without a null check, so it must not be null.
     */
    public NetWorkStateReceiver(INetworkStatusListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = getNetworkStatus(context);
        Logger.v("网络状态发生变化:" + status);
        mListener.onChange(status);
    }

    /**
     * Zero covers every case without a usable connection: no ConnectivityManager, no active
     * network, a network not yet connected, or a connected type other than Wi-Fi and mobile, such
     * as Ethernet.
     */
    private static int getNetworkStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return TYPE_MOBILE;
            default:
                return TYPE_NONE;
        }
    }
}
