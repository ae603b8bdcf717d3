/*
 * Asks the BLEManager singleton to close the Bluetooth adapter when JS requests it, logging the
 * call and ignoring the request data. Open and close responses are both relayed to the JS callback
 * on the UI thread, and the availability response is dropped.
 */
package com.ixbetia.wfiot.model.jsbridge

import android.util.Log

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class LECloseBluetoothAdapterBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun getApiName(): String {
        return "closeBluetoothAdapter"
    }

    override fun invoke(data: Any, callback: ((Any?) -> Unit)) {
        Log.d("BLE","closeBluetoothAdapter")
        BLEManager.getInstance().closeBluetoothAdapter(
            mView.getApplicationContext(),
            object : BLEManager.BLEAdapterSwitchCallback {
                // An open response is forwarded as well, so the JS side can get either adapter
                // state back from this call.
                override fun openResponse(obj: Any) {
                    mView.getActivity().runOnUiThread {
                        callback.invoke(obj)
                    }
                }

                override fun availableResponse(obj: Any) {
                }

                override fun closeResponse(obj: Any) {
                    mView.getActivity().runOnUiThread {
                        callback.invoke(obj)
                    }
                }
            })
    }
}
