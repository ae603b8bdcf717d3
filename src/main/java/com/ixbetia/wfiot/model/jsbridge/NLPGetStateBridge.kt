/*
 * Reads the voice agent's current numeric state and reports it to the page along with a flag
 * derived from it.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.NLPIFlyAgentManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import org.json.JSONObject

/**
 * 语言处理模块，获取状态接口
 */
@JsBridgeApi
class NLPGetStateBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: ValueCallback) {
        val state = NLPIFlyAgentManager.getInstance().state
        // Only state 0 counts as not ready. For example, state 2 gives {flag:true, msg:"ok",
        // state:2}, while 0 gives flag false and "unregister".
        val flag = state != 0
        val str = if (flag) "ok" else "unregister"
        callback.invoke(JSONObject().apply {
            put("flag", flag)
            put("msg", str)
            put("state", state)
        })
    }

    override fun getApiName() = "nlpGetState"
}
