/*
 * Opens a new page by passing the raw request data to PageManager.newPage, then echoes that data.
 * It is open so PresentViewControllerBridge can inherit it.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.PageManager
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
open class PushViewControllerBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        PageManager.getInstance().newPage(data)
        callback("pushViewController 执行成功 $data")
    }

    override fun getApiName() = "pushViewController"
}
