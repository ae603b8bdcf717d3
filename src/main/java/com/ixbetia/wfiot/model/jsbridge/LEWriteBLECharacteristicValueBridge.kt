/*
 * Bridges a page request to write a value into a BLE characteristic. The raw request data is
 * parsed as JSON and handed whole to BLEManager, and the manager's asynchronous result is relayed
 * to the page callback.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

/**
 * 向蓝牙低功耗设备特征值中写入数据。
 *
 * @param mView IWebViewActivity 实例
 */
@JsBridgeApi
class LEWriteBLECharacteristicValueBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: ValueCallback) {
        // The data is turned into a string first, so the page must send a JSON object. The
        // converted JSONObject goes to the manager with no fields checked here.
        val json = Json.parseObject(data.toString()).toJSONObject()
        BLEManager.getInstance()
            .writeBLECharacteristicValue(mView.applicationContext, json, object : BLEManager.BLEWriteBLECharacteristicValueCallback{
                override fun callResponse(obj: Any?) {
                    // 结果回调需在主线程中返回给页面
                    mView.activity.runOnUiThread { callback(obj) }
                }

            })
    }

    override fun getApiName() = "writeBLECharacteristicValue"
}
