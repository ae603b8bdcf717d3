/*
 * Passes the base context through LocaleUtils.restoreLocale before it is attached, so the
 * application runs on the returned context.
 */
package com.ixbetia.wfiot

import android.app.Application
import android.content.Context

import com.ixbetia.wfiot.utils.LocaleUtils

class WFApplication : Application() {
    override fun onCreate() {
        super.onCreate()
    }


    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleUtils.restoreLocale(base))
    }
}
