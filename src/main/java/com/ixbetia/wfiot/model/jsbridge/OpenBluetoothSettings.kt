package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.PageManager
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class OpenBluetoothSettings(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        PageManager.instance.gotoBluetoothSetting()
        callback(null)
    }

    override val apiName: String
        get() = "openBluetoothSettings"
}
