/*
 * Asks MapManager for the location and passes each result to the page as a JSONObject built from
 * its Json serialization. The request data is ignored.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.libmap.MapManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json
import org.json.JSONObject

@JsBridgeApi
class StartUpdateLocationBridge(mView: IWebViewActivity) : JsBridge(mView) {

    override fun invoke(data: Any, callback: (Any?) -> Unit) {

        MapManager.getInstance().getLocation {
            callback(JSONObject(Json.toJSONString(it)))
        }
    }

    override fun getApiName(): String {
        return "startUpdateLocation"
    }
}
