/*
 * Forwards an RF24 payload string from the page to BluetoothManager as a BLE broadcast on Lollipop
 * or later, replying null in every case.
 */
package com.ixbetia.wfiot.model.jsbridge

import android.os.Build

import com.ixbetia.wfiot.persenter.BluetoothManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

@JsBridgeApi
class BleRf24AdvertisingBridge(mView: IWebViewActivity): JsBridge(mView) {
    override fun getApiName(): String {
        return "bleRf24Advertising"
    }

    override fun invoke(data: Any, callback: ((data: Any?) -> Unit)) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val json = Json.parseObject(data.toString())
            val content = json.getString(KEY_DATA)
            var duration = json.getInteger(KEY_DURATION)
            // A duration of 0 is replaced with 500; a missing duration stays null and is passed on
            // as such.
            if (duration != null && duration == 0) {
                duration = 500
            }
            if (content != null) {
                // Only content exactly twice DATA_SIZE long, that is 48 characters, is broadcast;
                // any other length is dropped without notice.
                if (content.length == DATA_SIZE * 2) {
                    BluetoothManager.getInstance().sendRf24Broadcast(content,duration)
                }
            }
        }
        callback.invoke(null)
    }

    companion object {
        const val DATA_SIZE  = 24
        const val KEY_DATA = "data"
        const val KEY_DURATION = "duration"
    }
}
