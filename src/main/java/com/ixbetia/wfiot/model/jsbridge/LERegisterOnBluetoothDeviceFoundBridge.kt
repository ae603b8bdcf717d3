/*
 * Registers a web page for device discovery results through the BLEManager singleton. The
 * registration reply is posted to the UI thread for the bridge callback. Each found-device report
 * is wrapped in a JSON object and passed to the JavaScript function onBluetoothDeviceFound.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import org.json.JSONObject

@JsBridgeApi
class LERegisterOnBluetoothDeviceFoundBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun getApiName(): String = "registerOnBluetoothDeviceFound"

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        BLEManager.getInstance().registerOnBluetoothDeviceFound(mView.applicationContext, object :
            BLEManager.BLEFoundDeviceCallback {
            override fun callResponse(obj: Any?) {
                mView.activity.runOnUiThread {
                    callback(obj)
                }
            }

            override fun foundDevice(obj: Any?) {
                // A null report produces no JavaScript call.
                if (obj == null) {
                    return
                }

                // The report becomes {"devices": obj}, so the script reads it from a devices
                // field.
                val devices = JSONObject()
                devices.put("devices", obj)
                mView.activity.runOnUiThread {
                    mView.callJavaScriptFunction("onBluetoothDeviceFound", devices)
                }
            }
        })
    }
}
