/*
 * Serves readBLECharacteristicValue by converting the request to a JSON object and passing it
 * unchanged to BLEManager's read call, whose reply reaches the JavaScript callback on the UI
 * thread.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

@JsBridgeApi
class LEReadBLECharacteristicValueBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        val jsonData = Json.parseObject(data.toString()).toJSONObject();
        BLEManager.getInstance().readBLECharacteristicValue(mView.applicationContext,jsonData,object:BLEManager.BLEReadBLECharacteristicValueCallback{
            override fun callResponse(obj: Any?) {
                // runOnUiThread keeps the JavaScript callback on the main thread, whichever thread
                // BLEManager answers from.
                mView.getActivity().runOnUiThread(Runnable { callback(obj) });
            }
        });
    }

    override fun getApiName(): String {
        return "readBLECharacteristicValue"
    }
}
