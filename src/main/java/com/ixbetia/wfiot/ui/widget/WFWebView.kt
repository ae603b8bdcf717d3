/*
 * A WebView subclass that configures itself in every constructor: it installs a WFWebViewClient
 * bound to itself, enables JavaScript and DOM storage, turns off cross-origin access from file
 * URLs, prefers cached content and uses no layer type. Callers may then attach a file chooser, and
 * page file-input requests are routed to it through a WebChromeClient. The chooser is held weakly,
 * so once it is gone those requests reach a chooser that does nothing.
 */
package com.ixbetia.wfiot.ui.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import com.ixbetia.wfiot.model.WFWebViewClient
import java.lang.ref.WeakReference

class WFWebView : WebView {
    private var mWFWebViewClient: WFWebViewClient? = null

    /**
     * Starts empty and is filled by addFileChooser; the weak reference means this view does not
     * keep the chooser alive.
     */
    private var mChooser = WeakReference<IFileChooser>(null)

    constructor(context: Context) : super(context) {
        initWebView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initWebView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initWebView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initWebView()
    }

    private fun initWebView() {
        mWFWebViewClient = WFWebViewClient(this)
        webViewClient = mWFWebViewClient!!

        settings.let {
            it.userAgentString = "wf_android"
            it.javaScriptEnabled = true

            it.allowUniversalAccessFromFileURLs = false
            it.allowFileAccessFromFileURLs = false
            it.domStorageEnabled = true
            // Cached resources are used even when expired, and the network is used only when no
            // cache entry exists.
            it.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }

        setLayerType(View.LAYER_TYPE_NONE, null)
    }

    fun getWFWebViewClient(): WFWebViewClient {
        // Every constructor runs initWebView, which sets the client, so this assertion only fails
        // if called before that.
        return mWFWebViewClient!!
    }

    /**
     * 为WebView增加文件选择功能
     */
    fun addFileChooser(chooser: IFileChooser) {
        setFileChooser(chooser)

        // Assigning a new chrome client replaces any earlier one, so only the chooser from the
        // latest call receives requests.
        webChromeClient = object : WebChromeClient() {
            // Returning true tells the WebView the request is handled and the result will come
            // through filePathCallback, which the chooser is given before it is asked to open with
            // a null type.
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                getFileChooser().setValueCallbackArray(filePathCallback)
                getFileChooser().openImageChooserActivity(null)
                return true
            }
        }
    }

    private fun setFileChooser(chooser: IFileChooser) {
        this.mChooser = WeakReference<IFileChooser>(chooser)
    }

    private fun getFileChooser(): IFileChooser {
        // The anonymous chooser ignores every call, so a request made after the real chooser was
        // collected gets no response.
        return mChooser.get() ?: object : IFileChooser {
            override fun openImageChooserActivity(type: String?) {}

            override fun setValueCallbackArray(callback: ValueCallback<Array<Uri>>) {}

            override fun setValueCallback(callback: ValueCallback<Uri>) {}
        }
    }
}
