/*
 * Serves notifyBLECharacteristicValueChange by converting the request into a JSON object and
 * handing it to BLEManager with the application context, then returning BLEManager's answer to the
 * JavaScript callback on the UI thread.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

@JsBridgeApi
class LENotifyBLECharacteristicValueChangeBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        // No fields are checked here, and the whole object is passed on.
        val jsonData = Json.parseObject(data.toString()).toJSONObject();
        BLEManager.getInstance().notifyBLECharacteristicValueChange(mView.applicationContext,jsonData,object : BLEManager.BLENotifyBLECharacteristicValueChangeCallback{
            override fun callResponse(obj: Any?) {
                mView.getActivity().runOnUiThread(Runnable { callback(obj) });
            }
        });
    }

    override fun getApiName(): String {
        return "notifyBLECharacteristicValueChange"
    }
}
