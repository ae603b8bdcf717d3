/*
 * Calls PushManager's logout and, once it returns, answers with an empty JSON object; the data the
 * page sent is ignored.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.PushManager
import com.ixbetia.wfiot.ui.IWebViewActivity

import org.json.JSONObject

@JsBridgeApi
// JPush注册注销
class JPushLogoutBridge(mView: IWebViewActivity) : JsBridge(mView) {

    companion object {}

    override fun invoke(data: Any, callback: JsCallback) {
        PushManager.getInstance().logout()
        callback(JSONObject())
    }

    override fun getApiName(): String {
        return "JPushLogout"
    }
}
