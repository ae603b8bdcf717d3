/*
 * Stops microphone volume measurement on the UI thread at the page's request, with no reply
 * through callback.
 */
package com.ixbetia.wfiot.model.jsbridge

import android.util.Log

import com.ixbetia.wfiot.persenter.WFVolumeManager
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class AudioVolumeAdapterStopBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun getApiName(): String {
        return "stopMicrophone"
    }

    override fun invoke(data: Any, callback: ((data: Any?) -> Unit)) {
        try {
            mView.getActivity().runOnUiThread {
                WFVolumeManager.getInstance().stop()
            }
        } catch (e: Exception) {
            Log.e("WFVolume",e.toString())
            Log.e("WFVolume", "stopMicrophone")
        }
    }

}
