/*
 * Wraps the Android Wi-Fi service in one shared object that lists scan results, joins a named
 * network and reads details of the current connection. Callers must call init once with a context
 * before the other members, since most of them dereference the stored WifiManager with !!.
 * connectTo chooses a path by SDK level: before Q it reuses or saves a WifiConfiguration and
 * enables it on a background thread, and from Q on it files a NetworkRequest built from a
 * WifiNetworkSpecifier. Attempts that get started end in waitForWiFiSwitch, which polls the
 * current SSID and IP on the main-looper handler. Early failures post false to the caller through
 * that same handler.
 */
package com.ixbetia.wfiot.persenter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.Log

import com.ixbetia.wfiot.R
import com.ixbetia.wfiot.model.WiFiInfo
import com.ixbetia.wfiot.utils.internet.NetworkUtils
import com.ixbetia.wfiot.utils.log.Logger

import java.util.ArrayList

import org.jetbrains.anko.doAsync

/**
 * The connect callback gets true once the device is on the wanted SSID with an address, and false
 * on failure or timeout.
 */
private typealias CallBack = (Boolean)->Unit

/**
 * The private constructor means instances come only from getInstance.
 */
class WIFIManager private constructor() {

    companion object {
        /**
         * Holds the one instance that getInstance creates.
         */
        private var sInstance: WIFIManager? = null
        /**
         * waitForWiFiSwitch starts at retry 0 and keeps polling while retry <= 20, so it makes up
         * to 21 checks. At the default interval of 1000 ms, that is about 21 seconds before it
         * reports false.
         */
        var CHECK_CONNECTION_MAX_RETRY_TIME = 20
            private set
        /**
         * Delay in milliseconds before each poll in waitForWiFiSwitch.
         */
        var CHECK_CONNECTION_INTERVAL: Long = 1000
            private set

        @JvmStatic
        fun getInstance(): WIFIManager {
            // The instance is checked once without the lock and again inside it, so the lock is
            // only taken while no instance exists yet.
            if (sInstance == null) {
                synchronized(WIFIManager::class.java) {
                    if (sInstance == null) {
                        sInstance = WIFIManager()
                    }
                }
            }
            return sInstance!!
        }

        /**
         * createWifiConfig has no branch for WIFICIPHER_INVALID, so that type yields a config with
         * only the SSID set and every allowed set cleared.
         */
        enum class WifiCipherType {
            WIFICIPHER_WEP,
            WIFICIPHER_WPA,
            WIFICIPHER_NOPASS,
            WIFICIPHER_INVALID
        }

    }

    /**
     * Set by init to the application context, which is used to reach system services and start
     * activities.
     */
    internal var mContext: Context? = null
    /**
     * Stays null until init runs. Most methods use !!, so calling them earlier throws a
     * NullPointerException.
     */
    internal var mWifiManager: WifiManager? = null
    /**
     * Location permissions that checkPermission requires before scan results are read.
     */
    private val permissionList =
        arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    /**
     * Main-thread handler. Connection callbacks are posted through it, and the polling loop in
     * waitForWiFiSwitch runs on it, so those callbacks arrive on the main thread.
     */
    internal val mHandler = Handler(Looper.getMainLooper())


    /**
     * Keeps the application context rather than the given one, so the singleton does not hold on
     * to an Activity.
     */
    fun init(context: Context) {
        mContext = context.applicationContext
        mWifiManager = mContext!!.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        if (mWifiManager == null) {
            Logger.e("无法获取到WifiManager")
        }
    }

    /**
     * Reads the results of the last scan and does not start a new one. It returns an empty list
     * when the permission check fails, which includes a missing WifiManager, or when there are no
     * results. Otherwise each ScanResult becomes a WiFiInfo with its SSID, BSSID, frequency and
     * level.
     */
    fun getScanResults(): List<WiFiInfo> {
        if (!checkPermission()) {
            return ArrayList()
        }
        val scanResults = mWifiManager!!.scanResults
        if (scanResults.size > 0) {
            return scanResults.map { WiFiInfo(it.SSID, it.BSSID, it.frequency, it.level) }
        } else {
            return ArrayList()
        }
    }


    /**
     * Shorthand for an open network with an empty password.
     */
    fun connectTo(ssid: String, callback: CallBack) {
        connectTo(ssid, "", WifiCipherType.WIFICIPHER_NOPASS, callback)
    }

