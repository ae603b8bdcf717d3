/*
 * Handles airKissConnect. It reads ssid, psw and optional timeout and interval from the JSON
 * payload, applies the timing to the shared AirKissManager, then starts AirKiss. The page is
 * answered later from the start listener with {randomNum: value}.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.libsmartconfig.AirKissManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json
import com.ixbetia.wfiot.utils.log.Logger

import org.json.JSONObject

/***
 * 开始 AirKiss
 *
 * @param  paramMap
 * ❀ssid: String
 * ❀psw: String
 * ❀timeout: Int 可选
 * ❀interval: Int 可选
 *
 * @param callback
 * ❀randomNum: Int   // random number;
 *
 */
@JsBridgeApi
class AirKissConnectBridge(mView: IWebViewActivity) : JsBridge(mView) {

    companion object {
        val KEY_SSID = "ssid"
        val KEY_PASSWORD = "psw"
        val KEY_MAC = "mac"
        val KEY_RANDOM = "randomNum"
        val KEY_TIMEOUT = "timeout"
        val KEY_INTERVAL = "interval"
    }

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        val parseObject = Json.parseObject(data.toString())
        val ssid = parseObject.getString(KEY_SSID)
        val password = parseObject.getString(KEY_PASSWORD)
        // Only ssid and psw are checked below; timeout and interval go to setConfig as parsed,
        // even when absent.
        val timeout = parseObject.getInteger(KEY_TIMEOUT)
        val interval = parseObject.getInteger(KEY_INTERVAL)
        // A missing ssid or psw never reaches the manager: the payload is logged and the callback
        // gets null right away.
        if (ssid != null && password != null) {
            AirKissManager.getInstance().setConfig(timeout, interval)
            AirKissManager.getInstance().startAirKiss(ssid, password) {
                val map = HashMap<String, Any>()
                map.put(KEY_RANDOM, it)
                // Called from the manager's listener, so this reply comes after startAirKiss
                // returns rather than during invoke.
                callback.invoke(JSONObject(map))
            }
        } else {
            Logger.e("配网参数错误 : $data")
            callback.invoke(null)
        }
    }

    override fun getApiName() = "airKissConnect"

}
