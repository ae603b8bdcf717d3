package com.ixbetia.libsmartconfig;

/**
 * Callbacks for finish with the SSID, error with message and code, and each ACK count.
 */
public interface INetConfigListener {
    void onFinish(String ssid);
    void onError(String msg, int code);
    void onAckReceive(int count);
}
