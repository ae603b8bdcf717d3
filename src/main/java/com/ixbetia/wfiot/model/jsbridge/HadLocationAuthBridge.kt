/*
 * Answers the page's "hadLocationAuth" call with a JSON object whose auth field carries the
 * Boolean from MapManager's checkPermission, built by serializing an AuthBean and reparsing the
 * result as a JSONObject.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.libmap.MapManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

import org.json.JSONObject

@JsBridgeApi
// 获取当前手机定位权限
class HadLocationAuthBridge(mView: IWebViewActivity) : JsBridge(mView) {

    companion object {
        class AuthBean(
                var auth: Boolean
        )
    }

    override fun invoke(data: Any, callback: JsCallback) {
        val hadAuth = MapManager.getInstance().checkPermission()
        val json = JSONObject(Json.toJSONString(AuthBean(hadAuth)))
        callback(json)
    }

    override fun getApiName(): String {
        return "hadLocationAuth"
    }
}
