/*
 * Registers a web page for Bluetooth adapter state changes through the BLEManager singleton. The
 * registration reply is posted to the UI thread and handed to the bridge callback. Each state
 * change reported through stateDidChanged is posted the same way and forwarded to the JavaScript
 * function onBluetoothAdapterStateChange.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class LERegisterOnBluetoothAdapterStateChangeBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun getApiName(): String = "registerOnBluetoothAdapterStateChange"

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        BLEManager.getInstance().registerOnBluetoothAdapterStateChange(mView.applicationContext, object :
            BLEManager.BLEAdapterStateChangeCallback {
            override fun callResponse(obj: Any?) {
                mView.activity.runOnUiThread {
                    callback(obj)
                }
            }

            override fun stateDidChanged(obj: Any?) {
                mView.activity.runOnUiThread {
                    mView.callJavaScriptFunction("onBluetoothAdapterStateChange", obj)
                }
            }

        })
    }
}
