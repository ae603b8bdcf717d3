/*
 * Exposes a resetMessageCount bridge entry; invoke throws NotImplementedError, so the callback
 * never answers the page.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class ResetMessageCountBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        TODO("Android不支持")
    }

    override fun getApiName() = "resetMessageCount"
}
