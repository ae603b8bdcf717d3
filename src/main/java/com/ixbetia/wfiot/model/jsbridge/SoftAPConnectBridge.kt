/*
 * Posts Wi-Fi credentials from the page as a form to a URL the page supplies, off the UI thread.
 * The payload is parsed into SoftAPConnectParam, where path is the target and params holds ssid,
 * password and random. Only an HTTP 204 reply yields a true flag, and any other code or thrown
 * error yields false. Both outcomes reach the callback on the UI thread.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json
import com.ixbetia.wfiot.utils.log.Logger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

@JsBridgeApi
class SoftAPConnectBridge(mView: IWebViewActivity) : JsBridge(mView) {

    companion object {
        /**
         * Milliseconds, used as both the connect and read timeout.
         */
        @JvmField
        var HTTP_TIMEOUT = 5000
        class SoftAPConnectResponse (var flag : Boolean)
        class SoftAPConnectParam {
            lateinit var path: String
            var method: Int = 0
            lateinit var params: SoftAPConnectParamInfo
        }

        class SoftAPConnectParamInfo {
            lateinit var ssid: String
            lateinit var password: String
            var random: Int = 0
        }
    }

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        // Parsing runs on the calling thread outside the try, so a bad payload throws instead of
        // producing a false reply.
        val softApConfig = Json.parseObject<SoftAPConnectParam>(data.toString(), SoftAPConnectParam::class.java)

        doAsync {
            try {
                val mURL = URL(softApConfig.path)
                with(mURL.openConnection() as HttpURLConnection){
                    requestMethod = "POST"
                    connectTimeout = HTTP_TIMEOUT
                    readTimeout = HTTP_TIMEOUT
                    doOutput = true

                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                    outputStream.use {
                        // ssid and password are URL-encoded as UTF-8, so "my net" is sent as
                        // my+net. random is sent as a plain integer.
                        it.write("ssid=${URLEncoder.encode(softApConfig.params.ssid, "UTF-8")}&password=${URLEncoder.encode(softApConfig.params.password, "UTF-8")}&random=${softApConfig.params.random}".toByteArray(Charsets.UTF_8))
                    }

                    // The code is captured before disconnect so the UI-thread callback can use it.
                    val responseCode = responseCode
                    disconnect()

                    uiThread {
                        if (responseCode == 204) {
                            callback(JSONObject(Json.toJSONString(SoftAPConnectResponse(true))))
                        } else {
                            callback(JSONObject(Json.toJSONString(SoftAPConnectResponse(false))))
                        }
                    }
                }
            }catch (e: Throwable) {
                Logger.logThrowable("SoftAp 配网请求发送失败", e)
                uiThread {
                    callback(JSONObject(Json.toJSONString(SoftAPConnectResponse(false))))
                }
            }
        }
    }

    override fun getApiName(): String {
        return "softAPConnect"
    }
}
