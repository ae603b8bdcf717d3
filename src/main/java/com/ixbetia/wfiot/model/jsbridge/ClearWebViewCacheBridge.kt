/*
 * Lets page script clear the app's WebView databases, history and form data, then replies null
 * without reporting whether any step worked.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class ClearWebViewCacheBridge(mView: IWebViewActivity) : CacheBridge(mView) {
    override fun invoke(data: Any, callback: (Any?)->Unit) {
        mView.applicationContext.deleteDatabase("webview.db");
        mView.applicationContext.deleteDatabase("webviewCache.db");
        mView.webView.clearHistory();
        mView.webView.clearFormData()
        callback.invoke(null)
    }

    override fun getApiName(): String {
        return "clearWebViewCache"
    }

}
