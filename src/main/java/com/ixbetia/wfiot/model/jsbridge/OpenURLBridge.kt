/*
 * Handles openURL in two modes. A "url" field opens that URI with an ACTION_VIEW intent; otherwise
 * a numeric "type" picks a system settings page. Exceptions in either mode are printed and
 * swallowed.
 */
package com.ixbetia.wfiot.model.jsbridge

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json
import com.ixbetia.wfiot.utils.log.Logger

@JsBridgeApi
class OpenURLBridge(mView: IWebViewActivity) : JsBridge(mView) {
    companion object {
        val KEY_URL = "url"
        val KEY_TYPE = "type"
    }

    override fun getApiName() = "openURL"

    override fun invoke(data: Any, callback: ((Any?) -> Unit)) {
        val json = Json.parseObject(data.toString())
        Logger.e("OpenURL", json.toString())
        // A present url wins, so the type field is then ignored and the method returns after the
        // attempt.
        if (json.getString(KEY_URL) != null) {
            try {
                val uri = Uri.parse(json.getString(KEY_URL))
                openWebView(uri)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return
        }
        try {
            val type = json.getInteger(KEY_TYPE)
            openSystemPage(type
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun openWebView(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        mView.activity.startActivity(intent)
    }

    private fun openSystemPage(type: Int) {
        var intent = Intent()
        // Only 16 and 36 are mapped, both to location source settings; any other value returns
        // without launching.
        when (type) {
            16 -> intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            36 -> intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            else -> return
        }
        // Posted to the UI thread, while openWebView starts its activity on the calling thread.
        mView.activity.runOnUiThread { mView.activity.startActivity(intent) }
    }
}
