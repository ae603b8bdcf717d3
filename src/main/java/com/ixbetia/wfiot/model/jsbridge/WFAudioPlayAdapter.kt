/*
 * Handles the page's "audioPlay" request by resuming the shared player on the UI thread, then
 * answering with an empty callback.
 */
package com.ixbetia.wfiot.model.jsbridge

import android.util.Log
import com.ixbetia.wfiot.persenter.WFAudioPlayer
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class WFAudioPlayAdapter(mView: IWebViewActivity) :
    JsBridge(mView) {
    override fun getApiName(): String {
        return "audioPlay"
    }

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        try {
            // If play() throws, the callback below is never reached and the page gets no answer.
            mView.activity.runOnUiThread {
                WFAudioPlayer.getInstance()
                    .play()
                callback(null)
            }
        } catch (e: Exception) {
            Log.e("WFAudio", e.toString())
        }
    }

}
