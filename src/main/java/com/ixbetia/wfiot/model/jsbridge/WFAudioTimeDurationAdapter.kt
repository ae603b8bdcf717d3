/*
 * Answers the "audioTimeDuration" request with the shared player's duration, which is read on the
 * UI thread.
 */
package com.ixbetia.wfiot.model.jsbridge

import android.util.Log
import com.ixbetia.wfiot.persenter.WFAudioPlayer
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class WFAudioTimeDurationAdapter(mView: IWebViewActivity) :
    JsBridge(mView) {
    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        try {
            mView.activity.runOnUiThread {
                val duration = WFAudioPlayer.getInstance()
                    .getDuration()
                // The duration is passed as it is, not wrapped in a JSON object the way the
                // permission status is.
                callback(duration)
            }
        } catch (e: Exception) {
            Log.e("WFAudio", e.toString())
        }
    }

    override fun getApiName(): String {
        return "audioTimeDuration"
    }
}
