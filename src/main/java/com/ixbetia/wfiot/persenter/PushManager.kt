/*
 * Wraps the JPush SDK so the app can bind the current user and groups for push delivery. init
 * registers the SDK, and the alias and tag calls then bind the user and those groups. Each of
 * these calls takes a fresh sequence number from one shared counter.
 */
package com.ixbetia.wfiot.persenter

import android.content.Context
import cn.jpush.android.api.JPushInterface
import java.util.concurrent.atomic.AtomicInteger

class PushManager {
    private var mContext: Context? = null
    fun init(context:Context) {
        mContext = context.applicationContext
        JPushInterface.init(context)
    }
    fun login(user: String){
        JPushInterface.setAlias(mContext!!, seq.incrementAndGet(), user)
    }
    fun logout(){
        JPushInterface.deleteAlias(mContext!!, seq.incrementAndGet())
    }
    fun getJPushRegisterId() : String {
        return JPushInterface.getRegistrationID(mContext!!)
    }
    /**
     * Registered means JPush has handed out a non-empty registration id.
     */
    fun isJPushRegistered() : Boolean {
        return JPushInterface.getRegistrationID(mContext!!).isNotEmpty()
    }

    fun addTags(tag: Set<String>)
    {
        JPushInterface.addTags(mContext!!, seq.incrementAndGet(), tag)
    }
    fun delTags(tag: Set<String>)
    {
        JPushInterface.deleteTags(mContext!!, seq.incrementAndGet(), tag)
    }

    companion object {
        /**
         * Shared by all calls; incrementAndGet yields 1, 2, 3 and so on without repeats, even
         * across threads.
         */
        private var seq = AtomicInteger(0)
        private var sInstance: PushManager? = null
        @JvmStatic
        fun getInstance(): PushManager =
            sInstance ?: synchronized(PushManager::class.java) {
                sInstance ?: PushManager().also { sInstance = it }
            }
    }
}
