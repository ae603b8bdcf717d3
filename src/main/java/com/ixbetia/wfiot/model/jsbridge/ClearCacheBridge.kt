/*
 * Lets page script delete one cached entry named by the "key" field of its JSON argument, and
 * replies with what was removed or null.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

@JsBridgeApi
class ClearCacheBridge(mView: IWebViewActivity) : CacheBridge(mView) {

    companion object {
        var KEY = "key"
            private set
    }

    override fun invoke(data: Any, callback: (Any?)->Unit) {
        val json = Json.parseObject(data.toString())
        val key = json.getString(KEY)
        // The cache lookup runs on a background thread; the callback always runs on the UI thread.
        doAsync {
            val obj = getObject(key)
            uiThread {
                // Only remove when something is cached under the key
                if(obj!=null) {
                    // The value returned by removeObject is wrapped in a JSONObject for the
                    // script; a key with nothing cached gets null and no removal is attempted.
                    callback.invoke(JSONObject(removeObject(key)))
                } else {
                    callback.invoke(null)
                }
            }
        }
    }

    override fun getApiName(): String {
        return "clearCache"
    }

}
