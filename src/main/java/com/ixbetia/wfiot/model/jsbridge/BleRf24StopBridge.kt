/*
 * Lets page script stop the RF24 broadcast sent by the Bluetooth manager; the stop call runs only
 * on Lollipop or later, but the reply is null either way.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BluetoothManager
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class BleRf24StopBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: (Any?)->Unit) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            BluetoothManager.getInstance().stopSendRf24Broadcast()
        }
        callback.invoke(null)
    }

    override fun getApiName(): String {
        return "bleRf24Stop"
    }
}
