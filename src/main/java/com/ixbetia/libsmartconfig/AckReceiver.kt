package com.ixbetia.libsmartconfig

import android.util.Log
import com.solmebex.scheduler.scheduler.NetworkThreadPool
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Listens on a UDP port for acknowledgement packets and passes the first byte of each one to the callback.
 */
class AckReceiver(callback: (Int) -> Unit) {

    @Volatile
    var mUdpServerSocket: DatagramSocket? = null

    var isRunnable = AtomicBoolean(false)

    val runnable = Runnable {
        val bs = ByteArray(BUFF_SIZE)
        try {
            mUdpServerSocket = DatagramSocket(PORT)
            val packet = DatagramPacket(bs, bs.size)
            // The 100 ms timeout makes receive() return regularly so the loop can re-check
            // isRunnable; stop() also closes the socket, which ends receive() at once.
            mUdpServerSocket!!.soTimeout = 100
            Log.v(TAG, "开始监听端口 $PORT")
            mUdpServerSocket.use {
                isRunnable.set(true)
                while (isRunnable.get()) {
                    try {
                        it!!.receive(packet)
                        val d = packet.data
                        // Only the first byte is passed on, as a signed value in -128..127.
                        callback.invoke(d[0].toInt())
                        Log.e(TAG, "收到: " + ByteTools.byte2String(d))
                    } catch (e: SocketTimeoutException) {
                        Thread.sleep(10)
                    } catch (e: SocketException) {
                        // Closed by stop(): the loop ends; closed otherwise: a failure.
                        if (isRunnable.get()) throw e
                    }

                }
            }
        } catch (ignore: InterruptedException) {
        }catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "失败")
        } finally {
            // Closing and clearing the socket frees the port, so a later instance can bind it
            // again.
            mUdpServerSocket?.close()
            mUdpServerSocket = null
            isRunnable.set(false)
        }
    }

    fun stop(){
        isRunnable.set(false)
        // Frees the port now, so a listener started right after can bind it.
        mUdpServerSocket?.close()
    }

    companion object {
        val PORT = 10000
        val BUFF_SIZE = 7
        private const val TAG = "AirKissManager"
        val TASK = "AckReceiver-ReceiveTask"

        @Volatile
        var sInstance: AckReceiver? = null

        @JvmStatic
        fun startAckListen(callback: (Int) -> Unit) {
            synchronized(AckReceiver::class.java) {
                // Only one listener runs at a time; a callback passed while one is active is
                // ignored.
                if (sInstance == null) {
                    sInstance = AckReceiver(callback)
                    NetworkThreadPool.getInstance().submit(TASK, sInstance!!.runnable)
                }
            }
        }

        @JvmStatic
        fun stopAckListen(){
            synchronized(AckReceiver::class.java) {
                sInstance?.stop()
                // The flag ends the loop; the cancel also covers a task that has not started.
                NetworkThreadPool.getInstance().cancel(TASK)
                sInstance = null
            }
        }

    }
}
