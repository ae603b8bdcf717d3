/*
 * Reads the Boolean "active" field from the request, passes it to the activity's keepScreenOn, and
 * calls back with null as a bare acknowledgement afterwards.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

@JsBridgeApi
class KeepScreenOnBridge(mView: IWebViewActivity) : JsBridge(mView) {

    companion object {
        val KEY_ACTIVE = "active"
    }

    override fun invoke(data: Any, callback: JsCallback) {
        val active = Json.parseObject(data.toString()).getBoolean(KEY_ACTIVE)
        mView.keepScreenOn(active)
        callback(null)
    }

    override fun getApiName(): String {
        return "keepScreenOn"
    }
}
