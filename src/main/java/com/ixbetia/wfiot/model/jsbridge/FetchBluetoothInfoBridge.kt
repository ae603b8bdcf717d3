/*
 * Answers the page's "fetchBluetoothInfo" call at once with a snapshot of the device's Bluetooth
 * capabilities. The snapshot is read from BluetoothManager and serialized to JSON.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BluetoothManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json
import org.json.JSONObject

@JsBridgeApi
class FetchBluetoothInfoBridge(mView: IWebViewActivity) : JsBridge(mView) {
    companion object {
        /**
         * Each flag is 1 for yes and 0 for no, except powerStatus, which is 5 when Bluetooth is
         * enabled and 4 otherwise, as in the format comment below.
         */
        class BlueToothDetail(
            var btSupport: Int,
            var bleSupport: Int,
            var peripheralSupport: Int,
            var powerStatus: Int,
            var authStatus: Int,
            var name: String?,
            var mac: String?
        )

        // {"btSupport":N("1"|"0"),"bleSupport":N("1"|"0"),"peripheralSupport":N("1"|"0"),"powerStatus":N("5"|"4"),"authStatus":N("1"|"0"),"name":S,"mac":S}
//        bleSupport 表示手机是否支持蓝牙4.0 :1 支持,0 表示不支持
//        peripheralSupport 表示手机是否支持向外广播:1 支持,0 不支持
//        name String
//        mac String
    }

    override fun getApiName(): String {
        return "fetchBluetoothInfo"
    }

    override fun invoke(data: Any, callback: (dest: Any?) -> Unit) {
        // authStatus follows checkPermission. name and mac are always passed as null.
        BlueToothDetail(
            if (BluetoothManager.getInstance().isSupportBluetooth) 1 else 0,
            if (BluetoothManager.getInstance().isSupportBluetoothLE) 1 else 0,
            if (BluetoothManager.getInstance().isSupportMultipleAdvertisement) 1 else 0,
            if (BluetoothManager.getInstance().isEnable()) 5 else 4,
            if (BluetoothManager.getInstance().checkPermission()) 1 else 0,
            null,
            null
        ).also {
            callback(JSONObject(Json.toJSONString(it)))
        }
    }
}
