/*
 * Answers the page with WFVolumeManager's authStatus value, wrapped as a status field in a
 * fastjson object.
 */
package com.ixbetia.wfiot.model.jsbridge

import android.util.Log

import com.alibaba.fastjson.JSONObject
import com.ixbetia.wfiot.persenter.WFVolumeManager
import com.ixbetia.wfiot.ui.IWebViewActivity

@JsBridgeApi
class AudioVolumeAdapterStatusBridge(mView: IWebViewActivity): JsBridge(mView) {

    override fun getApiName(): String {
        return "audioStatus"
    }

    override fun invoke(data: Any, callback: ((data: Any?) -> Unit)) {
        try {
            val s = WFVolumeManager.getInstance().authStatus()
            val json = JSONObject()
            json["status"] = s
            callback.invoke(json)
        } catch (e: Exception) {
            Log.e("WFVolume",e.toString())
        }
    }
}
