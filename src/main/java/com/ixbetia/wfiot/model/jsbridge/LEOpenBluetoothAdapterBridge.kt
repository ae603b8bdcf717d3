/*
 * Serves openBluetoothAdapter by asking the BLEManager singleton to open the adapter and relaying
 * the open result to the JavaScript callback on the UI thread.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class LEOpenBluetoothAdapterBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        BLEManager.getInstance().openBluetoothAdapter(mView.applicationContext,object : BLEManager.BLEAdapterSwitchCallback{
            override fun openResponse(obj: Any?) {
                mView.getActivity().runOnUiThread(Runnable { callback(obj) });
            }

            // Close and availability notifications are dropped, so the JavaScript callback fires
            // only for the open result.
            override fun closeResponse(obj: Any?) {

            }

            override fun availableResponse(obj: Any?) {

            }
        })
    }

    override fun getApiName(): String {
        return "openBluetoothAdapter"
    }
}
