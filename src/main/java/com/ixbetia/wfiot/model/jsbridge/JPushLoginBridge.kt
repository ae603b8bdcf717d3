/*
 * Logs the given userId into PushManager and echoes it back under "jpush_userId"; a missing or
 * empty userId skips the login and answers with an empty JSON object.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.PushManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

import org.json.JSONObject

@JsBridgeApi
// JPush注册登录
class JPushLoginBridge(mView: IWebViewActivity) : JsBridge(mView) {

    companion object {
        val KEY_USERID = "userId"
        val KEY_JPUSH_USERID = "jpush_userId"
    }

    override fun invoke(data: Any, callback: JsCallback) {
        val userId = Json.parseObject(data.toString()).getString(KEY_USERID)
        // Both an absent key (null) and "" take the else branch, so the page detects failure by
        // the missing key.
        if (userId != null && userId.isNotEmpty()) {
            PushManager.getInstance().login(userId)
            val map = HashMap<String, Any>()
            map[KEY_JPUSH_USERID] = userId
            callback(JSONObject(map))
        } else {
            callback(JSONObject())
        }
    }

    override fun getApiName(): String {
        return "JPushLogin"
    }
}
