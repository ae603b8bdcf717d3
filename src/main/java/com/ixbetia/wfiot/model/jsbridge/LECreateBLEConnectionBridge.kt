/*
 * Opens a BLE connection for JS. The request payload is turned into a string and parsed into a
 * JSON object, which goes with the application context to the BLEManager singleton, and its
 * response is delivered to the JS callback on the UI thread.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

@JsBridgeApi
class LECreateBLEConnectionBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun getApiName(): String {
        return "createBLEConnection"
    }

    override fun invoke(data: Any, callback: ((Any?) -> Unit)) {
        val json = Json.parseObject(data.toString()).toJSONObject()

        BLEManager.getInstance().createBLEConnection(
            mView.getApplicationContext(),
            json,
            object : BLEManager.BLECreateBLEConnectionCallback {

                override fun callResponse(obj: Any) {
                    mView.getActivity().runOnUiThread {
                        callback.invoke(obj)
                    }
                }
            })
    }
}
