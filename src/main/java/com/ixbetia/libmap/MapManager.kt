/*
 * Wraps Baidu map SDK setup and one-shot location fixes behind a singleton, and launches
 * BaiduMapActivity for a location pick. init sets up the SDK and a LocationClient, then requests
 * one fix. getLocation registers a listener that converts the BDLocation into a WFGpsLocation,
 * calls the callback, then unregisters itself and stops the client. startMapActivity stores one
 * pick callback and opens the map screen for a result. The host activity must pass its
 * onActivityResult arguments to handleMapSelectResult, which delivers the picked location or null
 * and clears the stored callback.
 */
package com.ixbetia.libmap

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.common.BaiduMapSDKException
import com.ixbetia.libmap.bean.WFGpsLocation

import kotlin.jvm.JvmStatic

/**
 * Process-wide singleton. init must run first, because checkPermission dereferences mContext
 * with !!. Without a location client (init failed) getLocation reports the error and stop does
 * nothing.
 */
class MapManager private constructor(){
    /**
     * Stays null until init creates it, and init catches only BaiduMapSDKException, so a failed
     * init leaves it null.
     */
    var mLocationClient: LocationClient? = null
    /**
     * checkPermission requires both entries to be granted.
     */
    private val permissionList = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    )
    private var mLocationIcon:Bitmap? = null
    private var mContext:Context? = null
    private var mHandler:Handler? = null
    /**
     * Set only when startMapActivity actually launches the map screen, and cleared after one
     * result.
     */
    private var mCallback:((WFGpsLocation?)->Unit)? = null

    companion object {
        val LOCATION_KEY = "location"
        /**
         * handleMapSelectResult recognises the map screen's result by this request code.
         */
        val ACTIVITY_REQUEST_CODE = 27764
        /**
         * Passed to requestPermissions, so the host's permission callback sees this code.
         */
        val PERMISSION_REQUEST_CODE = 12472
        private const val CHINA = "中国"

        /**
         * Volatile lets a thread that passes the outer null check see a fully built instance. The
         * inner check inside the lock stops two threads that both saw null from creating two
         * instances.
         */
        @Volatile
        private var sInstance:MapManager? = null

        @JvmStatic
        fun getInstance():MapManager{
            if(sInstance == null){
                synchronized(MapManager::class.java){
                    if(sInstance == null){
                        sInstance = MapManager()
                    }
                }
            }
            return sInstance!!
        }
    }

    fun init(context:Context) {
        // The application context outlives any activity that calls init.
        mContext = context.applicationContext
        mHandler =  Handler(Looper.getMainLooper())
        //隐私政策说明
        SDKInitializer.setAgreePrivacy(mContext, false)
        //初始化百度地图SDK
        try {
            // If initialize or a setter before the client is created throws, mLocationClient stays
            // null and getLocation reports the error.
            SDKInitializer.initialize(mContext)
            //设置经纬度坐标类型
            SDKInitializer.setCoordType(CoordType.BD09LL)
            //开启HTTPS
            SDKInitializer.setHttpsEnable(true)

            mLocationClient = LocationClient(context)
            val mOption = LocationClientOption()
            //可选，设置定位模式，默认高精度
            //LocationMode.Hight_Accuracy：高精度；
            //LocationMode. Battery_Saving：低功耗；
            //LocationMode. Device_Sensors：仅使用设备；
            mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)
            //可选，设置返回经纬度坐标类型，默认gcj02
            mOption.setCoorType("bd09ll")
            //可选，设置发起定位请求的间隔，int类型，单位ms
            mOption.setScanSpan(0)
            //可选，设置是否使用gps，默认false
            mOption.setOpenGps(true)
            //可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果，默认false
            mOption.isLocationNotify = true
            //可选，定位SDK内部是一个service，并放到了独立进程。
            // 设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)
            mOption.setIgnoreKillProcess(false)
            //可选，设置是否忽略缓存异常
            mOption.SetIgnoreCacheException(false)
            //可选
            //如果设置了该接口，首次启动定位时，会先判断当前Wi-Fi是否超出有效期，若超出有效期，会先重新扫描Wi-Fi，然后再定位。
            mOption.setWifiCacheTimeOut(5 * 60 * 1000)
            //可选，设置是否需要过滤GPS仿真结果，默认需要，即参数为false
            mOption.setEnableSimulateGps(false)
            //可选，设置是否需要地址信息，默认不需要
            mOption.setIsNeedAddress(true)

            // Because the listener stops the client after its first location, each start yields
            // one fix.
            mLocationClient!!.setLocOption(mOption)

            //主动触发一次定位
            getLocation() {

            }
        } catch (e: BaiduMapSDKException) {
            Log.e("BaiduMapSDKException", e.toString())
        }
    }

    /**
     * Each call registers its own listener before starting the client, and the callback later runs
     * on whatever thread the SDK delivers it on.
     */
    fun getLocation(callback: ((WFGpsLocation?)->Unit) ) {
        // Without permission or a location client the callback runs synchronously with a
        // non-null location carrying only errorMsg.
        if(!checkPermission() || mLocationClient == null){
            //如果没有定位权限，则返回定位失败信息
            val locationError = WFGpsLocation()
            locationError.errorMsg = "无法定位"
            callback.invoke(locationError)
            return
        }
        //注册监听函数
        mLocationClient!!.registerLocationListener(object : BDAbstractLocationListener(){
            // Runs the callback before unregistering and stopping, so the callback always sees the
            // client still running.
            override fun onReceiveLocation(location: BDLocation) {

                val loc = WFGpsLocation()
                loc.address = location.addrStr
                loc.country = location.country
                loc.countryCode = location.countryCode
                loc.province = location.province
                loc.city = location.city
                loc.cityCode = location.cityCode
                loc.district = location.district
                loc.street = location.street
                loc.streetNumber = location.streetNumber
                loc.adCode = location.adCode
                loc.latitude = location.latitude
                loc.longitude = location.longitude
                // The coordinate type comes from the fix itself, and the option set in init asks
                // for bd09ll.
                loc.coorType = location.coorType

                //返回结果
                callback.invoke(loc)

                //取消注册
                mLocationClient!!.unRegisterLocationListener(this)
                //停止定位
                mLocationClient!!.stop()
            }

        })
        mLocationClient!!.start()

    }

    /**
     * Does nothing when init never created a client.
     */
    fun stop(){
        mLocationClient?.stop()

    }

    /**
     * Below Android M, permissions are granted at install time, so this returns true. On M and
     * above, for example, coarse granted but fine denied returns false. It throws if init has not
     * set mContext.
     */
    fun checkPermission(): Boolean {
                //校验权限
                if(permissionList.isNotEmpty()){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        for (permission: String in permissionList) {
                            if(mContext!!.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
                                return false
                            }
                        }
                    }
                    return true
                }else{
                    return true
                }

    }

    /**
     * The intent is built from the application context saved by init. Without permission on M and
     * above, it only requests permissions and drops this callback, so the caller must call again
     * after a grant. Below M, checkPermission is always true, so that branch never runs.
     */
    fun startMapActivity(activity:Activity,callback: ((WFGpsLocation?) -> Unit)){
        if(checkPermission()){
            //跳转map activity
            val mapIntent = Intent(mContext,BaiduMapActivity::class.java)
            activity.startActivityForResult(mapIntent, ACTIVITY_REQUEST_CODE)
            mCallback = callback
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            activity.requestPermissions(permissionList, PERMISSION_REQUEST_CODE)
        }



    }

    fun handleMapSelectResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The map screen's results: those with its action, and one without data when the back key
        // closed it; any other result is ignored.
        if(requestCode == ACTIVITY_REQUEST_CODE || MapActivity.WF_MAP_ACTION == data?.action){
            // With no stored callback, for example a second result after one was already
            // delivered, nothing happens.
            if(mCallback != null){
                if(resultCode == Activity.RESULT_OK){
                    // A missing extra is cast to null, so the callback can receive null even on
                    // RESULT_OK.
                    mCallback!!.invoke(data?.getSerializableExtra(LOCATION_KEY) as WFGpsLocation?)
                }else{
                    mCallback!!.invoke(null)
                }
                // Clearing the callback ensures it fires at most once per launch.
                mCallback = null
            }

        }
    }

}
