/*
 * Removes the voice agent's module listener on page request. It replies with {flag, msg}, where
 * msg is "ok" when destory() returns true and "unregister" otherwise.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.NLPIFlyAgentManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import org.json.JSONObject

/**
 * 语言处理模块，注销模块监听
 */
@JsBridgeApi
class NLPDestoryBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: ValueCallback) {
        // Takes no input; the request data is ignored.
        val destory = NLPIFlyAgentManager.getInstance().destory()
        val str = if (destory) "ok" else "unregister"
        callback.invoke(JSONObject().apply {
            put("flag", destory)
            put("msg", str)
        })
    }

    override fun getApiName() = "nlpUnregister"
}
