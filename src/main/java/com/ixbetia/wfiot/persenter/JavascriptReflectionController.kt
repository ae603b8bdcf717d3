/*
 * Finds the app's JS bridge handlers at runtime and attaches them to the activity's WebView
 * client. It reads every class name from the app's own code file and keeps those whose name starts
 * with the application id prefix. Each kept class annotated with `JsBridgeApi` is built through a
 * constructor taking the `IWebViewActivity` and added as a JS API. A failure with one class is
 * logged and that class is skipped, while a failure to open the code file is logged and ends the
 * scan.
 */
package com.ixbetia.wfiot.persenter

import com.ixbetia.wfiot.model.jsbridge.JsBridge
import com.ixbetia.wfiot.model.jsbridge.JsBridgeApi
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.ui.widget.WFWebView
import com.ixbetia.wfiot.utils.log.Logger
import dalvik.system.DexFile
import java.io.IOException

/**
 * 动态注册类
 */

class JavascriptReflectionController(private val mView : IWebViewActivity) {
    companion object {
        /**
         * Class-name prefix that limits which classes are loaded and checked.
         */
        private var APPLICATION_ID = "com.ixbetia.wfiot"

        fun getAPPLICATION_ID() : String {
            return APPLICATION_ID;
        }
    }
    fun registerAllWebViewHandler() {
        registerAllWebViewHandlerByAnnotation()
    }

    /**
     * 注册所有使用了注解的API
     */
    private fun registerAllWebViewHandlerByAnnotation() {
        val webView = mView.webView as WFWebView
        try {

            val context = mView.applicationContext
            // `packageCodePath` is the path of the installed APK, whose dex entries list the app's
            // class names.
            val sourceDir = context.packageCodePath
            val dexFile = DexFile(sourceDir)
            val classNames = dexFile.entries()
            while (classNames.hasMoreElements()) {
                val className = classNames.nextElement()
                // Nested classes share the prefix, so they are checked as well.
                if (className.startsWith(APPLICATION_ID)) {
                    try {
                        val clz = Class.forName(className)
                        if (clz.getAnnotation(JsBridgeApi::class.java) != null) {
                            // The class needs a public constructor taking exactly an
                            // `IWebViewActivity`. Otherwise the exception is caught below and the
                            // class is skipped.
                            val constructor = clz.getConstructor(IWebViewActivity::class.java);
                            // A class that is annotated but is not a `JsBridge` fails this cast
                            // and is skipped the same way.
                            webView.getWFWebViewClient().addJsApi(constructor.newInstance(mView) as JsBridge)
                        }
                    } catch (t: Exception) {
                        Logger.c("注册API:" + className + "失败", t)
                    }
                }
            }
            dexFile.close()
        } catch (t: IOException) {
            Logger.c("反射注册API失败", t)
        }
    }
}
