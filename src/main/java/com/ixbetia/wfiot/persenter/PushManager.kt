package com.ixbetia.wfiot.persenter

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger

class PushManager {
    private var mContext: Context? = null
    fun init(context:Context) {

    }
    fun login(user: String){

    }
    fun logout(){

    }
    /**
     * Returns the constant "id" regardless of any init or login call.
     */
    fun getJPushRegisterId() : String {
        return "id"
    }
    /**
     * Always true, independent of init or login.
     */
    fun isJPushRegistered() : Boolean {
        return true
    }

    fun addTags(tag: Set<String>)
    {

    }
    fun delTags(tag: Set<String>)
    {

    }

    companion object {
        private var seq = AtomicInteger(0)
        private var sInstance: PushManager? = null
        @JvmStatic
        fun getInstance(): PushManager =
            sInstance ?: synchronized(PushManager::class.java) {
                sInstance ?: PushManager().also { sInstance = it }
            }
    }
}
