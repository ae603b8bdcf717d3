/*
 * Replies with a JSON object whose "register" key holds PushManager's isJPushRegistered result;
 * the request data is not read.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.PushManager
import com.ixbetia.wfiot.ui.IWebViewActivity

import org.json.JSONObject

@JsBridgeApi
// 判断是否已经注册JPUSH
class IsJPushRegisteredBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: JsCallback) {
        val map = HashMap<String, Any>()
        map["register"] = PushManager.getInstance().isJPushRegistered()
        callback(JSONObject(map))
    }

    override fun getApiName(): String {
        return "isJPushRegistered"
    }
}
