// Stand-in for iFlytek AIUI's AIUIListener, not the real SDK.
package com.iflytek.aiui;

public interface AIUIListener {

    void onEvent(AIUIEvent event);
}
