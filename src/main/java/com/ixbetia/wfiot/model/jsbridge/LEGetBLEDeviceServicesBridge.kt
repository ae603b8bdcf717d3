/*
 * Lists a BLE device's services for JS: the request is parsed to a JSON object and given with the
 * application context to the BLEManager singleton, whose response is passed back on the UI thread.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

@JsBridgeApi
class LEGetBLEDeviceServicesBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun getApiName(): String {
        return "getBLEDeviceServices"
    }

    override fun invoke(data: Any, callback: ((Any?) -> Unit)) {
        // Parsing goes through the payload's string form, not the object itself.
        val json = Json.parseObject(data.toString()).toJSONObject()

        BLEManager.getInstance().getBLEDeviceServices(
            mView.getApplicationContext(),
            json,
            object : BLEManager.BLEGetBLEDeviceServicesCallback {
                override fun callResponse(obj: Any) {
                    mView.getActivity().runOnUiThread {
                        callback.invoke(obj)
                    }
                }
            })
    }
}
