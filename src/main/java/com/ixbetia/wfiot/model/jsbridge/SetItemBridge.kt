/*
 * Writes each key of the page's JSON object through setObject synchronously on the calling thread,
 * then replies null.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.ui.IWebViewActivity
import org.json.JSONObject

@JsBridgeApi
class SetItemBridge(mView: IWebViewActivity) : ItemBridge(mView) {


    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        // The payload must be a JSONObject, or the cast throws.
        val params = data as JSONObject

        params.keys().forEach {
            setObject(it, params.get(it).toString())
        }
        callback(null)
    }

    override fun getApiName(): String {
        return "setItem"
    }
}
