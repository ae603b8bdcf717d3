/*
 * Shows a Baidu map where the user pans to pick a point, and returns the picked location to the
 * activity that started it. When panning stops, the map center is reverse-geocoded asynchronously;
 * the result fills an info window and overwrites mCurrentLocation. At creation, and on each
 * refresh click, a one-shot fix from MapManager centers the map and starts the same reverse
 * geocode. Confirming returns mCurrentLocation in a RESULT_OK intent carrying WF_MAP_ACTION, which
 * MapManager.handleMapSelectResult hands to the caller; cancelling returns RESULT_CANCELED. The
 * activity forwards its own resume, pause and destroy calls to the map view.
 */
package com.ixbetia.libmap

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.ixbetia.libmap.bean.WFGpsLocation

class BaiduMapActivity : MapActivity(),OnGetGeoCoderResultListener{
    private lateinit var mBaiduMap:BaiduMap
    private lateinit var mMapView:MapView
    private lateinit var mSearch: GeoCoder
    /**
     * Starts as a default WFGpsLocation, so confirming before any geocode succeeds returns only
     * its default values.
     */
    private var mCurrentLocation:WFGpsLocation = WFGpsLocation()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_baidu_map)
        mMapView = findViewById<MapView>(R.id.bmapView)!!
        mBaiduMap = mMapView.map

        mSearch = GeoCoder.newInstance()
        // The listener is set before any reverseGeoCode call can run, so every answer reaches
        // onGetReverseGeoCodeResult.
        mSearch.setOnGetGeoCodeResultListener(this)

        //地图定位控件
        mBaiduMap.isMyLocationEnabled = true
        //隐藏缩放控件
        mMapView.showZoomControls(false)
        //开启缩放比例尺
        mMapView.showScaleControl(true)
        mBaiduMap.setOnMapStatusChangeListener(object :BaiduMap.OnMapStatusChangeListener{
            //地图滑动开始
            override fun onMapStatusChangeStart(status: MapStatus?) {
                // Clearing when a drag starts removes the previous popup, so at most one info
                // window stays, for the latest center.
                mBaiduMap.clear()
            }

            //地图状态改变
            override fun onMapStatusChange(status: MapStatus) {
            }

            //地图滑动结束
            override fun onMapStatusChangeFinish(status: MapStatus) {
                markPosition(status)
                // status.target is the map center where the gesture ended; the geocode answer
                // arrives later in onGetReverseGeoCodeResult.
                markAddress(status)
            }

            override fun onMapStatusChangeStart(status: MapStatus, reason: Int) {
            }


        })
        refleshPosition()
    }


    override fun onDestroy() {
        super.onDestroy()
        mMapView.onDestroy()
        mBaiduMap.isMyLocationEnabled = false
        //释放检索实例
        mSearch.destroy()
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }

    override fun onGetGeoCodeResult(result: GeoCodeResult?) {
        TODO("not implemented")
    }

    override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
        // A missing or failed result leaves mCurrentLocation and the map unchanged, so confirm
        // still returns the last good address.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            return;
        }else{
           //创建InfoWindow展示的view
            val popupWindows = LayoutInflater.from(this).inflate(R.layout.wf_popup_windows_layout,null)
            val addressContext:TextView = popupWindows.findViewById<TextView>(R.id.context)!!
            addressContext.text = result.address
            //更新定位位置
            mCurrentLocation.address = result.address
            mCurrentLocation.latitude = result.location.latitude
            mCurrentLocation.longitude = result.location.longitude
            mCurrentLocation.country = result.addressDetail.countryName
            // String templates store the numeric codes as text, so countryCode 0 is stored as "0".
            mCurrentLocation.countryCode = "${result.addressDetail.countryCode}"
            mCurrentLocation.province = result.addressDetail.province
            mCurrentLocation.city = result.addressDetail.city
            mCurrentLocation.cityCode = "${result.cityCode}"
            mCurrentLocation.district = result.addressDetail.district
            mCurrentLocation.street = result.addressDetail.street
            mCurrentLocation.streetNumber = result.addressDetail.streetNumber
            mCurrentLocation.adCode = "${result.adcode}"
            // The coordinate-type label depends only on countryCode: 0 gives "bd09ll" and any
            // other value "wgs84".
            if(result.addressDetail.countryCode == 0){
                mCurrentLocation.coorType = "bd09ll"
            }else{
                mCurrentLocation.coorType = "wgs84"
            }
            Log.v("CITY CODE","${result.address} ${mCurrentLocation.countryCode}")
            //创建InfoWindow
            val info = InfoWindow(popupWindows,result.location,-70)
            //显示InfoWindow
            mBaiduMap.showInfoWindow(info)
        }
    }

    private fun markAddress(status: MapStatus){
        //反Geo检索
        mSearch.reverseGeoCode(ReverseGeoCodeOption().location(status.target))
    }

    private fun markPosition(status: MapStatus) {

    }

    /**
     * Each call asks MapManager for a new one-shot fix; the map moves only when the fix is
     * delivered.
     */
    private fun refleshPosition(){
        MapManager.getInstance().getLocation {
            // A fix that arrives after the screen is closed leaves its map and geocoder alone.
            if(it != null && !isDestroyed){
                val builder =  MapStatus.Builder()
                // For example, a fix at (39.9, 116.4) centers the map there at zoom level 15.
                builder.target(LatLng(it.latitude,it.longitude)).zoom(15f)
                val status:MapStatus = builder.build()
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(status))
                //标记当前位置
                markAddress(status)
            }
        }
    }

    /**
     * Looks up LocaleUtils.restoreLocale by name and calls it as a static method with the incoming
     * context. If the class or method is absent, or the call throws, the activity falls back to
     * the unchanged base context.
     */
    override fun attachBaseContext(newBase: Context?) {
        try{
            val cls = Class.forName("com.ixbetia.wfiot.utils.LocaleUtils")
            val method = cls.getDeclaredMethod("restoreLocale", Context::class.java)
            val context = method.invoke(null,newBase) as Context?
            super.attachBaseContext(context)
        }catch (t:Throwable){
            t.printStackTrace()
            super.attachBaseContext(newBase)
        }

    }

    /**
     * The View parameter matches the signature Android requires of onClick handlers declared in a
     * layout.
     */
    fun refleshPosistionClick(view: View) {
        refleshPosition()
    }

    fun cancel(view: View) {
        // Any result other than RESULT_OK makes handleMapSelectResult invoke the caller's callback
        // with null.
        val cancelIntent = Intent()
        cancelIntent.action = WF_MAP_ACTION
        setResult(Activity.RESULT_CANCELED,cancelIntent)
        finish()
    }

    fun comfirm(view: View) {
        val okIntent = Intent()
        okIntent.action = WF_MAP_ACTION
        // handleMapSelectResult reads this extra back with getSerializableExtra and casts it to
        // WFGpsLocation.
        okIntent.putExtra(MapManager.LOCATION_KEY,mCurrentLocation)
        setResult(Activity.RESULT_OK,okIntent)
        finish()
    }
}
