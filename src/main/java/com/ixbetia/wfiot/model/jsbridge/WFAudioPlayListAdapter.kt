/*
 * Reads the play list off the main thread with Anko's doAsync, wraps it as the "list" field of a
 * JSON object and hands it to the callback on the UI thread.
 */
package com.ixbetia.wfiot.model.jsbridge

import android.util.Log
import com.ixbetia.wfiot.persenter.WFAudioPlayer
import com.ixbetia.wfiot.ui.IWebViewActivity
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

@JsBridgeApi
class WFAudioPlayListAdapter(mView: IWebViewActivity) :
    JsBridge(mView) {
    override fun getApiName(): String {
        //获取播放列表
        return "audioPlayList"
    }

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        try {
            //开起一个线程

            doAsync {
                val list = WFAudioPlayer.getPlayList(mView.applicationContext)
                JSONObject().apply {
                    put("list", list)
                }.let {
                    //回到主线程
                    uiThread {
                        callback(it)
                    }
                }
            }
        } catch (e: Exception) {
            // This catch covers only starting the background task, and it logs a fixed message
            // instead of the exception.
            Log.e("WFVolume", "audioPlayList")
        }

    }
}
