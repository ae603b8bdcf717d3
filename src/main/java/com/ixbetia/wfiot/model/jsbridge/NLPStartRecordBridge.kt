/*
 * Starts voice recording in the agent using a params string from the page, and reports whether
 * recording began.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.NLPIFlyAgentManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json
import org.json.JSONObject

/**
 * 语言处理模块，sdk开始录音入口
 */
@JsBridgeApi
class NLPStartRecordBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: ValueCallback) {
        val params = Json.parseObject(data.toString()).getString("params")
        // A null params value skips the manager entirely and reports false. The page then sees
        // "unregister" even when the agent is set up.
        val startRecord = if(params != null) NLPIFlyAgentManager.getInstance().startRecord(params) else false
        val str = if (startRecord) "ok" else "unregister"
        callback.invoke(JSONObject().apply {
            put("flag", startRecord)
            put("msg", str)
        })
    }

    override fun getApiName() = "nlpStartRecord"
}
