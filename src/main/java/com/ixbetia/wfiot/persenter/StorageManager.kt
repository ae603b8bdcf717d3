/*
 * Stores string values as files named by key under the app's cache directory. It reads them back
 * as UTF-8 text and deletes them on request. init must run before any other call, because it sets
 * the lateinit cache path.
 */
package com.ixbetia.wfiot.persenter

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class StorageManager private constructor(){
    private lateinit var mCachePath: String
    private lateinit var mContext: Context
    fun init(context:Context) {
        mContext = context
        mCachePath = mContext.cacheDir.absolutePath
    }
    /**
     * An existing file is deleted and rewritten, so it holds only the new value. A key containing
     * slashes gets its subdirectories created first. Bytes are UTF-8, matching the decode in
     * popCacheFromFile.
     */
    fun saveCacheAsFile(key: String, value: String) {
        val file = File(mCachePath,key)
        if (!file.exists()) {
            if(!file.parentFile.exists()) {
                file.parentFile.mkdirs()
            }
        } else {
            file.delete()
        }
        FileOutputStream(file).use {
            it.write(value.toByteArray())
        }
    }
    /**
     * Leaves the file in place and returns null for a missing key.
     */
    fun popCacheFromFile(key: String): String? {
        val file = File(mCachePath,key)
        if (!file.exists()) {
            return null
        }
        val result = java.io.ByteArrayOutputStream()
        FileInputStream(file).use {
            val buffer = ByteArray(TEMP_SIZE)
            do {
                val readLen = it.read(buffer)
                // end of stream reached
                if (readLen < 0) {
                    break
                }
                result.write(buffer, 0, readLen)
                // A read shorter than TEMP_SIZE ends the loop. For example, a 2500-byte file reads
                // 1024, 1024, then 452 and stops.
                if (readLen != TEMP_SIZE) {
                    break
                }
            } while(true)
        }
        return result.toString("UTF-8")
    }
    /**
     * Reads the value first and then deletes the file, returning the stored text, or null when
     * there was no file.
     */
    fun removeCacheFile(key: String): String?
    {
        val file = File(mCachePath,key)
        if (!file.exists()) {
            return null
        }
        val result = popCacheFromFile(key)
        file.delete()
        return result
    }
    companion object {
        var sInstance: StorageManager? = null
        @JvmStatic
        fun getInstance(): StorageManager =
            sInstance ?: synchronized(StorageManager::class.java) {
                sInstance ?: StorageManager().also { sInstance = it }
            }
        val TEMP_SIZE = 1024
    }
}
