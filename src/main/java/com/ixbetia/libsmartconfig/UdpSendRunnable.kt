/*
 * Sends an AirKissEncoder's output as UDP packet lengths. Each encoded value becomes a datagram of
 * that many zero bytes sent to broadcastAddress on PORT, with interval ms between packets and 500
 * ms between rounds. The loop repeats until a sleep is interrupted, then closes its socket.
 */
package com.ixbetia.libsmartconfig

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

class UdpSendRunnable(private var interval: Int, private var mAirKissEncoder: AirKissEncoder) {


    private val mSocket = DatagramSocket()
    private var isRunning = AtomicBoolean(false)

    //预制1500字节的数组
    companion object {
        const val PORT = 10001
        const val MULTICAST_IP = "226.0.0.1"
        val DUMMY_DATA = ByteArray(1500)
        val TASK = "SEND TASK"
        val TAG = "AirKiss"
        // Where the packets go: the broadcast and multicast addresses by default; tests and the
        // start command point them at this machine.
        var broadcastAddress = "255.255.255.255"
        var multicastAddress = MULTICAST_IP
    }

    private val mUdpRunnable: Runnable = Runnable {
        var encodedByte: IntArray = mAirKissEncoder.encodedData
        isRunning.set(true);
        // isRunning is cleared only by the InterruptedException catch, so interrupting the thread
        // that runs this is what stops it.
        while (isRunning.get()) {

            try {
                for (p in encodedByte) {
                    // A packet that cannot go out (Wi-Fi gone, broadcast refused) is skipped.
                    try {
                        // Each encoded value must be from 0 to 1500, the size of DUMMY_DATA.
                        sendPacketBroadcast(p)
                    } catch (e: IOException) {
                    }
                    Thread.sleep(interval.toLong())
                }
                Thread.sleep(500)
            } catch (interruptedException: InterruptedException) {
                isRunning.set(false)
            }
        }
        mSocket.close()
    }

    val runnable: Runnable
        get() = mUdpRunnable

    private fun sendPacketBroadcast(length: Int) {
        // The flag is set before every send because the multicast path clears it on the same
        // socket.
        mSocket.broadcast = true
        val send_packet = DatagramPacket(DUMMY_DATA, length, InetAddress.getByName(broadcastAddress), PORT)
        mSocket.send(send_packet)
    }

    @Throws(IOException::class)
    private fun sendPacketMulitcast(length: Int) {
        mSocket.broadcast = false
        val send_packet = DatagramPacket(DUMMY_DATA, length, InetAddress.getByName(multicastAddress), PORT)
        mSocket.send(send_packet)
    }

}
