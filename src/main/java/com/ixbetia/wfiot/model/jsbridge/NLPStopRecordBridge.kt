/*
 * Stops the agent's recording on page request and returns {flag, msg} built from the manager's
 * boolean result.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.NLPIFlyAgentManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import org.json.JSONObject

/**
 * 语言处理模块，sdk结束录音入口
 */
@JsBridgeApi
class NLPStopRecordBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: ValueCallback) {
        // Takes no input; the request data is ignored, and nothing here checks that recording had
        // started.
        val stopRecord = NLPIFlyAgentManager.getInstance().stopRecord()
        val str = if (stopRecord) "ok" else "unregister"
        callback.invoke(JSONObject().apply {
            put("flag", stopRecord)
            put("msg", str)
        })
    }

    override fun getApiName() = "nlpStopRecord"
}
