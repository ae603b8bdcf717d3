/*
 * Lets page script join a Wi-Fi network described by ssid, psw and encryptionType fields, and
 * replies with a {msg, status} JSON object. Input is checked before WIFIManager is called. Only
 * open networks and WPA/WPA2 reach connectTo; every other type is answered at once with
 * STATUS_NOTSUPPORT. For a network that is reached, the final status comes later from connectTo's
 * callback.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.WIFIManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json
import org.json.JSONObject

@JsBridgeApi
class ConnectWIFIBridge(mView: IWebViewActivity) : JsBridge(mView) {

    companion object {
        var KEY_SSID = "ssid"
            private set
        var KEY_PASSWORD = "psw"
            private set
        var KEY_ENCRYPTION_TYPE = "encryptionType"
            private set
        var KEY_STATUS = "status"
            private set
        var KEY_MESSAGE = "msg"
            private set
        /**
         * Codes for the encryptionType field. WEP (1) has no branch in invoke, so it is answered
         * as not supported.
         */
        val ENCRYTION_NONE = 0
        var ENCRYTION_WEP = 1
            private set
        var ENCRYTION_WPA_WAP2 = 2
            private set
        /**
         * Status codes placed in the reply's "status" field.
         */
        val STATUS_SUCCESS = 0
        var STATUS_FAIL = 1
            private set
        var STATUS_NOTSUPPORT = 2
            private set

    }

    override fun invoke(data: Any, callback: (Any?)->Unit) {
        val json = Json.parseObject(data.toString())
        val ssid = json.getString(KEY_SSID)
        var password = json.getString(KEY_PASSWORD)
        // A missing or non-numeric encryptionType does not match 0 or 2, so it lands in the
        // not-supported branch.
        val encryption = json.getInteger(KEY_ENCRYPTION_TYPE)
        var mode: WIFIManager.Companion.WifiCipherType
        when(encryption) {
            ENCRYTION_NONE -> {
                mode = WIFIManager.Companion.WifiCipherType.WIFICIPHER_NOPASS
                // Any password sent for an open network is dropped, so connectTo gets an empty
                // string.
                password = ""
            }
            ENCRYTION_WPA_WAP2 -> {
                mode = WIFIManager.Companion.WifiCipherType.WIFICIPHER_WPA
                // WPA passwords need at least 8 characters: "abcd1234" (8) passes, "abc1234" (7)
                // or a missing psw returns STATUS_FAIL before connectTo is called.
                if(password==null || password.length<8) {
                    callback.invoke(makeResponse(STATUS_FAIL, "密码长度至少需要8位"))
                    return
                }
            }
            else -> {
                callback.invoke(makeResponse(STATUS_NOTSUPPORT, "不支持切换"))
                return
            }
        }

        val manager = WIFIManager.getInstance()
        // The callback fires only when connectTo reports a result, so the script waits for the
        // real outcome.
        manager.connectTo(ssid, password, mode) { success ->
            if (success) {
                callback.invoke(makeResponse(STATUS_SUCCESS, "切换成功"))
            } else {
                callback.invoke(makeResponse(STATUS_FAIL, "切换失败"))
            }
        }
    }

    /**
     * Builds the reply as {"msg": msg, "status": status}.
     */
    private fun makeResponse(status: Int, msg: String): JSONObject {
        val map = HashMap<String, Any>()
        map[KEY_MESSAGE] = msg
        map[KEY_STATUS] = status
        return JSONObject(map)
    }

    override fun getApiName(): String {
        return "connectWIFI"
    }

}
