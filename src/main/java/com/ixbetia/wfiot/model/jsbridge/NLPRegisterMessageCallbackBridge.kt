/*
 * Subscribes the page to results pushed by the voice agent. Each result object the manager
 * delivers later is forwarded to the page's JavaScript function nlpMessageDidCallback, while the
 * request itself is answered at once.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.NLPIFlyAgentManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import org.json.JSONObject

/**
 * 语言处理模块，监听NLP SDK返回的数据
 */
@JsBridgeApi
class NLPRegisterMessageCallbackBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: ValueCallback) {
        NLPIFlyAgentManager.getInstance().registerCallback(object : NLPIFlyAgentManager.NlpResultEventCallback {
            override fun callResponse(obj: Any?) {
                mView.callJavaScriptFunction("nlpMessageDidCallback", obj)
            }
        })
        // The reply is always flag true and "ok", because nothing returned by registerCallback is
        // checked here.
        callback.invoke(JSONObject().apply {
            put("flag", true)
            put("msg", "ok")
        })
    }

    override fun getApiName() = "registerNlpMessageCallback"
}
