package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.ScannerManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json
import org.json.JSONObject

@JsBridgeApi
class ScanQRCodeBridge(mView: IWebViewActivity) : JsBridge(mView) {
    companion object {
        private class QRCode(code: String?) {
            var qrcode: String? = code
                get() {
                    return field
                }
                set(value) {
                    field = value
                }
        }
    }

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        ScannerManager.getInstance().startScaner(mView.activity) { text: String? ->
            val data2 = JSONObject(Json.toJSONString(QRCode(text)))
            callback(data2)
        }
    }

    override fun getApiName() = "scanQRCode"
}
