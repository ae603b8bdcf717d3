package com.ixbetia.wfiot.privacy

import android.content.Context
import android.content.pm.PackageManager
import com.ixbetia.wfiot.utils.log.Logger

object AppUtil {
    /**
     * The versionCode of the installed package, or 0 when it cannot be read.
     */
    @JvmStatic
    fun getAppVersionCode(context: Context): Int {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.c("获取版本号失败", e)
            0
        }
    }
}
