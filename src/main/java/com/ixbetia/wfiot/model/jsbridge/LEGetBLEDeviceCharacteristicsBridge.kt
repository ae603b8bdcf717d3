/*
 * Fetches a BLE device's characteristics for JS by parsing the request into a JSON object and
 * passing it with the application context to the BLEManager singleton, then returning the result
 * on the UI thread.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

@JsBridgeApi
class LEGetBLEDeviceCharacteristicsBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun getApiName(): String {
        return "getBLEDeviceCharacteristics"
    }

    override fun invoke(data: Any, callback: ((Any?) -> Unit)) {
        val json = Json.parseObject(data.toString()).toJSONObject()

        BLEManager.getInstance().getBLEDeviceCharacteristics(
            mView.getApplicationContext(),
            json,
            object : BLEManager.BLEGetBLEDeviceCharacteristicsCallback {
                // The response object reaches JS as it is, with no conversion in this class.
                override fun callResponse(obj: Any) {
                    mView.getActivity().runOnUiThread {
                        callback.invoke(obj)
                    }
                }
            })
    }
}
