/*
 * Keeps the push bridge's newPage behavior unchanged, exposed under the API name
 * presentViewController.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class PresentViewControllerBridge(mView: IWebViewActivity) : PushViewControllerBridge(mView) {
    override fun getApiName() = "presentViewController"
}
