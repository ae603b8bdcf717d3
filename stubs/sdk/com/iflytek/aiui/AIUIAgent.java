// Stand-in for iFlytek AIUI's AIUIAgent, not the real SDK: there is no cloud service behind it.
// It keeps the agent's state and answers start, wakeup and reset-wakeup (sleep) with a state
// event carrying the new state, on the main looper; other commands are accepted and ignored.
package com.iflytek.aiui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AIUIAgent {

    private static final int CMD_START = 5;
    private static final int CMD_WAKEUP = 7;
    private static final int CMD_RESET_WAKEUP = 8;
    private static final int EVENT_STATE = 3;
    private static final int STATE_IDLE = 1;
    private static final int STATE_READY = 2;
    private static final int STATE_WORKING = 3;

    private final AIUIListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mState = STATE_IDLE;

    private AIUIAgent(AIUIListener listener) {
        mListener = listener;
    }

    /** params is the JSON configuration; the stand-in reads nothing from it. */
    public static AIUIAgent createAgent(Context context, String params, AIUIListener listener) {
        return new AIUIAgent(listener);
    }

    /**
     * Start readies an idle agent, wakeup sets the agent working (starting it if idle),
     * reset-wakeup puts a working agent back to ready. A command that changes nothing sends no
     * event.
     */
    public void sendMessage(AIUIMessage message) {
        int state = mState;
        if (message.msgType == CMD_START && mState == STATE_IDLE) {
            state = STATE_READY;
        } else if (message.msgType == CMD_WAKEUP) {
            state = STATE_WORKING;
        } else if (message.msgType == CMD_RESET_WAKEUP && mState == STATE_WORKING) {
            state = STATE_READY;
        }
        if (state != mState) {
            mState = state;
            final AIUIEvent event = new AIUIEvent(EVENT_STATE, state, 0, "", null);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onEvent(event);
                }
            });
        }
    }

    /** Events not yet delivered are dropped. */
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
