package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.ui.IWebViewActivity

typealias JsCallback = (data: Any?) -> Unit

abstract class JsBridge(protected var mView: IWebViewActivity) {

    abstract fun getApiName(): String
    abstract operator fun invoke(data: Any, callback: JsCallback)
}
