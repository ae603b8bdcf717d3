/*
 * Handles the advancedNetConfigConnect call from H5. The JSON payload becomes an
 * AdvanceNetConfigBean, this bridge registers as the shared manager's listener, and the task id
 * from startNetConfig goes back through the call's callback at once. Progress then arrives later
 * through the INetConfigListener methods, and each one pushes a status object to the page's
 * advancedNetConfigFeedback function.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.libsmartconfig.AdvanceNetConfigManager
import com.ixbetia.libsmartconfig.INetConfigListener
import com.ixbetia.libsmartconfig.model.AdvanceNetConfigBean
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json
import com.ixbetia.wfiot.utils.log.Logger

import org.json.JSONObject

/**
 * 高级配网 配网信息交互（包含配网开始，配网发送）
 */
@JsBridgeApi
class AdvancedNetConfigConnectBridge(mView: IWebViewActivity) : JsBridge(mView), INetConfigListener {
    companion object {
        val CALLBACK_CONTINE = 0
        val CALLBACK_BREAK = CALLBACK_CONTINE + 1
        val CALLBACK_RETRY = CALLBACK_CONTINE + 2
        val CALLBACK_STOP = CALLBACK_CONTINE + 3

        //自定义回调结果
        val SENDDING = 0
        /**
         * FINISH evaluates to 1 and ACK_RECEIVE to 2; onFinish and onAckReceive send them as the
         * status field.
         */
        val FINISH = SENDDING + 1

        val ACK_RECEIVE = SENDDING + 2
        //前端回调方法名称
        val FEEDBACK_FUNCTION = "advancedNetConfigFeedback"
    }

    override fun getApiName() = "advancedNetConfigConnect"
    override fun onAckReceive(random: Int) {
        // An ack has no task id, and the random number goes under extra, so random 57 gives
        // {status:2, extra:57}.
        mView.callJavaScriptFunction(FEEDBACK_FUNCTION, makeProcessResponse(ACK_RECEIVE, null, random)) {
            Logger.v("配网收到ACK")
        }
    }

    override fun onError(taskId: String, code: Int) {
        // The manager's error code is forwarded unchanged as status, alongside the task id.
        mView.callJavaScriptFunction(FEEDBACK_FUNCTION, makeProcessResponse(code, taskId, null)) {
            Logger.v("配网失败。错误码:${code}")
        }
    }

    override fun onFinish(taskId: String) {
        mView.callJavaScriptFunction(FEEDBACK_FUNCTION, makeProcessResponse(FINISH, taskId, null)) {
            Logger.v("配网发送完成。")
        }
    }

    override fun invoke(data: Any, callback: (Any?) -> Unit) {

        var parseObject = Json.parseObject(data.toString(), AdvanceNetConfigBean::class.java)
        // The listener is registered before startNetConfig runs, so it is already in place for
        // events from the new task.
        AdvanceNetConfigManager.getInstance().setNetConfigLinstener(this)
        val manager = AdvanceNetConfigManager.getInstance()
        callback.invoke(makeConnectResponse(manager.startNetConfig(parseObject)))
    }

    /**
     * 存入taskId
     */
    private fun makeConnectResponse(task: String): JSONObject {
        // The first reply to the page is just {taskId: task}.
        val paramMap = HashMap<String, Any>()
        paramMap.put("taskId", task)
        return JSONObject(paramMap)
    }

    /**
     * taskId
     * @param code 存入配网状态
     * @param taskId 任务ID
     * @param extra 额外参数
     */
    private fun makeProcessResponse(code: Int, taskId: String?, extra: Any?): JSONObject {

        val paramMap = HashMap<String, Any>()
        paramMap.put("status", code)
        // A null taskId or extra leaves that key out, so makeProcessResponse(1, "t1", null) yields
        // {status:1, taskId:"t1"}.
        if (taskId != null) {
            paramMap.put("taskId", taskId)
        }
        if (extra != null) {
            paramMap.put("extra", extra)
        }
        return JSONObject(paramMap)
    }
}
