/*
 * Starts the scanner on the current activity through ScannerManager. When it delivers text, the
 * text is wrapped in a QRCode holder, turned into a JSON string and sent back as a JSONObject.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.ScannerManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json
import org.json.JSONObject

@JsBridgeApi
class ScanQRCodeBridge(mView: IWebViewActivity) : JsBridge(mView) {
    companion object {
        /**
         * The holder exists only to give the serialized reply its qrcode field.
         */
        private class QRCode(code: String?) {
            var qrcode: String? = code
        }
    }

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        ScannerManager.getInstance().startScaner(mView.activity) { text: String? ->
            callback(JSONObject(Json.toJSONString(QRCode(text))))
        }
    }

    override fun getApiName() = "scanQRCode"
}
