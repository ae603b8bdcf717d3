/*
 * Lets page script read the Wi-Fi access points that WIFIManager last scanned. It replies with a
 * JSON object whose "ap" array lists them, or with null when no scan results are available.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.model.WiFiInfo
import com.ixbetia.wfiot.persenter.WIFIManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json
import org.json.JSONObject

@JsBridgeApi
class DiscoveryWIFIApBridge(mView: IWebViewActivity) : JsBridge(mView) {

    companion object {
        /**
         * Wrapper so the serialised list sits under an "ap" key, not at the top level.
         */
        class WiFiList(var ap:List<WiFiInfo>) {}
    }

    override fun invoke(data: Any, callback: (Any?)->Unit) {
        val manager = WIFIManager.getInstance()
        val result = manager.getScanResults()
        if(result==null) {
            callback.invoke(null)
        } else {
            // The result is serialised to a string and parsed back into a JSONObject for the
            // callback.
            val json = Json.toJSONString(WiFiList(result))
            callback.invoke(JSONObject(json))
        }
    }

    override fun getApiName(): String {
        return "discoveryWIFIAp"
    }

}
