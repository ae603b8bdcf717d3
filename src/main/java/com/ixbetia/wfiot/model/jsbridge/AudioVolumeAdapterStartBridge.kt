/*
 * Starts microphone volume measurement for the page: WFVolumeManager is given the application
 * context, an optional interval and an adapter, and each db value it reports is sent to the page's
 * microphoneVolume function on the UI thread. No reply goes through callback, and a parse or start
 * error is only logged.
 */
package com.ixbetia.wfiot.model.jsbridge

import android.util.Log

import com.ixbetia.wfiot.persenter.WFVolumeManager
import com.ixbetia.wfiot.ui.IWebViewActivity

import org.json.JSONObject

@JsBridgeApi
class AudioVolumeAdapterStartBridge(mView: IWebViewActivity): JsBridge(mView) {

    companion object {
        val KEY_INTERVAL = "interval"
    }
    override fun getApiName(): String {
        return "startMicrophone"
    }

    override fun invoke(data: Any, callback: ((data: Any?) -> Unit)) {
        try {
            val j = JSONObject(data.toString())
            // A missing or non-Int interval is passed as null.
            val interval = j.opt(KEY_INTERVAL) as? Int
            WFVolumeManager.getInstance().start(mView.getApplicationContext(),interval,object : WFVolumeManager.WFVolumeAdapter {
                override fun callback(db: Double) {
                    try {
                        val json = JSONObject()
                        json.put("db", db)
                        Log.e("WFVolume",db.toString())
                        // Each reading is sent as a db field through the UI thread.
                        mView.getActivity().runOnUiThread{
                            mView.callJavaScriptFunction("microphoneVolume", json)
                        }
                    } catch (e:Exception) {
                        Log.e("WFVolume",e.toString())
                    }
                }
            })
        } catch (e:Exception) {
            Log.e("WFVolume", "startMicrophone")
        }
    }
}
