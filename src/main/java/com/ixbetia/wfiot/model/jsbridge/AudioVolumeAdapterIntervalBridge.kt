/*
 * Lets the page change the interval of the microphone volume updates by passing its interval value
 * to WFVolumeManager on the UI thread; the request gets no reply through callback.
 */
package com.ixbetia.wfiot.model.jsbridge

import android.util.Log

import com.ixbetia.wfiot.persenter.WFVolumeManager
import com.ixbetia.wfiot.ui.IWebViewActivity

import org.json.JSONObject

@JsBridgeApi
class AudioVolumeAdapterIntervalBridge(mView: IWebViewActivity): JsBridge(mView) {

    companion object {
        val KEY_INTERVAL = "interval"
    }
    override fun getApiName(): String {
        return "setCallbackInterval"
    }

    override fun invoke(data: Any, callback: ((data: Any?) -> Unit)) {
        try {
            val j = JSONObject(data.toString())
            // A missing or non-Int interval becomes null and is passed on as null.
            val interval = j.opt(KEY_INTERVAL) as? Int
            mView.getActivity().runOnUiThread {
                WFVolumeManager.getInstance().setInterval(interval)
            }
        } catch (e:Exception) {
            Log.e("WFVolume", "startMicrophone")
        }
    }
}