    /**
     * Passes tryClean as true, so on the pre-Q path an existing saved config for the SSID is
     * forgotten first and the connection is then retried.
     */
    fun connectTo(ssid: String, password: String, type: WifiCipherType, callback: CallBack) {
        connectTo(ssid, password, type, true, callback)
    }

    fun connectTo(
        ssid: String,
        password: String,
        type: WifiCipherType,
        tryClean: Boolean,
        callback: CallBack
    ) {
        // getSSID returns the name without quotes, so it compares directly with the caller's SSID.
        // The method still waits for a non-zero IP before reporting success.
        if (ssid == getSSID()) {
            Logger.v("不需要切换SSID")
            waitForWiFiSwitch(
                ssid,
                0
            ) { callback(it) }
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.e("CONNECTWIFI", "android Q")
            connectWIFIAfterQ(ssid, password, type, tryClean, callback)
        } else {
            Log.e("CONNECTWIFI", "android X")
            connectWIFIBeforeQ(ssid, password, type, tryClean, callback)
        }


    }

    /**
     * Runs on a doAsync background thread, and callbacks are sent back through mHandler. A saved
     * config with tryClean true is forgotten, and connectTo is retried after 1000 ms with tryClean
     * false. A saved config with tryClean false is enabled. With no saved config, a new one is
     * built, added and enabled. When enableNetwork returns false, the caller gets false at once.
     */
    fun connectWIFIBeforeQ(
        ssid: String,
        password: String,
        type: WifiCipherType,
        tryClean: Boolean,
        callback: CallBack
    ) {
        doAsync {
            val w = isExsits(ssid)
            if (w != null) {
                if (tryClean) {
                    Logger.v("$ssid 已经连接过,尝试清除")
                    forgetNetwork(w.networkId)
                    // The retry goes back through connectTo, so the already-connected check runs
                    // again. Passing false keeps the second pass from forgetting the network
                    // again, which prevents a loop.
                    mHandler.postDelayed(
                        {
                            connectTo(ssid, password, type, false, callback)
                        },
                        1000
                    )
                } else {
                    val enable = mWifiManager!!.enableNetwork(w.networkId, true)
                    Logger.v("切换到 $ssid id:${w.networkId} status enable=$enable")
                    if (enable) {
                        waitForWiFiSwitch(
                            ssid,
                            0
                        ) { callback(it) }
                    } else {
                        mHandler.post {
                            callback(false)
                        }
                    }
                }
            } else {
                val config = createWifiConfig(ssid, password, type)
                if (config == null) {
                    Logger.e("创建不了 wifiConfig")
                    mHandler.post { callback(false) }
                } else {
                    // addNetwork returns the id the system assigns. Passing true to enableNetwork
                    // asks the system to connect to that network.
                    val netId = mWifiManager!!.addNetwork(config)
                    val enable = mWifiManager!!.enableNetwork(netId, true)
                    Logger.v("新连接 $ssid id:${netId} status enable=$enable")
                    if (enable) {
                        waitForWiFiSwitch(
                            ssid,
                            0
                        ) { callback(it) }
                    } else {
                        mHandler.post { callback(false) }
                    }
                }
            }
        }
    }

