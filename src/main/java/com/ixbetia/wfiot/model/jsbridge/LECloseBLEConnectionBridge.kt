/*
 * Closes a BLE connection when JS asks by handing the parsed request and the application context
 * to the BLEManager singleton, then passing its one response to the JS callback on the UI thread.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

@JsBridgeApi
class LECloseBLEConnectionBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun getApiName(): String {
        return "closeBLEConnection"
    }

    override fun invoke(data: Any, callback: ((Any?) -> Unit)) {
        // The payload goes through toString before parsing, so its printed form is what gets
        // parsed.
        val json = Json.parseObject(data.toString()).toJSONObject()

        BLEManager.getInstance().closeBLEConnection(
            mView.getApplicationContext(),
            json,
            object : BLEManager.BLECloseBLEConnectionCallback {
                override fun callResponse(obj: Any) {
                    mView.getActivity().runOnUiThread {
                        callback.invoke(obj)
                    }
                }
            })
    }
}
