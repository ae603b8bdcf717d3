/*
 * Answers "JPushRegister" with a JSON object that holds the result of PushManager's
 * getJPushRegisterId under "registerId"; the request data is not read.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.PushManager
import com.ixbetia.wfiot.ui.IWebViewActivity

import org.json.JSONObject

@JsBridgeApi
// 获取JPush注册ID
class JPushRegisterBridge(mView: IWebViewActivity) : JsBridge(mView) {

    companion object {
        const val KEY_REGISTER_ID = "registerId"
    }

    override fun invoke(data: Any, callback: JsCallback) {
        val map = HashMap<String, Any>()
        map[KEY_REGISTER_ID] = PushManager.getInstance().getJPushRegisterId()
        callback(JSONObject(map))
    }

    override fun getApiName(): String {
        return "JPushRegister"
    }

}
