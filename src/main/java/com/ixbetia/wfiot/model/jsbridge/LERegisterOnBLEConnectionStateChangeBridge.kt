/*
 * Registers a web page for BLE connection state changes through the BLEManager singleton. The
 * registration reply and each later state change are both posted to the activity's UI thread. The
 * reply goes to the bridge callback, and each change goes to the JavaScript function
 * onBLEConnectionStateChange with the object BLEManager reports.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class LERegisterOnBLEConnectionStateChangeBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun getApiName(): String = "registerOnBLEConnectionStateChange"

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        BLEManager.getInstance().registerOnBLEConnectionStateChange(mView.applicationContext, object :
            BLEManager.BLEOnBLEConnectionStateChangeCallback {
            override fun callResponse(obj: Any?) {
                mView.activity.runOnUiThread {
                    callback(obj)
                }
            }

            override fun connectionStateChanged(obj: Any?) {
                mView.activity.runOnUiThread {
                    mView.callJavaScriptFunction("onBLEConnectionStateChange", obj)
                }
            }
        })
    }
}
