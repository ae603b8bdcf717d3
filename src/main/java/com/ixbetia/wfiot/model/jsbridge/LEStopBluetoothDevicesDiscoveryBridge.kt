/*
 * Exposes a page-callable action that asks the shared BLEManager singleton to stop scanning for
 * nearby BLE peripherals. Whatever result object the manager reports is then relayed to the page
 * callback.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.BLEManager
import com.ixbetia.wfiot.ui.IWebViewActivity

/**
 * 停止搜寻附近的蓝牙外围设备。
 *
 * @param mView IWebViewActivity 实例
 */
@JsBridgeApi
class LEStopBluetoothDevicesDiscoveryBridge(mView: IWebViewActivity) :
    JsBridge(mView) {
    override fun invoke(
        data: Any,
        callback: ValueCallback
    ) {
        BLEManager.getInstance().stopBluetoothDevicesDiscovery(
            mView.applicationContext,
            object :
                BLEManager.BLEStopDevicesDiscoveryCallbacck {
                // The result object may be null and is passed on unchanged.
                override fun callResponse(obj: Any?) {
                    // 结果回调需在主线程中返回给页面
                    mView.activity.runOnUiThread { callback(obj) }
                }
            }
        )
    }

    /**
     * This is the name the page uses to call this action.
     */
    override fun getApiName() = "stopBluetoothDevicesDiscovery"
}
