/*
 * Serves getBluetoothAdapterState by querying the BLEManager singleton with the application
 * context and relaying its asynchronous answer to the JavaScript callback on the UI thread.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class LEGetBluetoothAdapterStateBridge(mView: IWebViewActivity) : JsBridge(mView) {
    /**
     * The data argument is ignored, because this query takes no parameters.
     */
    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        BLEManager.getInstance().getBluetoothAdapterState(mView.applicationContext,object : BLEManager.BLEAdapterStateCallback{
            override fun callResponse(obj: Any?) {
                mView.getActivity().runOnUiThread(Runnable { callback(obj) });
            }
        })
    }

    override fun getApiName(): String {
        return "getBluetoothAdapterState"
    }
}
