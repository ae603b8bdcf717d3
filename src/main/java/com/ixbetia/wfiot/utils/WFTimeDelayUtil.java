package com.ixbetia.wfiot.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a callback once, after a delay, on the main looper.
 */
public class WFTimeDelayUtil {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface delayCallback {
        void callResponse();
    }

    /**
     * Calls callback.callResponse() on the main thread after ms milliseconds (at once for 0 or
     * less).
     */
    public void start(int ms, final delayCallback callback) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.callResponse();
            }
        }, ms);
    }
}
