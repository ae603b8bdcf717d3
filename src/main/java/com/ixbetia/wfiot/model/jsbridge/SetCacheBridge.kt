/*
 * Writes every key of the page's JSON object through the inherited setObject on a background
 * thread. It then replies null on the UI thread once all keys are written.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.ui.IWebViewActivity
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

@JsBridgeApi
class SetCacheBridge(mView: IWebViewActivity) : CacheBridge(mView) {


    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        val params = data as JSONObject

        doAsync {
            params.keys().forEach {
                // Values are stored as their string form, so 5 becomes "5" and a nested object
                // becomes its JSON text.
                setObject(it, params.get(it).toString())
            }
            uiThread {
                callback(null)
            }
        }
    }

    override fun getApiName(): String {
        return "setCache"
    }
}
