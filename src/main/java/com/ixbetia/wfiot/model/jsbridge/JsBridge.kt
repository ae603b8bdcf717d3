package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.ui.IWebViewActivity

typealias JsCallback = (data: Any?) -> Unit
typealias ValueCallback = (Any?) -> Unit

abstract class JsBridge(protected var mView: IWebViewActivity) {

    abstract fun getApiName(): String
    abstract operator fun invoke(data: Any, callback: JsCallback)

    /**
     * Key/value storage for the bridges that keep data; ItemBridge and CacheBridge supply it.
     */
    protected open fun setObject(key: String, value: String) {}

    protected open fun getObject(key: String): String? {
        return null
    }

    protected open fun removeObject(key: String): String? {
        return null
    }
}
