/*
 * Serves getBluetoothDevices by asking the BLEManager singleton for its device list and passing
 * the answer unchanged to the JavaScript callback.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class LEGetBluetoothDevicesBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        BLEManager.getInstance().getBluetoothDevices(mView.applicationContext, object : BLEManager.BLEGetBluetoothDevicesCallback {
            override fun callResponse(obj: Any?) {
                // runOnUiThread accepts the reply from whichever thread BLEManager answers on, and
                // runs it at once if that is already the main thread.
                mView.getActivity().runOnUiThread(Runnable { callback(obj) });
            }
        })
    }

    override fun getApiName(): String {
        return "getBluetoothDevices"
    }
}
