/*
 * Restarts the app at SplashActivity in a fresh task that clears the current one, without touching
 * stored files.
 */
package com.ixbetia.wfiot.model.jsbridge

import android.content.Intent
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.ui.SplashActivity

@JsBridgeApi
class ReloadAPPBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        // The launch is only posted, so the callback below may run before SplashActivity starts.
        mView.activity.runOnUiThread {
            val intent = Intent(mView.applicationContext, SplashActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            mView.webView.context.startActivity(intent)
        }
        callback(null)
    }

    override fun getApiName() = "appReload"
}
