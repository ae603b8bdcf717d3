/*
 * Sets up the voice agent with the application context and returns the boolean outcome to the page
 * as {flag, msg}.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.NLPIFlyAgentManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import org.json.JSONObject

/**
 * 语言处理模块，注册模块监听
 */
@JsBridgeApi
class NLPRegisterBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: ValueCallback) {
        // The request data is ignored; setup needs only the application context.
        val setup = NLPIFlyAgentManager.getInstance().setup(mView!!.applicationContext)
        val str = if (setup) "ok" else "unregister"
        callback.invoke(JSONObject().apply {
            put("flag", setup)
            put("msg", str)
        })
    }

    override fun getApiName() = "nlpRegister"
}
