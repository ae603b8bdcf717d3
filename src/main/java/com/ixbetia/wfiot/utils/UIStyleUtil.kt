/*
 * A singleton holding two window settings, full screen and status bar color, that callers set
 * first and then apply to an Activity through refleshStyle. Because it is an object, the settings
 * are shared by every Activity that calls it until they are changed again. On API 21 and above
 * they become system UI visibility flags and a status bar color. On API 19 and 20 the status bar
 * is only made translucent and both settings are ignored. Below 19 nothing happens. It also reads
 * the framework status bar height.
 */
package com.ixbetia.wfiot.utils

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

/**
 * desc:     控制窗口的UI(全屏，状态条颜色)
 */
object UIStyleUtil {
    /**
     * 是否全屏
     */
    private var isFullScreen = false

    /**
     * 状态条颜色：
     * Color.TRANSPARENT 透明表示状态条白色字符
     * Color.WHITE 白色表示状态条黑色字符
     */
    private var statusBarColor: Int = Color.TRANSPARENT

    /**
     * 设置全屏，必须在调用方法[refleshStyle]之前调用。
     */
    fun setFullScreen(enable: Boolean) {
        isFullScreen = enable

    }

    /**
     * 设置状态条颜色，必须在调用方法[refleshStyle]之前调用。
     */
    fun setStatusBarColor(style: Int){
        // Only a positive value selects TRANSPARENT: 1 gives TRANSPARENT, while 0 or -1 gives
        // WHITE.
        statusBarColor = if(style > 0) Color.TRANSPARENT else Color.WHITE
    }

    /**
     * 刷新窗口的UI； 如果有需要，在Activity的相应生命周期方法中调用。
     */
    fun refleshStyle(activity: Activity) {
        //4.4以上版本都可以透明状态栏
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return
        }

        with(activity) {
            //21以上Android版本, 可以大部分地方去控制
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Starting from 0 means that, with neither option on, the assignment below clears
                // any visibility flags set earlier on this window.
                var uiOptions = 0

                val decorView = window.decorView

                if (isFullScreen) {
                    // These flags let content lay out beneath the status bar without hiding the
                    // bar itself.
                    uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }

                if (statusBarColor == Color.WHITE) {
                    uiOptions = uiOptions or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }

                // This window flag is needed for the statusBarColor assignment on the next line to
                // take effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = statusBarColor
                decorView.systemUiVisibility = uiOptions


            } else {
                window.attributes = window.attributes.apply {
                    // 设置状态条本身透明效果
                    flags = flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                }
            }
        }
    }

    // 获取状态栏高度
    fun getStatusBarHeight(activity: Activity): Int {
        var statusBarHeight = 0
        // getIdentifier returns 0 when the framework has no such dimen, and then the method
        // returns 0.
        val statusId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (statusId > 0) {
            statusBarHeight = activity.resources.getDimensionPixelSize(statusId)
        }
        return statusBarHeight
    }
}
