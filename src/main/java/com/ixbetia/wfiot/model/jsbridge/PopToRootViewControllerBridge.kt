/*
 * Pops the page stack back to the page whose id is Config.ROOT_PAGE_ID, ignoring the request data,
 * then replies with a fixed text message.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.model.Config
import com.ixbetia.wfiot.persenter.PageManager
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class PopToRootViewControllerBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        PageManager.getInstance().popPage(Config.ROOT_PAGE_ID)
        callback("已经跳转到根页面")
    }

    override fun getApiName() = "popToRootViewController"
}
