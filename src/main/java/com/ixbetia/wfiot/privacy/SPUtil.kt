/*
 * Stores and reads privacy values in the private preferences file privacy_sp, picking the typed
 * SharedPreferences call from the runtime type of the value or the default.
 */
package com.ixbetia.wfiot.privacy

import android.content.Context

/**
 * SharedPreferences access typed by the value (put) or the default (get): Long or Boolean.
 */
object SPUtil {
    private const val FILE_NAME = "privacy_sp"

    @JvmStatic
    fun put(context: Context, key: String, value: Any) {
        val editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
        // Only Long and Boolean values are written; any other type applies the editor with nothing
        // changed.
        when (value) {
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
        }
        editor.apply()
    }

    @JvmStatic
    fun get(context: Context, key: String, defaultValue: Any): Any? {
        val sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        return when (defaultValue) {
            is Long -> sp.getLong(key, defaultValue)
            else -> sp.getBoolean(key, defaultValue as Boolean)
        }
    }
}
