/*
 * Acts as a process-wide singleton that starts UDP send tasks on the shared network thread pool,
 * tracks their task ids, and keeps one acknowledgement listener running while any task is tracked.
 * The manager is itself the ack callback, so each received value reaches the registered
 * INetConfigListener through invoke. Set the listener before startNetConfig, because each send
 * runnable receives the listener held when it is created.
 */
package com.ixbetia.libsmartconfig

import android.util.Log
import com.solmebex.scheduler.scheduler.NetworkThreadPool
import com.ixbetia.libsmartconfig.model.AdvanceNetConfigBean

/**
 * Starts and stops network configuration tasks and forwards received acknowledgements to the listener.
 */
class AdvanceNetConfigManager :
    (Int) -> Unit {

    private var mINetConfigListener: INetConfigListener? = null

    private val mTaskList: ArrayList<String> = ArrayList()

    fun startNetConfig(config: AdvanceNetConfigBean): String {
        val udpSendRunnable = AdvanceUdpSendRunnable(config, mINetConfigListener)
        Log.v(TAG, "开始配网 id:" + udpSendRunnable.taskId)
        NetworkThreadPool.getInstance().submit(udpSendRunnable.taskId, udpSendRunnable.runnable)
        mTaskList.add(udpSendRunnable.taskId)
        // A second start while a listener runs leaves that listener in place, since startAckListen
        // does nothing while an instance exists.
        AckReceiver.startAckListen(this)
        return udpSendRunnable.taskId
    }

    /**
     * A null task cancels every tracked task; the ack listener stops and the listener is cleared
     * only once no task remains.
     */
    fun stopNetConfig(task: String?) {
        if (task == null) {
            for (s in mTaskList) {
                Log.v(TAG, "结束配网, id:$s")
                NetworkThreadPool.getInstance().cancel(s)
            }
            mTaskList.clear()
        } else {
            Log.v(TAG, "结束配网, id:$task")
            NetworkThreadPool.getInstance().cancel(task)
            mTaskList.remove(task)
        }
        if (mTaskList.isEmpty()) {
            AckReceiver.stopAckListen()
            mINetConfigListener = null
        }
    }

    fun setNetConfigLinstener(netConfigListener: INetConfigListener) {
        mINetConfigListener = netConfigListener
    }

    companion object {
        const val TAG = "AdvanceNetConfigManager"

        val SUCCESS = 0

        @Volatile
        private var sInstance: AdvanceNetConfigManager? = null

        @JvmStatic
        fun getInstance(): AdvanceNetConfigManager {
            if (sInstance == null) {
                synchronized(AdvanceNetConfigManager::class.java) {
                    if (sInstance == null) {
                        sInstance = AdvanceNetConfigManager()
                    }
                }
            }
            return sInstance!!
        }
    }

    /**
     * AckReceiver calls this with the first byte of each received packet, converted to a signed
     * Int.
     */
    override fun invoke(random: Int) {
        mINetConfigListener?.onAckReceive(random)
    }
}
