/*
 * Reuses the invoke inherited from PopViewControllerBridge under the script name
 * dismissViewController.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class DismissViewControllerBridge(mView: IWebViewActivity) : PopViewControllerBridge(mView) {
    override fun getApiName(): String {
        return "dismissViewController"
    }

}
