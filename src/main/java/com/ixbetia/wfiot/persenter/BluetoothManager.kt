/*
 * Turns hex strings or JSON descriptions into Bluetooth LE advertisements and starts or stops them
 * through the default adapter. A single shared instance from getInstance must have init called
 * first; init records what the device supports and keeps the adapter that every later call uses.
 * The send methods build AdvertiseSettings and AdvertiseData through the companion helpers, and
 * uuidFormat turns byte-reversed hex into UUID strings. The volatile isBluetoothLEAdverting flag
 * is shared by the send and stop paths and the advertise callback, and it decides whether a send
 * goes ahead or a stop is skipped.
 */
package com.ixbetia.wfiot.persenter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import com.ixbetia.wfiot.utils.HexUtils
import com.ixbetia.wfiot.utils.WFTimeDelayUtil
import com.ixbetia.wfiot.utils.log.Logger
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class BluetoothManager private constructor() {

    /**
     * Passed as a whole to PermissionManager by checkPermission.
     */
    private val permissionList: Array<String> = arrayOf(
        "android.permission.BLUETOOTH",
        "android.permission.BLUETOOTH_ADMIN"
    )
    private lateinit var mBluetoothAdapter: BluetoothAdapter
    /**
     * Written from the advertise callback, the background stop thread and the delayed stop
     * callback, so it is volatile to keep reads current across threads.
     */
    @Volatile
    private var isBluetoothLEAdverting = false
    var isSupportBluetooth: Boolean = false
        private set
    var isSupportBluetoothLE: Boolean = false
        private set
    var isSupportMultipleAdvertisement: Boolean = false
        private set

    /**
     * Must run before any send or stop. If the platform reports Bluetooth but getDefaultAdapter
     * returns null, support is cleared and mBluetoothAdapter stays uninitialized.
     * Multiple-advertisement support is only queried on Lollipop and above and otherwise stays
     * false.
     */
    fun init(context: Context) {
        try {
            isSupportBluetooth = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
            isSupportBluetoothLE = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
            if (isSupportBluetooth) {
                var bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                if (bluetoothAdapter == null) {
                    isSupportBluetooth = false
                    return
                }
                mBluetoothAdapter = bluetoothAdapter
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    isSupportMultipleAdvertisement = mBluetoothAdapter.isMultipleAdvertisementSupported()
                }
            }
        } catch (e: Exception) {
            Logger.c("蓝牙初始化", e.toString())
        }
    }

    fun isEnable(): Boolean {
        // Checks the support flag first, so the adapter is only read when init stored one.
        return if (isSupportBluetooth) mBluetoothAdapter.isEnabled else false
    }

    fun checkPermission(): Boolean {
        return PermissionManager.getInstance().checkPermission(permissionList)
    }

    /**
     * Sends a fixed-layout payload of DATA_LENGHT bytes written as hex. The duration argument is
     * passed on, but the advertisement itself has no timeout.
     */
    fun sendRf24Broadcast(content: String, duration: Int) {
        Log.e(TAG, "**************** sendRf24Broadcast  *****************")
        // A send that arrives while the flag is set only schedules a stop and returns without
        // sending, so the caller has to send again once the stop has run.
        if (isBluetoothLEAdverting) {
            Log.e(TAG, "error send operation")
            stopSendRf24Broadcast()
            return
        }
        // Exactly two hex characters per byte are needed: 24 bytes means a 48-character string.
        // Any other length is only logged.
        if (content.length == DATA_LENGHT * 2) {
            try {
                var settings = createAdvSettings(true, duration)
                var data = createAdvertiseData(content)
                mBluetoothAdapter.bluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback)
            } catch (ex: Throwable) {
                // Any throw while starting still sets the flag, so the next send takes the stop
                // branch.
                isBluetoothLEAdverting = true
                Log.e("$TAG send error：", ex.toString())
            }
        } else {
            Log.e(TAG, "伪蓝牙发送数据长度必须${DATA_LENGHT}字节")
        }

    }

    /**
     * Builds the advertisement from a JSON array of typed entries and uses the caller's mode,
     * power and connectable values. Parse or cast errors inside createAdvertiseDataPro are caught
     * here and logged, and nothing is advertised. An empty array is rejected before any building.
     */
    fun sendRf24BroadcastPro(
        content: JSONArray,
        advertiseMode: Int,
        txPowerLevel: Int,
        duration: Int,
        connectable: Boolean
    ) {
        if(content.length()>0){
            try {
                Logger.c("蓝牙广播发送：","开始")
                var settings = createAdvSettingsPro(advertiseMode, txPowerLevel, connectable, duration)
                var data = createAdvertiseDataPro(content)
                mBluetoothAdapter.bluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback)
            }catch (e:Throwable){
                Logger.c("发送蓝牙广播错误：",e)
            }
        }else{
            Logger.e("伪蓝牙发送自定义数据不能为空")
        }
    }

    /**
     * The stop runs on a new thread after a 10 ms sleep and does nothing unless the flag is set.
     * The flag is cleared only after stopAdvertising returns without throwing.
     */
    fun stopSendRf24Broadcast() {
        Log.e(TAG, "**************** stopSendRf24Broadcast  *****************")
        object : Thread() {
            override fun run() {
                super.run()
                try {
                    Thread.sleep(10)
                    if (!isBluetoothLEAdverting) {
                        Log.e(TAG, "error stop operation")
                        return
                    }
                    Log.d(TAG, "stop")
                    mBluetoothAdapter.bluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback)
                    isBluetoothLEAdverting = false
                } catch (ex: Throwable) {
                    Log.e("${TAG} stop", ex.toString())
                }
            }
        }.start()
    }

    /**
     * Once WFTimeDelayUtil fires after the given duration, this stops advertising without checking
     * the flag. The flag is cleared before stopAdvertising is called, so it stays false even if
     * that call throws.
     */
    fun delayStopSendRf24Broadcast(duration:Int){
        WFTimeDelayUtil().start(duration,object : WFTimeDelayUtil.delayCallback{
            override fun callResponse() {
                try {
                    isBluetoothLEAdverting = false
                    mBluetoothAdapter.bluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback)
                }catch (e:Throwable){
                    Logger.c("停止蓝牙广播发送错误",e)
                }
            }
        })
    }
    /**
     * Shared by every start and stop call, so stopAdvertising with this callback stops whichever
     * advertisement was started last.
     */
    private val mAdvertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            super.onStartSuccess(settingsInEffect)
            isBluetoothLEAdverting = true
            Log.e(TAG, "开启广播成功")
        }
        override fun onStartFailure(errorCode: Int) {
            super.onStartFailure(errorCode)
            // The flag is set on failure as well as on success, so a later send first issues a
            // stop in either case. The codes are only logged.
            isBluetoothLEAdverting = true
            when (errorCode) {
                ADVERTISE_FAILED_DATA_TOO_LARGE -> {
                    Log.e(TAG, "开启广播失败 数据长度太大" + errorCode)
                }
                ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> {
                    Log.e(TAG, "开启广播失败 太多广播实例" + errorCode)
                }
                ADVERTISE_FAILED_ALREADY_STARTED -> {
                    Log.e(TAG, "开启广播失败 其它数据广播中" + errorCode)
                }
                ADVERTISE_FAILED_INTERNAL_ERROR -> {
                    Log.e(TAG, "开启广播失败 广播时长出差" + errorCode)
                }
                ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> {
                    Log.e(TAG, "开启广播失败 不支持的特性" + errorCode)
                }
            }

        }
    }

    companion object {
        private const val TAG = "WFBLE"
        private var sInstance: BluetoothManager? = null

        val UUID_SERVICE_HEADER_SIZE = 2
        val LONG_UUID_LENGHT = 16
        val SHORT_UUID_LENGHT = 2
        val DATA_LENGHT = 24

        /**
         * 获取单例对象
         */
        @JvmStatic
        fun getInstance(): BluetoothManager {
            // Double-checked creation under the class lock, so only one instance is built even if
            // first calls race.
            if (sInstance == null) {
                synchronized(BluetoothManager::class.java) {
                    if (sInstance == null) {
                        sInstance = BluetoothManager()
                    }
                }
            }
            return sInstance!!
        }

        /**
         * Low-latency mode and high transmit power are fixed here, and timeoutMillis is not
         * applied.
         */
        private fun createAdvSettings(connectable: Boolean, timeoutMillis: Int): AdvertiseSettings {
            val builder = AdvertiseSettings.Builder()
            builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            builder.setConnectable(connectable)
            // A timeout of 0 means the platform keeps advertising until stopAdvertising is called,
            // so ending it is left to the stop methods.
            builder.setTimeout(0)
            return builder.build()
        }

        private fun createAdvSettingsPro(
            advertiseMode: Int,
            txPowerLevel: Int,
            connectable: Boolean,
            timeoutMillis: Int
        ): AdvertiseSettings {
            val builder = AdvertiseSettings.Builder()
            builder.setAdvertiseMode(advertiseMode)
            builder.setTxPowerLevel(txPowerLevel)
            builder.setConnectable(connectable)
            builder.setTimeout(0)
            return builder.build()
        }

        /**
         * Splits the 48-character hex string into three parts. Characters 0 to 32 hold a 16-byte
         * service UUID, characters 32 to 36 hold a 2-byte UUID that keys the service data, and
         * characters 36 to 48 hold the 6 data bytes. Each UUID part goes through uuidFormat, so
         * its bytes are reversed.
         */
        private fun createAdvertiseData(content: String): AdvertiseData {
            Logger.v("广播数据:$content")
            val builder = AdvertiseData.Builder()
            var uuidLong = uuidFormat(
                content.subSequence(
                    0,
                    LONG_UUID_LENGHT * 2
                ).toString()
            )
            var uuidShort = uuidFormat(
                content.subSequence(
                    LONG_UUID_LENGHT * 2,
                    (LONG_UUID_LENGHT + SHORT_UUID_LENGHT) * 2
                ).toString()
            )
            var uuidData = content.subSequence(
                (LONG_UUID_LENGHT + SHORT_UUID_LENGHT) * 2,
                DATA_LENGHT * 2
            ).toString()
            Logger.v("uuid:$uuidLong uuid:$uuidShort data:$uuidData")
            builder.addServiceUuid(ParcelUuid.fromString(uuidLong.uppercase(Locale.getDefault())))
            builder.addServiceData(
                ParcelUuid.fromString(uuidShort.uppercase(Locale.getDefault())),
                HexUtils.hexStrToByteArr(uuidData)
            )
            return builder.build()
        }

        /**
         * Each element must be a JSONObject with a string "type". "uuid" adds every entry of
         * "uuids" as a service UUID, "service" adds the "data" hex under "uuid", and
         * "manufacturer" adds the "manufacturerData" hex under the integer "manufacturerId".
         * Elements of any other type are skipped.
         */
        private fun createAdvertiseDataPro(content: JSONArray): AdvertiseData {
            val builder = AdvertiseData.Builder()
            var contentLength = content.length()
            for (i in 0..contentLength-1){
                var  jsonObject = content[i] as JSONObject
                var type = jsonObject["type"] as String
                if(type == "uuid") {
                    val uuids = jsonObject.getJSONArray("uuids")
                    var uuidLength = uuids.length()
                    for (j in 0..uuidLength - 1) {
                        val uuid = uuidFormat(uuids[j] as String)
                        builder.addServiceUuid(ParcelUuid.fromString(uuid.uppercase(Locale.getDefault())))
                    }
                }else if(type == "service"){
                    var uuid = jsonObject["uuid"] as String
                    var uuidDescript = uuidFormat(
                        uuid
                    )
                    var uuidData = jsonObject["data"] as String
                    val byteArr = HexUtils.hexStrToByteArr(uuidData)
                    builder.addServiceData(
                        ParcelUuid.fromString(uuidDescript.uppercase(Locale.getDefault())),
                        byteArr
                    )
                } else if(type == "manufacturer") {
                    var manufacturerId = jsonObject["manufacturerId"] as Int
                    var manufacturerData = jsonObject["manufacturerData"] as String
                    builder.addManufacturerData(manufacturerId, HexUtils.hexStrToByteArr(manufacturerData))
                }
            }
            return builder.build()
        }

        /**
         * Reads the hex as bytes in reverse order to build a UUID string. A 32-character input
         * becomes 8-4-4-4-12 groups. A 4-character input is placed into the Bluetooth base UUID,
         * so "ABCD" gives "0000cdab-0000-1000-8000-00805f9b34fb". Any other length yields the
         * all-zero UUID.
         */
        private fun uuidFormat(uuid: String): String {
            return if(uuid.length == LONG_UUID_LENGHT*2){
                var pureUuid = HexUtils.hexStrToByteArr(uuid)
                var uuidString = StringBuilder()
                for (i in LONG_UUID_LENGHT - 1 downTo 0) {
                    var hex = (pureUuid[i].toInt() and 0xFF).toString(16)
                    if (hex.length < 2) {
                        uuidString.append("0")
                    }
                    uuidString.append(hex)
                    // This value counts the bytes already appended minus one, so dashes follow the
                    // 4th, 6th, 8th and 10th bytes, which gives 8, 4, 4, 4 and 12 hex digits.
                    when (LONG_UUID_LENGHT - i - 1) {
                        3, 5, 7, 9 -> {
                            uuidString.append("-")
                        }
                    }
                }
                uuidString.toString()
            }else if(uuid.length == SHORT_UUID_LENGHT*2){
                var pureUuid = HexUtils.hexStrToByteArr(uuid)
                var uuidString = StringBuilder()
                uuidString.append("0000")
                for (i in SHORT_UUID_LENGHT - 1 downTo 0) {
                    // The mask turns a negative byte back into 0 to 255, and the zero padding
                    // keeps two digits per byte, so 0x0A becomes "0a".
                    var hex = (pureUuid[i].toInt() and 0xFF).toString(16)
                    if (hex.length < 2) {
                        uuidString.append("0")
                    }
                    uuidString.append(hex)
                }
                uuidString.append("-0000-1000-8000-00805f9b34fb")
                uuidString.toString()
            }else{
                "00000000-0000-0000-0000-000000000000"
            }
        }
    }
}
