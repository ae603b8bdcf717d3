package com.ixbetia.libsmartconfig

/**
 * startAirKiss returns nothing; the random code is delivered through callback.
 */
interface IAirKissController {


    /**
     * 配置超时，interval
     */
    fun setConfig(timeout: Int?, interval: Int?)

    /**
     * 开始智能配置的方法
     * return：
     *      return random code
     */
    fun startAirKiss(ssid: String, password: String, callback: (randomCode: Int) -> Unit)

    /**
     * 结束智能配置的方法
     */
    fun stopAirKiss()
}
