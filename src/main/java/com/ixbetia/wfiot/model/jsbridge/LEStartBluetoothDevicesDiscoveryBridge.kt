/*
 * Starts a Bluetooth device scan from the page. The bridge payload is stringified, parsed into a
 * JSONObject and handed to the BLEManager singleton. The manager's reply is posted to the UI
 * thread and returned through the bridge callback.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

@JsBridgeApi
class LEStartBluetoothDevicesDiscoveryBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun getApiName(): String = "startBluetoothDevicesDiscovery"

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        val json = Json.parseObject(data.toString()).toJSONObject()
        BLEManager.getInstance().startBluetoothDevicesDiscovery(mView.applicationContext, json, object : BLEManager.BLEStartDevicesDiscoveryCallback {
            override fun callResponse(obj: Any?) {
                mView.activity.runOnUiThread {
                    callback(obj)
                }
            }
        })
    }
}
