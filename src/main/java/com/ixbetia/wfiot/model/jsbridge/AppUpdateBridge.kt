/*
 * Exposes an app-update download to the web page: it reads a url from the request, starts the
 * download on a background thread through WFAppUpdateManager, and answers at once with null.
 * Download progress, completion and failure reach the page later, each as a call to its own
 * JavaScript function (appUpdateProgressHandle, appUpdateSuccessHandle, appUpdateFailHandle) made
 * on the UI thread.
 */
package com.ixbetia.wfiot.model.jsbridge

import android.util.Log

import com.ixbetia.wfiot.persenter.WFAppUpdateManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

@JsBridgeApi
class AppUpdateBridge(mView: IWebViewActivity): JsBridge(mView) {
    override fun getApiName(): String {
        return "downloadUpdateApp"
    }

    override fun invoke(data: Any, callback: ((data: Any?) -> Unit)) {
        Log.d("app download apk", "begin")
        val params = Json.parseObject(data.toString()).toJSONObject()
        val url = params.opt("url")
        // A request without a url is answered with a msg object, and no download starts.
        if (url == null) {
            val data = JSONObject()
            data.put("msg", "url is null")
            callback.invoke(data)
            return
        }
        Log.d("app download apk", "begin 1")
        Log.d("app download apk", params.toString())
        // The download runs off the UI thread, so invoke returns before it finishes.
        doAsync {
            WFAppUpdateManager.getInstance().downFile(
                mView.getActivity(),
                url as String,
                object : WFAppUpdateManager.AppUpdateCallback {
                    override fun progressHandle(progress: Float) {
                        Log.d("app download apk" , "${progress}")
                        // Each progress value is wrapped as a progress field and handed to the
                        // page on the UI thread.
                        uiThread {
                            val data = JSONObject()
                            data.put("progress", progress)
                            mView.callJavaScriptFunction("appUpdateProgressHandle", data)
                        }

                    }
                    override fun successHandle() {
                        Log.d("app download apk" , "下载完成开始安装")
                        uiThread {
                            val data = JSONObject()
                            data.put("msg", "installing")
                            mView.callJavaScriptFunction("appUpdateSuccessHandle", data)
                        }

                    }
                    override fun failHandle(msg: String) {
                        Log.d("app download apk" , "下载失败")
                        uiThread {
                            val data = JSONObject()
                            data.put("msg", msg)
                            mView.callJavaScriptFunction("appUpdateFailHandle", data)
                        }

                    }

                })

        }
        // This reply only confirms the request was taken; the download's outcome arrives through
        // the JavaScript functions above.
        callback.invoke(null)
    }

}
