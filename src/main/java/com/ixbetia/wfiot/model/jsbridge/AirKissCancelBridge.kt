/*
 * Handles airKissCancel: it ignores the payload, stops AirKiss on the shared AirKissManager and
 * replies null at once.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.libsmartconfig.AirKissManager
import com.ixbetia.wfiot.ui.IWebViewActivity

/**
 * 取消 AirKiss
 *
 * @param  paramMap 空
 *
 */
@JsBridgeApi
class AirKissCancelBridge(mView: IWebViewActivity) : JsBridge(mView) {

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        AirKissManager.getInstance().stopAirKiss()
        callback.invoke(null)
    }

    override fun getApiName() = "airKissCancel"

}
