/*
 * Sets full-screen mode from the page's appear flag, reapplies the style to the activity and
 * replies with the status bar height.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.UIStyleUtil
import com.ixbetia.wfiot.utils.json.Json

@JsBridgeApi
class StatusBarAppearBridge(mView: IWebViewActivity) : JsBridge(mView) {

    companion object {
        const val KEY_ENABLE = "appear"
        const val KEY_HEIGHT = "height"
    }

    override fun getApiName(): String {
        return "statusBarAppear"
    }

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        val params = Json.parseObject(data.toString())
        val enable = params.getBoolean(KEY_ENABLE)

        // appear must be present, or the !! throws. The height is measured only after refleshStyle
        // has run.
        UIStyleUtil.setFullScreen(enable!!)
        val activity = mView.activity
        UIStyleUtil.refleshStyle(activity)
        val map = HashMap<String, Any>()
        map[KEY_HEIGHT] = UIStyleUtil.getStatusBarHeight(activity)
        callback(map)
    }
}
