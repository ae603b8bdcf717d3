/*
 * Broadcasts a list of RF24 payloads through BluetoothManager with advertising settings the page
 * may choose, on Lollipop or later. Parsing and sending both run in a doAsync block, so the page's
 * null reply says nothing about parse errors or about sending.
 */
package com.ixbetia.wfiot.model.jsbridge

import android.bluetooth.le.AdvertiseSettings
import android.os.Build
import android.util.Log

import com.ixbetia.wfiot.persenter.BluetoothManager
import com.ixbetia.wfiot.ui.IWebViewActivity

import org.jetbrains.anko.doAsync
import org.json.JSONObject

@JsBridgeApi
class BleRf24AdvertisingProBridge(mView: IWebViewActivity): JsBridge(mView) {
    override fun getApiName(): String {
        return "bleRf24AdvertisingPro"
    }

    override fun invoke(data: Any, callback: ((data: Any?) -> Unit)) {
        doAsync {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The support check is only logged; it does not gate sending.
                Log.e("检测是否支持广播发送：",BluetoothManager.getInstance().isSupportMultipleAdvertisement.toString())
                val json = JSONObject(data.toString())
                val dataList = json.getJSONArray(KEY_DATA)
                // Each setting read with as? is null when missing or of another type, and then
                // defaults to low-latency mode, high transmit power, a duration of 500 and
                // connectable.
                var advertiseMode = json.opt(KEY_ADVERTISEMODE)as?Int
                var txPowerLevel = json.opt(KEY_TXPOWERLEVEL) as?Int
                var duration = json.opt(KEY_DURATION) as?Int
                // Both 0 and a missing duration end up as 500, so a request with duration 0 and
                // one without duration give the same timing.
                if (duration != null && duration == 0) {
                    duration = 500
                }
                var connectable = json.opt(KEY_CONNECTABLE) as?Boolean
                if (advertiseMode == null) {
                    advertiseMode = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
                }
                if (txPowerLevel == null) {
                    txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH
                }
                if (duration == null) {
                    duration = 500
                }
                if (connectable == null) {
                    connectable = true
                }
                if (dataList != null) {
                    BluetoothManager.getInstance().sendRf24BroadcastPro(dataList, advertiseMode,txPowerLevel,duration,connectable)
                }
            }
        }
        // Replies null without waiting for the background block, so the reply never reflects
        // whether the broadcast was sent.
        callback.invoke(null)
    }

    companion object {
        const val KEY_DATA = "data"
        const val KEY_DURATION = "duration"
        const val KEY_CONNECTABLE = "connectable"
        const val KEY_TXPOWERLEVEL = "txPowerLevel"
        const val KEY_ADVERTISEMODE = "advertiseMode"
    }
}
