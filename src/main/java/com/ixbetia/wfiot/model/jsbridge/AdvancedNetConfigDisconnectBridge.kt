/*
 * Handles advancedNetConfigDisconnect. It reads taskId from the JSON payload, asks the shared
 * AdvanceNetConfigManager to stop that task, and answers with null. The null reply only confirms
 * that the call ran, not that a task stopped.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.libsmartconfig.AdvanceNetConfigManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

/**
 * 取消高级配网
 */
@JsBridgeApi
class AdvancedNetConfigDisconnectBridge(mView: IWebViewActivity) : JsBridge(mView) {
    companion object {
        val KEY_TASK = "taskId"
    }

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        val parseObject = Json.parseObject(data.toString())
        val manager = AdvanceNetConfigManager.getInstance()
        manager.stopNetConfig(parseObject.getString(KEY_TASK))
        callback.invoke(null)
    }

    override fun getApiName() = "advancedNetConfigDisconnect"
}
