/*
 * Answers the "audioPlayAuthStatus" request with the player's permission check, which is run on
 * the UI thread against the application context and sent back as a JSON object with one "status"
 * field.
 */
package com.ixbetia.wfiot.model.jsbridge

import android.util.Log
import com.ixbetia.wfiot.persenter.WFAudioPlayer
import com.ixbetia.wfiot.ui.IWebViewActivity
import org.json.JSONObject

@JsBridgeApi
class WFAudioPlayAuthCheckAdapter(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        try {
            mView.activity.runOnUiThread {
                val status =
                    WFAudioPlayer.checkPlayAudioPermission(mView.applicationContext)

                JSONObject().apply {
                    put("status", status)
                    // The callback runs inside apply, so it gets the object after status has been
                    // put.
                    callback(this)
                }
            }
        } catch (e: Exception) {
            Log.e("WFAudio", e.toString())
        }
    }

    override fun getApiName(): String {
        return "audioPlayAuthStatus"
    }
}
