/*
 * Singleton that starts an AirKiss run. It builds an AirKissEncoder from the SSID, password and a
 * random code, schedules a timeout task that calls stopAirKiss, and submits a UdpSendRunnable to
 * NetworkThreadPool. stopAirKiss cancels the send task by its fixed name and drops the encoder.
 * setConfig must be called before startAirKiss to affect that run.
 */
package com.ixbetia.libsmartconfig

import android.util.Log

import com.solmebex.scheduler.scheduler.NetworkThreadPool

import java.util.Random

class AirKissManager private constructor() : IAirKissController {

    companion object {
        @Volatile
        private var sInstance: AirKissManager? = null
        private var TIMEOUT_TASK = "AIRKISS TIMEOUT TASK"
        const val DEFAULT_TIMEOUT = 100000
        const val DEFAULT_INTERVAL = 5

        @JvmStatic
        fun getInstance(): AirKissManager {
            // Double-checked locking: @Volatile on sInstance makes the instance built inside the
            // lock visible to threads that skip the lock.
            if (sInstance == null) {
                synchronized(AirKissManager::class.java) {
                    if (sInstance == null) {
                        sInstance = AirKissManager()
                    }
                }
            }
            return sInstance!!
        }

        const val TAG = "AirKissManager"
    }

    private var mAirKissEncoder: AirKissEncoder? = null
    private var mTimeout: Int = DEFAULT_TIMEOUT
    private var mInterval: Int = DEFAULT_INTERVAL

    /**
     * 可以配置配网的timeout 和 interval
     */
    override fun setConfig(timeout: Int?, interval: Int?) {
        if (timeout != null && timeout > 0) {
            // timeout arrives in seconds and is stored in millis, e.g. 30 becomes 30000; null or
            // non-positive values keep the previous setting.
            mTimeout = timeout * 1000 //the unit is millis
        }
        if (interval != null && interval > 0) {
            mInterval = interval
        }
    }

    override fun startAirKiss(ssid: String, password: String, callback: (randomCode: Int) -> Unit) {
        // nextInt(127) gives 0 to 126, and the callback receives the code read back from the
        // encoder's randomChar.
        val randomInt = Random().nextInt(127)
        mAirKissEncoder = AirKissEncoder(ssid, password, randomInt.toChar())
        val randomChar = mAirKissEncoder!!.randomChar
        Log.e(TAG, "开始配网:${randomChar.code},timeout=$mTimeout，interval=$mInterval")
        NetworkThreadPool.getInstance().submit(TIMEOUT_TASK, mTimeout.toLong(), Runnable {
            Log.e(TAG, "配网超时")
            stopAirKiss()
        })
        val sendRunnable = UdpSendRunnable(mInterval, mAirKissEncoder!!)
        NetworkThreadPool.getInstance().submit(UdpSendRunnable.TASK, sendRunnable.runnable)

        callback(randomChar.code)
    }

    override fun stopAirKiss() {
        Log.e(TAG, "结束配网")
        NetworkThreadPool.getInstance().cancel(UdpSendRunnable.TASK)
        if (mAirKissEncoder != null) {
            mAirKissEncoder = null
        }
    }
}
