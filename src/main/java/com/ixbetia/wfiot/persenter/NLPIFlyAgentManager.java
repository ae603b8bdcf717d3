/*
 * Wraps one AIUI agent in a process-wide singleton that turns method calls into AIUI messages and
 * turns agent events back into JSON results. setup builds the agent from a bundled config asset
 * and attaches the listener, and it must run before any sender; until then every sender returns
 * false. Most senders first run checkState, which sends start and wakeup messages based on the
 * state cached in mAIUIState. Only the listener's state events update that cache. Result events
 * are parsed by processResult and passed to the single callback set by registerCallback. destory
 * stops recording, destroys the agent and clears the callback.
 */
package com.ixbetia.wfiot.persenter;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.iflytek.aiui.AIUIAgent;
import com.iflytek.aiui.AIUIEvent;
import com.iflytek.aiui.AIUIListener;
import com.iflytek.aiui.AIUIMessage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class NLPIFlyAgentManager {

    /**
     * 事件回调结果回调接口
     */
    public interface
    NlpResultEventCallback {
        /**
         * Receives a JSONObject from processResult. A decoded result carries flag, msg and result,
         * a parse failure carries only flag=false and msg, and an event without usable content
         * produces an empty object.
         */
        void callResponse(Object response);
    }

    //AIUI相关
    private static String TAG = NLPIFlyAgentManager.class.toString();
    /**
     * Holds the last state reported by a state event (arg1), starting at 1. It is static, but only
     * the listener writes it, and start, wakeup and getState read it.
     */
    private static int mAIUIState = 1;

    /**
     * Null before setup and again after destory; each public sender checks it and returns false
     * while it is null.
     */
    private AIUIAgent mAIUIAgent = null;

    /**
     * Only one callback is held; registerCallback replaces it and destory clears it to null.
     */
    private NLPIFlyAgentManager.NlpResultEventCallback mEventCallback;

    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built instance.
     */
    private static volatile NLPIFlyAgentManager manager;

    private NLPIFlyAgentManager() {
    }

    public static NLPIFlyAgentManager
    getInstance() {

        if (manager == null) {

            synchronized (NLPIFlyAgentManager.class) {

                // The second check inside the lock stops two threads that both passed the first
                // check from creating two instances.
                if (manager == null) {

                    manager = new NLPIFlyAgentManager();
                }
            }
        }
        return manager;
    }

    public boolean
    setup(Context context) {
        try {

            // Makes setup idempotent: a second call keeps the existing agent and still returns
            // true. It returns false only when createAgent throws.
            if (mAIUIAgent == null) {

                mAIUIAgent = AIUIAgent.createAgent(context, getAIUIParams(context), mAIUIListener);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 销毁数据
     */
    public boolean
    destory() {

        if (mAIUIAgent != null) {

            // Runs before destroy and before the field is nulled; otherwise stopRecord's null
            // check would skip the stop message.
            stopRecord();
            mAIUIAgent.destroy();
            mAIUIAgent = null;
            mEventCallback = null;
            return true;
        }
        return false;
    }


    /**
     * 当前状态
     *
     * @return 1 空闲, 2 就绪, 3 工作, 0 未知
     */
    public int
    getState() {
        int state;
        // Passes 1, 2 and 3 through unchanged and maps every other cached value to 0. For example,
        // a state event with arg1 = 4 makes getState return 0.
        switch (mAIUIState) {

            case 1://空闲
                state = 1;
                break;

            case 2://就绪
                state = 2;
                break;

            case 3://工作
                state = 3;
                break;

            default://未知
                state = 0;
                break;
        }
        return state;
    }

    /**
     * 唤醒AIUI
     */
    public boolean
    wakeupAgent() {

        if (mAIUIAgent == null) {
            return false;
        }

        // Sends only the wakeup message, not start, and sends nothing when the cached state is
        // already 3.
        wakeup();

        return true;
    }


    /**
     * 发送消息 settings,message消息
     *
     * @param tag  消息tag
     * @param data 消息内容，为空时不发送
     */
    public boolean
    sendMessage(int type, String tag, String data) {

        if (mAIUIAgent == null) {
            return false;
        }

        // Runs before the null check on data, so start and wakeup go out even when data is null
        // and the method returns false.
        checkState();

        if (data != null) {

            // Encodes with the platform default charset, unlike asyncData, which names UTF-8.
            byte[] dataArray = data.getBytes();

            AIUIMessage aiuiMessage = new AIUIMessage(type, 0, 0, tag, dataArray);
            mAIUIAgent.sendMessage(aiuiMessage);
            return true;
        }
        return false;
    }


    /**
     * 修改语言场景
     *
     * @param sceneType 需要修改的场景类型 0.中文 1.英文
     */
    public boolean
    changeLanguageScene(int sceneType) {

        if (mAIUIAgent == null) {
            return false;
        }

        checkState();
        String scene = null;
        // A sceneType other than 0 or 1 leaves scene null, and the message is still sent with null
        // params and returns true.
        switch (sceneType) {

            case 0://中文

                scene = "{\"global\":{\"scene\":\"main\"}}";
                break;

            case 1://英文

                scene = "{\"global\":{\"scene\":\"overseas\"}}";
                break;
        }

        // The scene JSON travels as the params string of a type 10 message, with no data bytes.
        AIUIMessage setMsg = new AIUIMessage(10, 0, 0, scene, null);
        mAIUIAgent.sendMessage(setMsg);

        return true;
    }


    /**
     * 发送文字消息
     *
     * @param text
     * @param params 格式如下：data_type=text,tag=&lt;tag&gt;,dwa=&lt;dwa_result&gt;
     */
    public boolean
    sendTextMessage(String text, String params) {

        if (mAIUIAgent == null) {
            return false;
        }
        checkState();
        // A null text throws NullPointerException here, after checkState has already sent its
        // messages.
        byte[] dataArray = text.getBytes();

        if (params == null) {

            // Default params used when the caller passes null: text data with a fixed tag.
            params = "data_type=text,tag=ixbetia.iot.android.txt";
        }

        AIUIMessage writeMessage = new AIUIMessage(2, 0, 0, params, dataArray);
        mAIUIAgent.sendMessage(writeMessage);

        return true;
    }

    /**
     * 开始录音
     *
     * @param params 参数格式如下：sample_rate=16000,data_type=audio,tag=&lt;tag&gt;
     */
    public boolean
    startRecord(String params) {

        if (mAIUIAgent == null) {
            return false;
        }

        checkState();
        if (params == null) {

            // Default used when params is null: 16000 sample rate, audio data, fixed tag.
            params = "sample_rate=16000,data_type=audio,tag=ixbetia.iot.android.audio";
        }
        Log.d(TAG, params);
        AIUIMessage startRecord = new AIUIMessage(22, 0, 0, params, null);
        mAIUIAgent.sendMessage(startRecord);

        return true;
    }



    /**
     * 停止录音
     */
    public boolean
    stopRecord() {

        if (mAIUIAgent == null) {
            return false;
        }

        // Unlike the other senders this never calls checkState, so stopping does not start or wake
        // the agent. destory relies on that.
        final String params = "sample_rate=16000,data_type=audio";
        // The stop message carries fixed params with no tag, whatever params startRecord used.
        AIUIMessage stopRecord = new AIUIMessage(23, 0, 0, params, null);
        mAIUIAgent.sendMessage(stopRecord);

        return true;
    }

    /**
     * @param jData
     * @param actionType 0.词典同步 1.联系人同步
     * @throws JSONException
     */
    public boolean
    asyncData(JSONObject jData, int actionType) throws JSONException {

        // Unlike the other senders, this neither starts nor wakes the agent before sending.
        if (mAIUIAgent == null) {

            return false;
        }

        int synSchemaid = 3; //词典同步

        // Any actionType other than 1 keeps schema 3. For example, 1 sends arg1 = 5, while 0 or 7
        // send arg1 = 3.
        switch (actionType) {

            case 0: //词典同步

                break;

            case 1: //联系人同步

                synSchemaid = 5;
                break;
        }

        // A null jData throws NullPointerException before anything is sent.
        byte[] bts = jData.toString().getBytes(StandardCharsets.UTF_8);
        AIUIMessage syncAthenaMessage = new AIUIMessage(13, synSchemaid, 0, "", bts);
        mAIUIAgent.sendMessage(syncAthenaMessage);

        return true;
    }

    //事件回调
    public void
    registerCallback(NlpResultEventCallback eventCallback) {
        mEventCallback = eventCallback;
    }

    /**
     * 检查并启动AIUI
     */
    private void
    checkState() {
        // Start comes before wakeup. Both decisions use the state last reported to the listener,
        // not a fresh query to the agent.
        start();
        wakeup();
    }

    private void
    start() {
        // The start message is skipped only when the cached state equals 13.
        if (mAIUIState != 13) {
            AIUIMessage startMsg = new AIUIMessage(5, 0, 0, null, null);
            mAIUIAgent.sendMessage(startMsg);
        }
    }

    private void
    wakeup() {
        // The wakeup message is skipped only in state 3, so a ready (2) or idle (1) agent is woken
        // on every call.
        if (mAIUIState != 3) {
            //唤醒AIUI
            AIUIMessage wakeupMsg = new AIUIMessage(7, 0, 0, "", null);
            mAIUIAgent.sendMessage(wakeupMsg);
        }
    }


    //AIUI事件监听器
    private AIUIListener mAIUIListener = new AIUIListener() {

        @Override
        public void onEvent(AIUIEvent event) {

            Log.d(TAG, "on event: " + event.eventType);


            // Only type 3 changes stored state and only type 1 reaches the callback; every other
            // event type is just logged.
            switch (event.eventType) {
                case 13:
                    Log.d(TAG, "服务器连接成功事件");
                    break;

                case 14:
                    Log.d(TAG, "服务器连接断开事件");
                    break;

                case 1: {

                    Log.d(TAG, "结果事件（包含听写，语义，离线语法结果）");
                    processResult(event);
                }
                break;

                case 2: {// 错误事件

                    Log.d(TAG, "on event: " + event.eventType);
                    Log.d(TAG, "错误: " + event.arg1 + "\n" + event.info);
                }
                break;

                case 6: {

                    if (0 == event.arg1) {
                        Log.d(TAG, "语音前端点");
                    } else if (2 == event.arg1) {
                        Log.d(TAG, "语音后端点");
                    }
                }
                break;

                case 22:
                    Log.d(TAG, "开始录音");
                    break;

                case 23:
                    Log.d(TAG, "停止录音");
                    break;

                case 3: { // 状态事件

                    // Stores arg1 as-is, so any value other than 1 to 3 later reads back as 0 from
                    // getState.
                    mAIUIState = event.arg1;

                    if (mAIUIState == 1) {
                        Log.d(TAG, "闲置状态，AIUI未开启");
                    } else if (mAIUIState == 2) {
                        Log.d(TAG, "AIUI已就绪，等待唤醒");
                    } else if (mAIUIState == 3) {
                        Log.d(TAG, "AIUI工作中，可进行交互");
                    }
                }
                break;

                case 4:
                    Log.d(TAG, "唤醒事件");
                    break;

                case 5:
                    Log.d(TAG, "休眠事件");
                    break;

                case 8:
                    Log.d(TAG, "结束事件");
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 获取AIUI参数
     *
     * @param context
     * @return AIUI配置参数
     */
    private String
    getAIUIParams(Context context) {
        // Stays empty if the asset cannot be opened or read, and then setup passes an empty string
        // to createAgent.
        String text = "";
        AssetManager assetManager = context.getResources().getAssets();
        try {
            InputStream ins = assetManager.open("cfg/aiui_phone.cfg");
            // The buffer is sized from available() and filled by a single read call.
            byte[] buffer = new byte[ins.available()];
            ins.read(buffer);
            ins.close();
            text = new String(buffer);
            JSONObject config = new JSONObject(text);
            // Parsing and re-serialising passes valid JSON on in compact form. If parsing fails,
            // text still holds the raw file contents and is returned as read.
            text = config.toString();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return text;
    }

    private void
    processResult(AIUIEvent event) {

        // Returns before parsing anything, so result events are dropped while no callback is
        // registered.
        if (mEventCallback == null) {
            return;
        }

        JSONObject resultData = new JSONObject();

        try {

            JSONObject argBiz = new JSONObject(event.info);
            // Reads data[0].content[0] from the event info. A missing key or empty array throws
            // JSONException and lands in the error branch.
            JSONObject cntJson = argBiz.getJSONArray("data").getJSONObject(0).getJSONArray("content").getJSONObject(0);

            // When cnt_id is missing, or the bundle has no bytes for it, resultData stays empty
            // and is still delivered.
            if (cntJson.has("cnt_id")) {
                String cnt = cntJson.getString("cnt_id");
                // The content itself is not in info; it is looked up in the event's data bundle
                // under the cnt_id value.
                byte[] bytes = event.data.getByteArray(cnt);
                if (bytes != null) {
                    String
                            contentStr = new String(bytes, StandardCharsets.UTF_8);

                    // The content must be valid JSON. If it is not, the JSONException path reports
                    // flag false with the exception text.
                    String result = new JSONObject(contentStr).toString();

                    boolean flag = false;
                    String msg = "error";

                    if (result != null && result.length() > 0) {

                        flag = true;
                        msg = "ok";
                    } else {

                        result = "";
                    }

                    resultData.put("flag", flag);
                    resultData.put("msg", msg);
                    resultData.put("result", result);
                }
            }
        } catch (JSONException e) {

            try {

                // The error object has no result key, so consumers must check flag before reading
                // result.
                resultData.put("flag", false);
                resultData.put("msg", e.toString());

            } catch (JSONException e1) {

                e1.printStackTrace();
            }
        }

        // Called once for every result event that reaches this method, whichever branch built
        // resultData.
        mEventCallback.callResponse(resultData);
    }

}
