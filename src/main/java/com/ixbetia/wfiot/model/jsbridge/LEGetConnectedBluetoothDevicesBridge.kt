package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

@JsBridgeApi
class LEGetConnectedBluetoothDevicesBridge(mView: IWebViewActivity) : JsBridge(mView) {
    companion object{
        val KEY_SERVICES = "services";
    }

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        val jsonData = Json.parseObject((data as Any?).toString());
        // "services" must hold a list. A null or non-list value makes this cast throw before any
        // Bluetooth call is made. Element types are not checked here.
        val servicesUUIDs = jsonData.getObject(KEY_SERVICES) as List<Any?>;

        //获取蓝牙列表

        BLEManager.getInstance().getConnectedBluetoothDevices(mView.getApplicationContext(), servicesUUIDs,object : BLEManager.BLEGetConnectedBluetoothDevicesCallback {
            override fun callResponse(obj: Any?) {
                // The reply is moved onto the UI thread before it reaches the page's callback.
                mView.getActivity().runOnUiThread(Runnable { callback(obj) });
            }
        });
    }

    override fun getApiName(): String {
        return "getConnectedBluetoothDevices"
    }
}
