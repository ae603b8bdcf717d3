/*
 * Lists nearby Bluetooth LE devices in a plain ListView for as long as the page lives. onCreate
 * opens the adapter and starts discovery, then begins polling BLEManager's device list; onDestroy
 * ends the polling and stops discovery. Every call into BLEManager is wrapped so that its
 * exceptions are only logged and never close the page.
 */
package com.ixbetia.wfiot.scan

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.ListView
import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.utils.log.Logger
import org.json.JSONObject

/**
 * 附近的BLE设备列表
 * Discovery runs through BLEManager; the list shows its found devices as "name  address  rssi",
 * read again every REFRESH_INTERVAL ms, so the page's own found-device callback is left alone.
 */
class BLEScanActivity : AppCompatActivity() {
    private val TAG = "BLEScanActivity"

    private lateinit var mAdapter: ArrayAdapter<String>
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * The runnable reschedules itself after each refresh, so it keeps running until the
     * removeCallbacks in onDestroy; without that call it would keep posting after the page is
     * gone.
     */
    private val mRefresh = object : Runnable {
        override fun run() {
            refreshDevices()
            mHandler.postDelayed(this, REFRESH_INTERVAL)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
        val listView = ListView(this)
        listView.adapter = mAdapter
        setContentView(listView)

        startDiscovery()
        // The first refresh runs at once instead of waiting a full interval.
        mHandler.post(mRefresh)
    }

    override fun onDestroy() {
        super.onDestroy()
        mHandler.removeCallbacks(mRefresh)
        try {
            BLEManager.getInstance().stopBluetoothDevicesDiscovery(applicationContext) { res ->
                Logger.v(TAG, "停止搜索:$res")
            }
        } catch (e: Exception) {
            Logger.c(TAG, e)
        }
    }

    private fun startDiscovery() {
        val manager = BLEManager.getInstance()
        try {
            manager.openBluetoothAdapter(applicationContext, object : BLEManager.BLEAdapterSwitchCallback {
                override fun openResponse(res: Any?) {
                    Logger.v(TAG, "打开蓝牙适配器:$res")
                }

                override fun closeResponse(res: Any?) {}

                override fun availableResponse(res: Any?) {}
            })
            // Discovery is started right after the open request, without waiting for openResponse.
            manager.startBluetoothDevicesDiscovery(applicationContext, JSONObject()) { res ->
                Logger.v(TAG, "开始搜索:$res")
            }
        } catch (e: Exception) {
            Logger.c(TAG, e)
        }
    }

    private fun refreshDevices() {
        try {
            BLEManager.getInstance().getBluetoothDevices(applicationContext) { res ->
                val devices = (res as? JSONObject)?.opt("devices") as? List<*>
                val lines = ArrayList<String>()
                devices?.forEach {
                    val device = it as? JSONObject ?: return@forEach
                    val localName = device.optString("localName")
                    // optString gives an empty string for a missing key, so an empty localName
                    // falls back to name; e.g. localName "", name "Sensor", deviceId "AA:BB", rssi
                    // -60 shows "Sensor  AA:BB  -60", and a missing rssi shows 0.
                    val name = if (localName.isNotEmpty()) localName else device.optString("name")
                    lines.add(name + "  " + device.optString("deviceId") + "  " + device.optInt("rssi"))
                }
                // The list is rebuilt from scratch each time, so devices that are no longer
                // reported drop out.
                mAdapter.clear()
                mAdapter.addAll(lines)
            }
        } catch (e: Exception) {
            Logger.c(TAG, e)
        }
    }

    companion object {
        private const val REFRESH_INTERVAL = 1000L
    }
}
