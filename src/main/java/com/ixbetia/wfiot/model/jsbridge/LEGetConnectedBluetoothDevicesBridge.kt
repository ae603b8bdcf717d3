/*
 * Reads the services array from a JSON request and hands it, with the application context, to
 * BLEManager's connected-devices query, relaying the reply to the JavaScript callback on the UI
 * thread.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.alibaba.fastjson.JSON
import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

@JsBridgeApi
class LEGetConnectedBluetoothDevicesBridge(mView: IWebViewActivity) : JsBridge(mView) {
    companion object{
        val KEY_SERVICES = "services";
    }

    /**
     * The payload must carry a services array: without it getJSONArray returns null, and the cast
     * to List throws before BLEManager is reached.
     */
    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        val jsonData = Json.parseObject(data.toString());
        // "services" is read as a list; element types are not checked here.
        val servicesUUIDs = JSON.parseObject(data.toString()).getJSONArray(KEY_SERVICES) as List<Any?>;

        //获取蓝牙列表

        BLEManager.getInstance().getConnectedBluetoothDevices(mView.getApplicationContext(), servicesUUIDs,object : BLEManager.BLEGetConnectedBluetoothDevicesCallback {
            override fun callResponse(obj: Any?) {
                mView.getActivity().runOnUiThread(Runnable { callback(obj) });
            }
        });
    }

    override fun getApiName(): String {
        return "getConnectedBluetoothDevices"
    }
}
