/*
 * Adds push tags. The "tags" field is read as a JSON string and parsed into a set of strings for
 * PushManager.addTags. An empty JSONObject is then returned.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.PushManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json
import org.json.JSONObject

@JsBridgeApi
class PushAddTagsBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        val json = Json.parseObject(data.toString())
        val tagJson = json.getString("tags")
        // The cast to Set<String> is unchecked, so element types are not verified here.
        val tags = Json.parseObject(tagJson, Set::class.java) as Set<String>
        PushManager.getInstance().addTags(tags)
        callback(JSONObject())
    }

    override fun getApiName() = "addTags"
}
