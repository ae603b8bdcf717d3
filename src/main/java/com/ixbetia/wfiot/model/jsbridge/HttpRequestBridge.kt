/*
 * Runs an HTTP GET or POST for the web page and answers with a JSON object of code and body.
 * invoke parses the request into HttpRequestParam and rejects invalid ones at once with code -1.
 * Otherwise it configures an HttpURLConnection on the calling thread, sends the body and reads the
 * reply inside doAsync, then calls back from uiThread.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

@JsBridgeApi
// HTTP请求
class HttpRequestBridge(mView: IWebViewActivity) : JsBridge(mView) {

    companion object {
        /**
         * Milliseconds, used for both the connect and the read timeout, so each phase waits at
         * most 5 seconds.
         */
        private val HTTP_TIMEOUT = 5000
        /**
         * Sent as the code, with a fixed message, when isVaildParams fails; being negative, it
         * cannot match a real HTTP status.
         */
        private val CODE_PARAMS_INVAILD = -1

        private class HttpRequestParam {
            var method: String = ""
            var url: String = ""
            var httpBody: String? = null
            var headers: HashMap<String, String>? = null

            fun isVaildParams(): Boolean {
                if (!url.startsWith("http")) return false
                // Method match ignores case, so "post" is accepted and is later sent as "POST".
                if (method.toUpperCase() != "POST" && method.toUpperCase() != "GET") return false
                return true
            }
        }

        private class HttpResponse(
                var code: Int,
                var body: String
        )
    }

    override fun invoke(data: Any, callback: JsCallback) {
        val param = Json.parseObject(data.toString(), HttpRequestParam::class.java)
        if (!param.isVaildParams()) {
            val json = JSONObject(Json.toJSONString(HttpResponse(CODE_PARAMS_INVAILD, "参数不合法")))
            callback(json)
            return
        }
        val connection = URL(param.url).openConnection() as HttpURLConnection
        connection.requestMethod = param.method.toUpperCase()
        connection.connectTimeout = HTTP_TIMEOUT
        connection.readTimeout = HTTP_TIMEOUT
        param.headers?.let {
            for (key in it.keys) {
                connection.setRequestProperty(key, it.get(key))
            }
        }
        doAsync {
            val resultBuilder = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var length: Int
            if (param.httpBody != null) {
                connection.doOutput = true
                connection.outputStream.use {
                    it.write(param.httpBody!!.toByteArray())
                }
            }
            val code = connection.responseCode
            (if (code >= 400) connection.errorStream else connection.inputStream)?.use {
                do {
                    length = it.read(buffer)
                    if (length > 0) {
                        resultBuilder.write(buffer, 0, length)
                    }
                } while (length > 0)
            }
            uiThread {
                // Decoded as UTF-8 whatever charset the server declares.
                val response = resultBuilder.toString("UTF-8")
                val jsonStr = Json.toJSONString(HttpResponse(code, response))
                callback(JSONObject(jsonStr))
            }
        }
    }

    override fun getApiName(): String {
        return "http_request"
    }
}
