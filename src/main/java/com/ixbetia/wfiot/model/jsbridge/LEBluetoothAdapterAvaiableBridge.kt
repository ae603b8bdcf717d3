/*
 * Reports to JS whether the Bluetooth adapter is available by asking the BLEManager singleton with
 * the application context; the request data is not read.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class LEBluetoothAdapterAvaiableBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun getApiName(): String {
        // The returned name keeps the spelling of the BLEManager method it calls.
        return "isBluetoothAdapterAvaiable"
    }

    override fun invoke(data: Any, callback: ((Any?) -> Unit)) {
        BLEManager.getInstance().isBluetoothAdapterAvaiable(
            mView.getApplicationContext(),
            object : BLEManager.BLEAdapterSwitchCallback {
                // The open and close responses are left empty, so anything BLEManager reports
                // through them gets no reply to JS.
                override fun openResponse(obj: Any) {
                }

                // Only this response reaches JS, on the UI thread.
                override fun availableResponse(obj: Any) {
                    mView.getActivity().runOnUiThread { callback.invoke(obj) }
                }

                override fun closeResponse(obj: Any) {
                }
            })
    }
}
