/*
 * Applies the status bar style chosen by the page, then replies null. The style values 0 and 1 are
 * named WHITE and BLACK.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.UIStyleUtil
import com.ixbetia.wfiot.utils.json.Json

@JsBridgeApi
class StatusBarStyleBridge(mView: IWebViewActivity) : JsBridge(mView) {

    companion object {
        const val KEY_STYLE = "style"
        const val WHITE = 0
        const val BLACK = 1
    }

    override fun getApiName(): String {
        return "statusBarStyle"
    }

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        val params = Json.parseObject(data.toString())
        val style = params.getInteger(KEY_STYLE)

        // style is null when the key is absent and is passed on as is. refleshStyle then reapplies
        // the style to the activity.
        UIStyleUtil.setStatusBarColor(style)
        val activity = mView.activity
        UIStyleUtil.refleshStyle(activity)

        callback(null)
    }
}
