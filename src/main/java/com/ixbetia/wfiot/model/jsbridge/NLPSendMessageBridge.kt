/*
 * Sends a custom-typed command to the voice agent using the msgType, params and data fields from
 * the page's JSON. It then reports the boolean outcome as {flag, msg}.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.NLPIFlyAgentManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json
import org.json.JSONObject

/**
 * 语言处理模块，自主定义指令发送数据。
 */
@JsBridgeApi
class NLPSendMessageBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: ValueCallback) {
        val json = Json.parseObject(data.toString())
        val msgType = json.getInteger("msgType")
        // The params and data values are typed nullable, so they are passed on as they are read,
        // with no defaults applied.
        val params: String? = json.getString("params")
        val taskData: String? = json.getString("data")
        val sendMessage = NLPIFlyAgentManager.getInstance().sendMessage(msgType, params, taskData)
        val str = if (sendMessage) "ok" else "unregister"
        callback.invoke(JSONObject().apply {
            put("flag", sendMessage)
            put("msg", str)
        })
    }

    override fun getApiName() = "nlpSendMessage"
}
