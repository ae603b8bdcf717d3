/*
 * Maps language codes to Locales and applies them to Android resources. Below Android N,
 * saveLocale changes the app Resources configuration at once and stores nothing. On N and above it
 * only persists the code in shared preferences. The change then shows up only where a Context
 * returned by restoreLocale is used, since that is where the code is read back and wrapped in a
 * new configuration. Both paths resolve codes through getLocaleByLanguage, which falls back to the
 * device default.
 */
package com.ixbetia.wfiot.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import android.util.DisplayMetrics
import java.util.Locale

/**
 * desc:     本地化工具类
 */
class LocaleUtils {

    companion object {
        private val STORAGE_NAME: String = "language"

        private val ENGLISH = "en"
        private val SIMPLIFIED_CHINESE = "zh"

        /**
         * Only two languages are registered; the initial capacity of 8 is just sizing.
         */
        private var mAllLanguages: HashMap<String, Locale> = object : HashMap<String, Locale>(8) {
            init {
                put(ENGLISH, Locale.ENGLISH)
                put(SIMPLIFIED_CHINESE, Locale.SIMPLIFIED_CHINESE)
            }
        }

        fun saveLocale(context: Context, language: String) {
            val newLocale = getLocaleByLanguage(language)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                val resources: Resources = context.resources
                val configuration: Configuration = resources.configuration
                val displayMetrics: DisplayMetrics = resources.displayMetrics

                configuration.locale = newLocale
                resources.updateConfiguration(configuration, displayMetrics)
            } else {
                val sp = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE)
                val editor = sp.edit()
                editor.putString("language", language)
                // commit writes synchronously, so the value is stored before a later restoreLocale
                // reads it.
                editor.commit()
            }
        }

        /**
         * 根据保存的语言创建新的Context；Android 7.0以下或未保存语言时返回原Context。
         */
        @JvmStatic
        fun restoreLocale(context: Context?): Context? {
            var localeContext: Context? = context
            context?.run {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val sp = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE)
                    // Null when nothing was saved, in which case the original context is returned
                    // unchanged.
                    val language = sp.getString("language", null)

                    language?.run {
                        val resources: Resources = context.resources
                        val newLocale = getLocaleByLanguage(this)
                        val configuration: Configuration = resources.configuration
                        configuration.setLocale(newLocale)
                        // Replaces the locale list with just the one locale, so no fallback
                        // languages from the device remain in the new context.
                        configuration.setLocales(LocaleList(newLocale))
                        // createConfigurationContext returns a separate Context, and only that
                        // Context carries the chosen locale.
                        localeContext = context.createConfigurationContext(configuration)
                    }
                }
            }
            return localeContext
        }

        /**
         * Matches exactly on the Locale language first, then on the code containing a map key. For
         * example, "en" matches Locale.ENGLISH in the first loop. "zh-CN" fails that loop because
         * the language is "zh", then contains "zh" and gives SIMPLIFIED_CHINESE. "fr" matches
         * neither and gives the device default.
         */
        private fun getLocaleByLanguage(language: String): Locale {
            for (locale: Locale in mAllLanguages.values) {
                if (locale.language.equals(language)) {
                    return locale
                }
            }
            for (mapKey in mAllLanguages.keys) {
                if (language.contains(mapKey)) {
                    return mAllLanguages[mapKey]!!
                }
            }
            return Locale.getDefault()
        }

    }

}
