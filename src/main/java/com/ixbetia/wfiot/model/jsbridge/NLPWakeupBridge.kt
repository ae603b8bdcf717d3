/*
 * Wakes the voice agent on page request. The manager's boolean becomes flag, with msg "ok" on true
 * and "unregister" on false.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.NLPIFlyAgentManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import org.json.JSONObject

/**
 * 语言处理模块，唤醒
 */
@JsBridgeApi
class NLPWakeupBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: ValueCallback) {
        // The request data is ignored. The reply is sent on the calling thread, unlike the BLE
        // bridges, which post their results to the UI thread.
        val wakeupAgent = NLPIFlyAgentManager.getInstance().wakeupAgent()
        val str = if (wakeupAgent) "ok" else "unregister"
        callback.invoke(JSONObject().apply {
            put("flag", wakeupAgent)
            put("msg", str)
        })
    }

    override fun getApiName() = "nlpWakeup"
}
