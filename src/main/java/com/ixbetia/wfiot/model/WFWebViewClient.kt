package com.ixbetia.wfiot.model

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView

import com.ixbetia.wfiot.model.jsbridge.JsBridge
import com.ixbetia.wfiot.thridpart.WVJBWebViewClient
import com.ixbetia.wfiot.utils.log.Logger

/**
 * 前端 JS 混合开发交互层
 *      JS 使⽤JSBRIDGE 来调⽤本地原⽣函数
 *
 *
 * @param  webView WebView
 *
 */
class WFWebViewClient constructor(webView: WebView) :
    WVJBWebViewClient(webView, WVJBHandler { data, callback -> callback.callback("$data ok") }),
    IWFWebViewClient {


    /**
     * 供 H5 调用
     *
     * @param  bridge SDK 与 H5 的交互功能
     *
     */
    fun addJsApi(bridge: JsBridge) {
        // A JS call made without a callback is logged, and its result is dropped. The check only
        // happens once the bridge delivers a result.
        val handler = WVJBHandler { data, callback ->
            bridge.invoke(data) { result ->
                if (callback == null) {
                    Logger.e("JS 调用 ${bridge.getApiName()} 方法 ,callback 不能为空")
                } else {
                    callback.callback(result)
                }
            }


        }
        registerHandler(bridge.getApiName(), handler)
    }

    /**
     * 供 SDK 调用的 JS 方法
     *
     * @param  functionName 方法名  params 参数
     *
     */
    fun callJavaScriptFunction(functionName: String, params: Any?) {
        callHandler(functionName, params)
    }

    /**
     * 供 SDK 调用的 JS 方法,参数callback，H5的回调
     *
     * @param  functionName 方法名  params 参数
     *
     */
    fun callJavaScriptFunction(functionName: String, params: Any?, callback: WVJBResponseCallback) {
        callHandler(functionName, params, callback)
    }


    // Any SSL error cancels the load rather than proceeding. The primary error and URL are logged
    // first.
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        Logger.e("SSL error: ${error?.primaryError} ${error?.url}")
        handler?.cancel()
    }
}
