/*
 * Replays a scripted UDP transmission described by an AdvanceNetConfigBean. The runnable walks
 * each sequence, repeats its packet group, and sends each packet the requested number of times,
 * sleeping at every level. Each instance owns one DatagramSocket, closed when the runnable ends.
 * Sends are serialized by a lock and send errors are swallowed. The listener, or a logging
 * fallback, gets onFinish with taskId whether the run completes or is interrupted.
 */
package com.ixbetia.libsmartconfig

import android.util.Log

import com.ixbetia.libsmartconfig.model.AdvanceNetConfigBean

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

class AdvanceUdpSendRunnable(private val mAdvanceNetConfigBean: AdvanceNetConfigBean, private val mINetConfigListener: INetConfigListener?) {

    companion object {

        var TAG = "AdvanceUdpReceRunnable"

        val TASK = "AdvanceUdpSendRunnable-ReceiveTask"

        val DUMMY_DATA = ByteArray(1500)

        /** Numbers each task, so tasks started in the same millisecond get different ids. */
        private val sTaskCount = AtomicInteger()
    }

    /**
     * 当前运行任务的ID
     */
    val taskId: String = ("NetConfig-Task-" + System.currentTimeMillis() + "-" + sTaskCount.incrementAndGet())

    /**
     * 发送UDP广播
     */
    private val mSocket = DatagramSocket()

    /**
     * 锁
     */
    private val mLock = ReentrantLock()

    /**
     * 配网监听方法
     */
    private val netConfigLinstener: INetConfigListener
        get() = mINetConfigListener ?: object : INetConfigListener {

            override fun onFinish(taskId: String) {
                Log.v(TAG, "发送完毕")
            }

            override fun onAckReceive(random: Int) {

            }

            override fun onError(taskId: String, code: Int) {

            }
        }

    /**
     * UDP发送线程
     */
    val runnable: Runnable = Runnable {
        /**
         * 配网耗时
         */
        val time = System.currentTimeMillis()
        // Every loop counts 1..repeat, so a repeat of zero or less sends nothing at that level;
        // e.g. one sequence with repeat 2 and three packets of repeat 4 makes 2 × 3 × 4 = 24
        // sends. An interrupted Thread.sleep leaves all loops with InterruptedException, and the
        // finally block still closes the socket and reports onFinish.
        try {

            //顺序发送
            for (sequence in mAdvanceNetConfigBean.sequence) {
                Log.v(TAG, "sequence:" + sequence.name)
                //重复该序列sequence.repeat次
                for (sequencerepeatnum in 1..sequence.repeat) {
                    //发送单个数据包
                    for (sendPacket in sequence.packets) {
                        //重复发送该数据包
                        for (repeatnum in 1..sendPacket.repeat) {
                            //发送时加锁
                            mLock.lock()
                            // The lock covers only the send, not the sleeps. Catching Throwable
                            // means a failed send, such as an unknown host or a length over 1500,
                            // drops just that packet.
                            try {
                                // When data is set, its text is sent as UTF-8 and length is ignored.
                                // Otherwise, length zero bytes are sent.
                                if (sendPacket.data != null) {
                                    //data优先
                                    debug("send ->" + sendPacket.address + ":" + sendPacket.port + " length:" + sendPacket.data.length)
                                    sendPacket.data.toByteArray().let { sendPacketBroadcast(sendPacket.address, sendPacket.port, it, it.size) }
                                } else if (sendPacket.length > 0) {
                                    debug("send ->" + sendPacket.address + ":" + sendPacket.port + " length:" + sendPacket.length)
                                    // Sends the first length zero bytes of the shared 1500-byte
                                    // buffer, so a length above 1500 cannot go out.
                                    sendPacketBroadcast(sendPacket.address, sendPacket.port, DUMMY_DATA, sendPacket.length)
                                } else {
                                    debug("数据格式错误,没有传入length或者data。")
                                }
                            } catch (e: Throwable) {
                                //发送失败时忽略,继续发送
                            } finally {
                                mLock.unlock()
                            }

                            debug("Sleep:" + sendPacket.repeatInterval)
                            //间隔repeatInterval毫秒后重复发送该数据包
                            Thread.sleep(sendPacket.repeatInterval)
                        }
                        debug("Sleep:" + sendPacket.packetInterval)
                        //数据包重复发送完毕,间隔packetInterval毫秒后发送下一个数据包
                        Thread.sleep(sendPacket.packetInterval)
                    }
                    //数据包组发送完毕,间隔repeatInterval毫秒后重新发送数据包组
                    debug("Sleep:" + sequence.repeatInterval)
                    Thread.sleep(sequence.repeatInterval)
                }
                debug("Sleep:" + sequence.sequenceInterval)
                //该发送组重复该序列sequence.repeat次结束
                Thread.sleep(sequence.sequenceInterval)
            }
        } finally {
            // Runs after normal completion and after an interrupt or error from the loops, so the
            // socket does not outlive the runnable.
            mSocket.close()
            //发送完毕
            Log.v(TAG, "配网耗时:" + (System.currentTimeMillis() - time) + "ms")
            // When no listener was passed, the getter builds a logging-only one, so a listener
            // always exists here.
            netConfigLinstener.onFinish(taskId)
        }
    }

    /**
     * 发送UDP包
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun sendPacketBroadcast(host: String, port: Int, data: ByteArray, length: Int) {
        //单播就设为false,广播需设为true
        mSocket.broadcast = if (host == "255.255.255.255") true else false
        val send_packet = DatagramPacket(data, length, InetAddress.getByName(host), port)
        mSocket.send(send_packet)
    }

    //调试日志,当前不输出
    private fun debug(data: String) {
    }
}
