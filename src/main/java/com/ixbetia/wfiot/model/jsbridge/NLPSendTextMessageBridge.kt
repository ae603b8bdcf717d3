/*
 * Sends a free-text utterance plus parameters to the voice agent for processing. It tells the page
 * whether the manager accepted it.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.NLPIFlyAgentManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json
import org.json.JSONObject

/**
 * 语言处理模块，发送文本
 */
@JsBridgeApi
class NLPSendTextMessageBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: ValueCallback) {
        val json = Json.parseObject(data.toString())
        val message = json.getString("message")
        val params = json.getString("params")
        // Neither message nor params is checked here; the manager's boolean alone decides the
        // reply. For example, false gives {flag:false, msg:"unregister"}.
        val sendTextMessage = NLPIFlyAgentManager.getInstance().sendTextMessage(message, params)
        val str = if (sendTextMessage) "ok" else "unregister"
        callback.invoke(JSONObject().apply {
            put("flag", sendTextMessage)
            put("msg", str)
        })
    }

    override fun getApiName() = "nlpSendTextMessage"
}
