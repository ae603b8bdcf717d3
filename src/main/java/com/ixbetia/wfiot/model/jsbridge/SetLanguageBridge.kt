/*
 * Saves a language code sent by the page and, when asked, restarts the app from SplashActivity in
 * a fresh task.
 */
package com.ixbetia.wfiot.model.jsbridge

import android.content.Intent
import android.os.Build
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.ui.SplashActivity
import com.ixbetia.wfiot.utils.LocaleUtils
import com.ixbetia.wfiot.utils.json.Json

@JsBridgeApi
class SetLanguageBridge(mView: IWebViewActivity) : JsBridge(mView) {

    companion object {
        const val KEY_LANGUAGE = "lan"
        const val KEY_RELOAD = "reload"
    }

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        val params = Json.parseObject(data.toString())
        val lan = params.getString(KEY_LANGUAGE)
        val reload = params.getInteger(KEY_RELOAD)

        lan?.let {
            LocaleUtils.saveLocale(mView.applicationContext, it)
        }
        // The reply goes out before any restart is started, while the current activity still
        // exists.
        callback(null)

        // The restart happens only on Android N or later and only when reload is a positive
        // number. A missing reload or 0 just saves the language.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (reload != null && reload > 0) {
                val intent = Intent(mView.applicationContext, SplashActivity::class.java)
                // NEW_TASK with CLEAR_TASK clears the current task, so SplashActivity starts on
                // its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                mView.webView.context.startActivity(intent)
            }
        }
    }

    override fun getApiName(): String {
        return "setLanguage"
    }
}
