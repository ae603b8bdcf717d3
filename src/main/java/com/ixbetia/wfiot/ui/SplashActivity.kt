/*
 * Sets up the app-wide manager singletons with the application context, then asks
 * PermissionManager for all permissions. The home page is opened only from that request's
 * callback. Permission results that reach this activity are passed on to
 * PermissionManager.checkPermissionsResult. Every manager is initialised before MainActivity can
 * start.
 */
package com.ixbetia.wfiot.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.ixbetia.libmap.MapManager
import com.ixbetia.wfiot.persenter.BluetoothManager
import com.ixbetia.wfiot.persenter.FileManager
import com.ixbetia.wfiot.persenter.PageManager
import com.ixbetia.wfiot.persenter.PermissionManager
import com.ixbetia.wfiot.persenter.PushManager
import com.ixbetia.wfiot.persenter.ScannerManager
import com.ixbetia.wfiot.persenter.StorageManager
import com.ixbetia.wfiot.persenter.WIFIManager
import com.ixbetia.wfiot.utils.internet.FileDownloadHelper
import com.ixbetia.wfiot.utils.internet.HttpURLConnectionDownloadHelper
import com.ixbetia.wfiot.utils.log.Logger

/**
 * 启动页：初始化各个管理器，申请权限后打开首页
 * It is also started again to restart the app (reload, appReload, setLanguage).
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = applicationContext
        // FileManager unpacks the H5 bundle when www has no index.html; PageManager dismisses any
        // page left from before.
        FileManager.getInstance().init(context)
        PageManager.getInstance().init(context)
        StorageManager.getInstance().init(context)
        PermissionManager.getInstance().init(context)
        BluetoothManager.getInstance().init(context)
        WIFIManager.getInstance().init(context)
        MapManager.getInstance().init(context)
        ScannerManager.getInstance().init(context)
        PushManager.getInstance().init(context)
        // Each time the splash is created, FileDownloadHelper gets a new
        // HttpURLConnectionDownloadHelper as its download implementation.
        FileDownloadHelper.getInstance().init(HttpURLConnectionDownloadHelper())

        // MainActivity starts only once the permission request has been settled. finish() then
        // drops the splash from the back stack, so Back from the home page cannot land here.
        PermissionManager.getInstance().requestAllPermission(this) {
            Logger.v("打开首页")
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The answers are handed on after super so that PermissionManager sees the outcome of the
        // request it issued with this activity.
        PermissionManager.getInstance().checkPermissionsResult(requestCode, permissions, grantResults)
    }
}
