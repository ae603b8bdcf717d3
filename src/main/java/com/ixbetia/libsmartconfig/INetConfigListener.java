package com.ixbetia.libsmartconfig;

/**
 * Callbacks for finish and error with the task id (error with its code), and each ACK's random byte.
 */
public interface INetConfigListener {
    void onFinish(String taskId);
    void onError(String taskId, int code);
    void onAckReceive(int random);
}
