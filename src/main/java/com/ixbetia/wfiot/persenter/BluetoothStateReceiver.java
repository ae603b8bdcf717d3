package com.ixbetia.wfiot.persenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixbetia.wfiot.utils.log.Logger;

import java.lang.ref.WeakReference;

public class BluetoothStateReceiver extends BroadcastReceiver {
    /**
     * Weak, so a listener such as an activity can be garbage-collected while the receiver is still
     * registered.
     */
    private WeakReference<IBluetoothStatusListener>
            mListener = null;

    public BluetoothStateReceiver(IBluetoothStatusListener listener) {
        mListener = new WeakReference<>(listener);
    }

    /**
     * Codes 0 to 2 are declared but never sent by this receiver.
     */
    private static final int TYPE_CHECKING = 0;
    private static final int TYPE_UPDATING = 1;
    private static final int TYPE_UNKNOW = 2;
    private static final int TYPE_NO_PERMISSION = 3;
    private static final int TYPE_OFF = 4;
    private static final int TYPE_ON = 5;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.v("蓝牙状态发生变化");
        // Permission is checked first, so a missing permission reports 3 even when Bluetooth is
        // on.
        if (!BluetoothManager.getInstance().checkPermission()) {
            getListener().onChange(TYPE_NO_PERMISSION);
            return;
        }
        int bluetoothState;
        if (BluetoothManager.getInstance().isEnable()) {
            bluetoothState = TYPE_ON;
        } else {
            bluetoothState = TYPE_OFF;
        }
        getListener().onChange(bluetoothState);
    }

    /**
     * Returns a fresh no-op listener when the referent is gone, so onReceive never calls through
     * null.
     */
    private IBluetoothStatusListener getListener() {
        IBluetoothStatusListener listener = mListener.get();
        if (listener == null) {
            listener = new IBluetoothStatusListener() {
                @Override
                public void onChange(int type) {

                }
            };
        }
        return listener;
    }
}