    /**
     * Fetched on each Q-path request and kept so that the previous callback can be unregistered.
     */
    internal var connectivityManager: ConnectivityManager? = null
    /**
     * The callback of the request this object currently has open, or null. It is replaced on each
     * new request and cleared in onUnavailable.
     */
    private var mNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * If Wi-Fi is off, it opens the system internet connectivity panel and reports false right
     * away, so the caller has to try again after the user acts. If a saved config for the SSID
     * exists, it reports false without trying. Otherwise it asks ConnectivityManager for that
     * specific network.
     */
    fun connectWIFIAfterQ(ssid: String, password: String, type: WifiCipherType, tryClean: Boolean,
                          callback: CallBack) {
        if (!mWifiManager!!.isWifiEnabled) {
            Log.e("CONNECTWIFI", "手动打开wifi")
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context, not from an Activity.
            mContext?.startActivity(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            mHandler.post {
                callback(false)
            }
        } else {
            doAsync {
                val w = isExsits(ssid)
                if (w != null) {
                    Log.e("CONNECTWIFI", "提示手动清除连接纪录")
                    mHandler.post { callback(false) }
                } else {
                    Log.e("CONNECTWIFI", "连接1")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Log.e("CONNECTWIFI", "连接建议成功")
                        // An open network gets no passphrase, any other a WPA2 one. tryClean is not
                        // used here.
                        var wifiNetworkSpecifierBuilder = WifiNetworkSpecifier.Builder()
                            .setSsid(ssid)
                        if (type != WifiCipherType.WIFICIPHER_NOPASS) wifiNetworkSpecifierBuilder.setWpa2Passphrase(password)
                        var wifiNetworkSpecifier = wifiNetworkSpecifierBuilder.build()
                        // The request matches only Wi-Fi networks that fit the specifier. Removing
                        // NET_CAPABILITY_INTERNET means the network is not required to provide
                        // internet access.
                        val networkRequest = NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .setNetworkSpecifier(wifiNetworkSpecifier)
                            .build()
                        connectivityManager = mContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
                            override fun onLosing(network: Network, maxMsToLive: Int) {
                                super.onLosing(network, maxMsToLive)
                                Log.e("CONNECTWIFI", "onLosing")
                            }

                            override fun onLost(network: Network) {
                                super.onLost(network)
                                Log.e("CONNECTWIFI", "onLost")
                            }

                            // The Network object is not used. Success is judged by polling the
                            // SSID and IP, the same way the pre-Q path does it.
                            override fun onAvailable(network: Network) {
                                waitForWiFiSwitch(
                                    ssid,
                                    0
                                ) {
                                    Log.e("CONNECTWIFI", "连接WiFi成功")
                                    callback(it)
                                }
                            }
                            override fun onUnavailable() {
                                Log.e("CONNECTWIFI", "连接WiFi失败" )
                                // Android has released this request already; it must not be released twice.
                                if (mNetworkCallback === this) mNetworkCallback = null
                                mHandler.post {
                                    callback(false)
                                }
                            }
                        }
                        // The previous request is released, so requests do not pile up.
                        mNetworkCallback?.let { connectivityManager!!.unregisterNetworkCallback(it) }
                        // The callback is stored before requestNetwork, so the next call can
                        // release this request.
                        mNetworkCallback = networkCallback
                        connectivityManager!!.requestNetwork(networkRequest, networkCallback)
                    }
                }
            }
        }
    }


    /**
     * Runs on the caller's thread and removes the saved config for the SSID, if there is one.
     */
    fun disconnect(ssid: String) {
        val w = isExsits(ssid)
        if (w != null) {
            forgetNetwork(w.networkId)
        } else {
            Logger.v("不需要清除${ssid}")
        }
    }


    /**
     * Saved configs store the SSID wrapped in double quotes, so the comparison adds them; for
     * example, Home is matched as "Home". It returns the first match, or null.
     */
    internal fun isExsits(ssid: String): WifiConfiguration? {
        val existingConfigs = mWifiManager!!.configuredNetworks
        for (existingConfig in existingConfigs) {
            if (existingConfig.SSID == "\"" + ssid + "\"") {
                return existingConfig
            }
        }
        return null
    }

    /**
     * Calls WifiManager's forget method through reflection with a null listener. Any failure is
     * only logged. removeNetwork then runs regardless, and before O the change is persisted with
     * saveConfiguration.
     */
    internal fun forgetNetwork(netId: Int) {
        try {
            val pMethod = WifiManager::class.java.getDeclaredMethod("forget", Integer.TYPE, Class.forName("android.net.wifi.WifiManager\$ActionListener"))
            pMethod.invoke(mWifiManager, netId, null)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            Logger.c("反射执行forget方法失败", e)
        }
        mWifiManager!!.removeNetwork(netId)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mWifiManager!!.saveConfiguration()
        }
    }

    /**
     * Starts from cleared allowed sets and a quoted SSID, then sets only the fields for the chosen
     * type.
     */
    internal fun createWifiConfig(ssid: String, password: String, type: WifiCipherType): WifiConfiguration {
        val config = WifiConfiguration()
        config.allowedAuthAlgorithms.clear()
        config.allowedGroupCiphers.clear()
        config.allowedKeyManagement.clear()
        config.allowedPairwiseCiphers.clear()
        config.allowedProtocols.clear()
        config.SSID = "\"" + ssid + "\""

        if (type == WifiCipherType.WIFICIPHER_NOPASS) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        } else if (type == WifiCipherType.WIFICIPHER_WEP) {
            // An empty WEP password leaves wepKeys[0] unset. A hex key is stored as given, and any
            // other key is quoted so it is read as ASCII. For example, 0123456789 is stored raw,
            // while abc12 becomes "abc12".
            if (!TextUtils.isEmpty(password)) {
                if (isHexWepKey(password)) {
                    config.wepKeys[0] = password
                } else {
                    config.wepKeys[0] = "\"" + password + "\""
                }
            }
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            config.wepTxKeyIndex = 0
        } else if (type == WifiCipherType.WIFICIPHER_WPA) {
            // The WPA passphrase is always quoted. The config allows TKIP and CCMP ciphers under
            // both the RSN and WPA protocols.
            config.preSharedKey = "\"" + password + "\""
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
            config.status = WifiConfiguration.Status.ENABLED
        }

        return config
    }

    /**
     * When Wi-Fi is off, it asks the user through a dialog. Cancel, or dismissing the dialog by
     * cancelling, reports false. OK requests Wi-Fi on and reports the state read immediately
     * afterwards. When Wi-Fi is already on, it reports true without a dialog.
     */
    fun turnOnWifi(activity: Activity, callback: (on: Boolean) -> Unit) {
        if (!mWifiManager!!.isWifiEnabled) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.enable_wifi)
                .setMessage(R.string.need_to_turn_on_wifi)
                .setNegativeButton(R.string.cancel) { dialog, which ->
                    callback(false)
                }
                .setOnCancelListener { callback(false) }
                .setPositiveButton(R.string.ok) { dialog, which ->
                    mWifiManager!!.isWifiEnabled = true
                    callback(mWifiManager!!.isWifiEnabled)
                }.show()
        } else {
            callback(mWifiManager!!.isWifiEnabled)
        }
    }

    fun isWiFiEnable(): Boolean {
        return mWifiManager!!.isWifiEnabled
    }

    /**
     * Converts the DHCP gateway integer to a dotted address. It returns null before init.
     */
    fun getGateway(): String? {
        return mWifiManager?.let { NetworkUtils.intToInetAddress(mWifiManager!!.dhcpInfo.gateway)
            ?.hostAddress }
    }

    fun getIpAddress(): String? {
        return mWifiManager?.let { NetworkUtils.intToInetAddress(mWifiManager!!.connectionInfo.ipAddress)
            ?.hostAddress }
    }

    fun getMacAddress(): String? {
        return mWifiManager?.connectionInfo?.macAddress
    }

    fun getSSID(): String? {
        // Returns null before init or when there is no connection info.
        var ssid = mWifiManager?.connectionInfo?.ssid ?: return null
        if (ssid != null) {
            // Drops the first and last character, the quotes the system puts around the SSID. This
            // matches the quoted form used in isExsits and createWifiConfig.
            ssid = ssid.substring(1, ssid.length - 1)
        }
        return ssid
    }

    /**
     * True only when PermissionManager reports both location permissions as granted and init
     * obtained a WifiManager.
     */
    fun checkPermission() = PermissionManager.getInstance().checkPermission(permissionList) && mWifiManager != null

    /**
     * Each call posts one check after CHECK_CONNECTION_INTERVAL. Because every retry comes from a
     * new handler message, the stack does not grow. For example, retry 0 through 20 produce 21
     * checks, and retry 21 posts false.
     */
    internal fun waitForWiFiSwitch(
        ssid: String,
        retry: Int,
        callback: (Boolean) -> Unit
    ) {
        if (retry <= CHECK_CONNECTION_MAX_RETRY_TIME) {
            mHandler.postDelayed({
                if (ssid == getSSID() && getIpAddress() != "0.0.0.0") {
                    Logger.v("连接 $ssid 成功 ${getIpAddress()}")
                    callback(true)
                } else {
                    Logger.v("连接 $ssid 失败 ${getIpAddress()}")
                    waitForWiFiSwitch(
                        ssid, retry + 1,
                        callback
                    )
                }
            }, CHECK_CONNECTION_INTERVAL)
        } else {
            Logger.v("连接 $ssid 超时")
            mHandler.post {
                callback(false)
            }
        }
    }

    /**
     * For example, 10 hex characters pass. Ten characters that include a g fail in isHex, and a
     * length of 13 fails before any character is checked.
     */
    private fun isHexWepKey(wepKey: String): Boolean {
        val len = wepKey.length
        // WEP-40, WEP-104, and some vendors using 256-bit WEP (WEP-232?)
        return if (len != 10 && len != 26 && len != 58) {
            false
        } else isHex(wepKey)
    }

    /**
     * Scans from the last character to the first and returns false at the first character outside
     * 0-9, A-F or a-f.
     */
    private fun isHex(key: String): Boolean {
        for (i in key.length - 1 downTo 0) {
            val c = key[i]
            if (!(c in '0'..'9' || c in 'A'..'F' || c in 'a'..'f')) {
                return false
            }
        }
        return true
    }

}
