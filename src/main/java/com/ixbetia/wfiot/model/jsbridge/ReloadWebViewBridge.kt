/*
 * Reloads the current WebView page, posting the call to the UI thread where WebView methods must
 * run.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class ReloadWebViewBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        mView.activity.runOnUiThread {
            mView.webView.reload()
        }
    }

    override fun getApiName() = "webViewReload"
}
