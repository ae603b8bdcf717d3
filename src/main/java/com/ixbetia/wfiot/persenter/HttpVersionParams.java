/*
 * Builds the version-check request URL from four query values: H5 version, app build version, mode
 * and platform. The H5 version comes from the StorageManager cache key "H5Version". If that is
 * absent, it comes from the manifest meta-data H5_VERSION read through MainActivity, and any
 * exception falls back to "1.0.0". setH5Version writes the same key, so after it runs, later URLs
 * use the stored value.
 */
package com.ixbetia.wfiot.persenter;

import android.content.Context;

import com.ixbetia.wfiot.model.DeviceInfo;
import com.ixbetia.wfiot.ui.MainActivity;

import java.util.Objects;

class HttpVersionParams {
    static String url = "https://api.vendor.example/version/app/get?";

    public static String getUrl(Context context) {
        String h5Version = getH5Version(context);
        String appVersion = getAppVersion(context);
        String mode = getMode(context);
        String platform = getPlatform();
        // With H5 "1.0.0" and the shown BuildConfig, the result is url +
        // "h5Ver=1.0.0&appVer=3.22.23&mode=prod&platform=android".
        return url + "h5Ver=" + h5Version + "&" + "appVer=" + appVersion + "&" + "mode=" + mode + "&" + "platform=" + platform;
    }

    public static String getH5Version(Context context) {
        String h5Version;
        // The catch also covers a context that is not MainActivity (ClassCastException) and
        // missing application info (NullPointerException from requireNonNull).
        try {
            h5Version = StorageManager.getInstance().popCacheFromFile("H5Version");
            if (h5Version == null) {
                // 若从本地读取到的h5Version为空，则从APP的配置文件中取H5_VERSION参数
                h5Version = Objects.requireNonNull(((MainActivity) context).getApplicationInfoWithMetaData()).metaData.getString("H5_VERSION");
            }
        } catch (Exception e) {
            // 若本地没有对应配置，取一个默认值，以方便请求能正常发起
            h5Version = "1.0.0";
        }
        return h5Version;
    }


    public static void setH5Version(String h5Version) {
        StorageManager.getInstance().saveCacheAsFile("H5Version", h5Version);
    }

    public static String getAppVersion(Context context) {
        // Builds a whole DeviceInfo, including its StatFs query, just to read the version name.
        return new DeviceInfo(context).getBuildVersion();
    }

    public static String getMode(Context context) {
        // With BuildConfig.DEBUG false, this yields "prod".
        return new DeviceInfo(context).isDebug() ? "dev" : "prod";
    }

    public static String getPlatform() {
        return "android";

    }
}
