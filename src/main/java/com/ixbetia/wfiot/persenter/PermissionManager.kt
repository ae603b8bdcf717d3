/*
 * Keeps the app's manifest-declared permissions and checks or requests them at runtime. init must
 * run first: it stores the application context and loads the list of requested permissions.
 * requestAllPermission walks that list and asks the activity for every permission still missing.
 * The caller's callback is held until checkPermissionsResult sees the matching request code.
 */
package com.ixbetia.wfiot.persenter

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.ixbetia.wfiot.utils.log.Logger

class PermissionManager {
    private var mContext: Context? = null
    /**
     * Filled by init from the package info. If the lookup fails it stays empty, so
     * requestAllPermission finds nothing missing and calls back at once.
     */
    internal var mRequestedPermissionsList: Array<String?> = arrayOf()
    private var mCallback: (() -> Unit)? = null
    fun init(context: Context) {
        mContext = context.applicationContext
        try {
            val packageInfo = mContext!!.packageManager.getPackageInfo(mContext!!.packageName, PackageManager.GET_PERMISSIONS)
            mRequestedPermissionsList = packageInfo!!.requestedPermissions ?: arrayOf()
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.logThrowable("获取权限列表失败",e)
        }
    }

    /**
     * Returns true only if every given permission is granted. An empty array counts as granted,
     * and so does anything below API 23, where runtime checks do not exist.
     */
    fun checkPermission(permissions: Array<String>): Boolean {
        if (permissions.isEmpty()) {
            return true
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions.forEach {
                if (mContext!!.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }
        return true
    }

    fun requestAllPermission(activity: Activity,callback: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val noPermissions = ArrayList<String>()
            for (i in mRequestedPermissionsList.indices) {
                Logger.v("检查权限：${mRequestedPermissionsList[i]}")
                val permission = mRequestedPermissionsList[i]
                // Collects each declared permission not yet granted; e.g. with CAMERA granted and
                // LOCATION denied, only LOCATION goes into the request.
                if (!(permission != null
                            && mContext!!.checkSelfPermission(
                        permission
                    ) == PackageManager.PERMISSION_GRANTED)
                ) {
                    noPermissions.add(mRequestedPermissionsList[i]!!)
                }
            }
            if (noPermissions.size > 0) {
                // Stored before the dialog opens so checkPermissionsResult can run it later; a
                // second request made before then overwrites it.
                mCallback = callback
                activity.requestPermissions(
                    noPermissions.toTypedArray(),
                    PERMISSION_REQUEST_CODE
                )
            } else {
                callback()
            }
        } else {
            callback()
        }
    }

    fun checkPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                // The pending callback runs whatever grantResults hold and is then cleared, so a
                // repeated result with this code does nothing.
                mCallback?.also {
                    it()
                    mCallback = null
                }
            }
        }
    }

    companion object {
        private var PERMISSION_REQUEST_CODE = 27364
        private var sInstance: PermissionManager? = null
        @JvmStatic
        fun getInstance(): PermissionManager =
            sInstance ?: synchronized(PermissionManager::class.java) {
                sInstance ?: PermissionManager().also { sInstance = it }
            }
    }
}
