/*
 * Exposes a readMessageCount bridge entry whose invoke always throws NotImplementedError without
 * running the callback.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class ReadMessageCountBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        TODO("Android不支持")
    }

    override fun getApiName() = "readMessageCount"
}
