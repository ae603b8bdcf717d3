/*
 * Switches the voice agent to the skill scene number sent by the page. Success is reported to the
 * page as a flag and message pair.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.NLPIFlyAgentManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json
import org.json.JSONObject

/**
 * 语言处理模块，跳转到语音技能场景
 */
@JsBridgeApi
class NLPChangeSceneBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: ValueCallback) {
        val scene = Json.parseObject(data.toString()).getInteger("scene")
        val changeLanguageScene = NLPIFlyAgentManager.getInstance().changeLanguageScene(scene)
        // A false result maps to "unregister", giving {"flag":false,"msg":"unregister"}. Every NLP
        // bridge here uses this reply shape.
        val str = if (changeLanguageScene) "ok" else "unregister"
        callback.invoke(JSONObject().apply {
            put("flag", changeLanguageScene)
            put("msg", str)
        })
    }

    override fun getApiName() = "nlpChangeScene"
}
