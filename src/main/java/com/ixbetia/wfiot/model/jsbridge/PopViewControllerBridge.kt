/*
 * Pops the page named by the request's "id" field through PageManager, then echoes the raw request
 * data in a success message.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.PageManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

@JsBridgeApi
open class PopViewControllerBridge(mView: IWebViewActivity) : JsBridge(mView) {
    private val KEY_ID = "id"
    override fun invoke(data: Any, callback: (Any?) -> Unit) {


        val json = Json.parseObject(data.toString())
        // The id goes to popPage as read, with no empty or null check here.
        val id = json.getString(KEY_ID)
        PageManager.getInstance().popPage(id)
        callback("popViewController 执行成功 $data")
    }

    override fun getApiName() = "popViewController"
}
