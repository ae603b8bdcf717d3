package com.ixbetia.wfiot.model.jsbridge

import android.util.Log
import com.ixbetia.wfiot.persenter.WFAudioPlayer
import com.ixbetia.wfiot.ui.IWebViewActivity
import org.json.JSONObject

@JsBridgeApi
class WFAudioSeekToTime(mView: IWebViewActivity) :
    JsBridge(mView) {
    companion object {
        val KEY_SECONDS = "seconds"
    }

    override fun getApiName(): String {
        return "audioSeekToTime"
    }

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        try {
            // A fractional value is cut to whole seconds. A missing or non-numeric value throws, so
            // the error is only logged and no callback is made.
            val seconds = JSONObject(data.toString()).getInt(WFAudioSeekToTime.KEY_SECONDS)
            // Unlike the other adapters, this seeks on the calling thread rather than posting to
            // the UI thread.
            WFAudioPlayer.getInstance()
                .seekToTime(seconds)
            callback(null)
        } catch (e: Exception) {
            Log.e("WFAudio", e.toString())
        }
    }
}
