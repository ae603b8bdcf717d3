/*
 * Handles the "audioPause" request by pausing the shared player on the UI thread, then answering
 * with an empty callback.
 */
package com.ixbetia.wfiot.model.jsbridge

import android.util.Log
import com.ixbetia.wfiot.persenter.WFAudioPlayer
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class WFAudioPuaseAdapter(mView: IWebViewActivity) :
    JsBridge(mView) {
    override fun getApiName(): String {
        return "audioPause"
    }

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        try {
            // runOnUiThread runs this block at once when already on the UI thread, and posts it
            // otherwise.
            mView.activity.runOnUiThread {
                WFAudioPlayer.getInstance()
                    .pause()
                callback(null)
            }
        } catch (e: Exception) {
            Log.e("WFAudio", e.toString())
        }
    }
}
