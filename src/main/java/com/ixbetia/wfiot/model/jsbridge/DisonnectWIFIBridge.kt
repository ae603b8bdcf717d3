/*
 * Lets page script drop a Wi-Fi network named by the "ssid" field of its JSON argument. It passes
 * that name to WIFIManager.disconnect.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.WIFIManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json
import org.json.JSONObject

@JsBridgeApi
class DisonnectWIFIBridge(mView: IWebViewActivity) : JsBridge(mView) {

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
        val ENCRYTION_NONE = 0
        var ENCRYTION_WEP = 1
            private set
        var ENCRYTION_WPA_WAP2 = 2
            private set
        val STATUS_SUCCESS = 0
        var STATUS_FAIL = 1
            private set
        var STATUS_NOTSUPPORT = 2
            private set

    }

    /**
     * A missing ssid is passed to disconnect as is; no check is made here.
     */
    override fun invoke(data: Any, callback: (Any?)->Unit) {
        val json = Json.parseObject(data.toString())
        val ssid = json.getString(KEY_SSID)
        val manager = WIFIManager.getInstance()
        manager.disconnect(ssid)
        // The callback fires right after disconnect returns and always gets null, so the script
        // learns nothing about the outcome.
        callback.invoke(null)
    }

    /**
     * Builds a {"msg": msg, "status": status} JSONObject from the companion's keys.
     */
    private fun makeResponse(status: Int, msg: String): JSONObject {
        val map = HashMap<String, Any>()
        map[KEY_MESSAGE] = msg
        map[KEY_STATUS] = status
        return JSONObject(map)
    }

    override fun getApiName(): String {
        return "disconnectWIFI"
    }

}
