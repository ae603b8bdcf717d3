/*
 * Lets page script open the system Bluetooth settings through PageManager, then answers the
 * callback with null.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.PageManager
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class OpenBluetoothSettings(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        PageManager.getInstance().gotoBluetoothSetting()
        callback(null)
    }

    override fun getApiName() = "openBluetoothSettings"
}
