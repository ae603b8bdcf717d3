/*
 * Starts playing the file named by the request's "url" field and passes the player's begin, end
 * and seek events back to the page as JavaScript calls. The request itself gets an empty callback
 * once playWithFile returns, separately from those events.
 */
package com.ixbetia.wfiot.model.jsbridge

import android.util.Log
import com.ixbetia.wfiot.persenter.WFAudioPlayer
import com.ixbetia.wfiot.ui.IWebViewActivity
import org.json.JSONObject

@JsBridgeApi
class WFAudioPlayFileAdapter(
    mView: IWebViewActivity
) : JsBridge(mView) {

    companion object {
        val KEY_URL = "url"
    }

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        try {
            // get throws when "url" is missing, so nothing plays and no callback is made. A value
            // that is not a string becomes null and is passed on as null.
            val url =
                JSONObject(data.toString()).get(WFAudioPlayFileAdapter.KEY_URL) as? String
            // Each event is logged, then forwarded on the UI thread to a JavaScript function of
            // the page with no arguments.
            val audioAdapter = object : WFAudioPlayer.WFAudioPlayerAdapter {
                override fun begin() {
                    Log.d("WFAudio", "begin")
                    try {
                        mView.activity.runOnUiThread {
                            mView.callJavaScriptFunction("audioPlayBegin", null)
                        }
                    } catch (e: Exception) {
                        Log.e("WFAudio", e.toString())
                    }
                }

                override fun end() {
                    Log.d("WFAudio", "end")
                    try {
                        mView.activity.runOnUiThread {
                            mView.callJavaScriptFunction("audioPlayEnd", null)
                        }
                    } catch (e: Exception) {
                        Log.e("WFAudio", e.toString())
                    }
                }

                override fun seek() {
                    Log.d("WFAudio", "seek")
                    try {
                        mView.activity.runOnUiThread {
                            mView.callJavaScriptFunction(
                                "audioSeekToTimeCallback",
                                null
                            )
                        }
                    } catch (e: Exception) {
                        Log.e("WFAudio", e.toString())
                    }
                }

            }
            // Unlike the other adapters, this call runs on the invoking thread, not through
            // runOnUiThread.
            WFAudioPlayer.getInstance()
                .playWithFile(mView.applicationContext, url, audioAdapter)
            callback(null)

        } catch (e: Exception) {
            Log.e("WFAudio", e.toString())
        }
    }

    override fun getApiName(): String {
        return "audioPlayWithUrl"
    }

}
