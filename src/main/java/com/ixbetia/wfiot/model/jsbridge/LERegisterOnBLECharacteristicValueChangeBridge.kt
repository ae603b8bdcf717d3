/*
 * Registers a web page for BLE characteristic value changes through the BLEManager singleton. The
 * registration reply goes to the bridge callback, and each change is forwarded to the JavaScript
 * function onBLECharacteristicValueChange on the activity's UI thread.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class LERegisterOnBLECharacteristicValueChangeBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun getApiName(): String = "registerOnBLECharacteristicValueChange"

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        BLEManager.getInstance().registerOnBLECharacteristicValueChange(mView.applicationContext, object :
            BLEManager.BLERegisterOnBLECharacteristicValueChangeCallback {
            override fun callResponse(obj: Any?) {
                // The reply is passed on whatever thread BLEManager calls from and is not posted
                // to the UI thread, unlike the change events below.
                callback(obj)
            }

            override fun characteristicValueChange(obj: Any?) {
                mView.activity.runOnUiThread {
                    mView.callJavaScriptFunction("onBLECharacteristicValueChange", obj)
                }
            }

        })
    }
}
