/*
 * Captures app and device facts once, when the object is built, and then only serves them back
 * through getters. Most fields are filled during field initialisation from BuildConfig,
 * android.os.Build and the default Locale. The constructor then replaces the app name with the
 * string resource and measures free space at the FileManager root path. Every new DeviceInfo runs
 * that StatFs query again, so callers that build one per request pay for it each time.
 */
package com.ixbetia.wfiot.model;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import com.ixbetia.wfiot.BuildConfig;
import com.ixbetia.wfiot.R;
import com.ixbetia.wfiot.persenter.FileManager;

import java.util.Locale;

public class DeviceInfo {
    /**
     * Placeholder only; the constructor always overwrites it with R.string.app_name.
     */
    private String appName = "UNKNOW";
    private String buildVersion = BuildConfig.VERSION_NAME;
    private String bundleId = BuildConfig.APPLICATION_ID;
    private boolean debug = BuildConfig.DEBUG;
    private String deviceModel = Build.MODEL;
    private String deviceName = Build.DEVICE;
    private String deviceType = "Android";
    /**
     * Locale.toString gives forms such as "en_US" or "zh_CN".
     */
    private String language = Locale.getDefault().toString();
    private String simulator = "unknow";
    private String systemName = "Android";
    /**
     * For example, "Android 30" on API level 30.
     */
    private String systemVersion = "Android " + android.os.Build.VERSION.SDK_INT;
    private String version = BuildConfig.VERSION_NAME;
    private long availableSize;

    public DeviceInfo(Context context) {
        appName = context.getResources().getString(R.string.app_name);

        long blockSize, freeBlocks;
        // StatFs throws IllegalArgumentException if the root path cannot be read.
        StatFs stat = new StatFs(FileManager.getInstance().getRootPath());
        freeBlocks = stat.getFreeBlocks();
        blockSize = stat.getBlockSize();
        // The int getters are read first, then replaced by the long variants on API 18 and above,
        // so large volumes are not cut short by int limits.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
            freeBlocks = stat.getFreeBlocksLong();
            blockSize = stat.getBlockSizeLong();
        }
        // For example, 1,000,000 free blocks × 4096 bytes gives 4,096,000,000 bytes; the product
        // is a long, so it does not wrap.
        availableSize = freeBlocks * blockSize;
    }

    /**
     * 取得设备的可用空间数量
     * @return numbers / B
     */
    public long getAvailableSize() {
        return availableSize;
    }

    /**
     * 取得构建版本号
     * 例: 1.0.0
     */
    public String getBuildVersion() {
        return buildVersion;
    }

    /**
     * 取得应用 BundleId
     */
    public String getBundleId() {
        return bundleId;
    }

    /**
     * 当前是否是 DEBUG 模式
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * 取得设备型号
     */
    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * 取得设备名字
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * 取得设备类型, 总是返回 Android
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * 取得当前应用语言标识
     */
    public String getLanguage() {
        return language;
    }

    /**
     * 取得设备模拟器, 总是返回 unknow
     */
    public String getSimulator() {
        return simulator;
    }

    /**
     * 取得操作系统标识
     */
    public String getSystemName() {
        return systemName;
    }

    /**
     * 取得操作系统版本
     */
    public String getSystemVersion() {
        return systemVersion;
    }

    /**
     * 取得应用程序版本
     * 例: 1.0.0
     */
    public String getVersion() {
        return version;
    }

    /**
     * 获取应用名称
     */
    public String getAppName() {
        return appName;
    }
}
