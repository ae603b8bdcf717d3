/*
 * Stops MapManager's location updates and replies null right away, ignoring the request data.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.libmap.MapManager
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class StopUpdateLocationBridge(mView: IWebViewActivity) : JsBridge(mView) {

    override fun invoke(data: Any, callback: (Any?) -> Unit) {

        MapManager.getInstance().stop()
        callback(null)
    }

    override fun getApiName(): String {
        return "stopUpdateLocation"
    }
}
