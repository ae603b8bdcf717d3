/*
 * Tracks the app's open web-view pages as a stack, with the newest page on top, and opens new
 * pages and system settings screens. Pages push themselves, and `popPage` dismisses them from the
 * top according to the id it is given. `init` stores the context used to start activities and
 * dismisses any pages left from before, so it must run before `newPage` or the settings shortcuts.
 */
package com.ixbetia.wfiot.persenter

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.provider.Settings
import com.ixbetia.wfiot.model.Config
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.ui.MainActivity
import com.ixbetia.wfiot.utils.json.Json
import com.ixbetia.wfiot.utils.log.Logger
import java.util.ArrayList
import kotlin.jvm.JvmStatic
import kotlin.system.exitProcess

class PageManager private constructor() {

    private var mContext : Context? = null
    fun init(context : Context) {
        mContext = context;
        // Clears pages left over from an earlier `init`, dismissing each one.
        while (mPageStack.size() > 0) {
            val view = mPageStack.pop()!!
            view.dismiss()
            Logger.v("移除页面" + view.pageId)
        }
        mPageStack.clear()
    }
    private val mPageStack : PageStack = PageStack()



    val size : Int
        get() = mPageStack.size()


    /**
     * Counts as empty when at most the root page is left; for example, a size of 1 returns true.
     */
    fun isEmpty() : Boolean {
        return size <= 1;
    }

    fun pushPage(page : IWebViewActivity) {
        mPageStack.push(page);
    }
    fun popPage(id : String?) {
        // For the root id, each call pops and dismisses one page, then recurses until one page is
        // left. With 4 pages, 3 are dismissed.
        if (id == Config.ROOT_PAGE_ID) {
            if (mPageStack.size() > 1) {
                val view = mPageStack.pop()!!;
                view.dismiss()
                popPage(id)
            }
            return
        }
        if (id == null) {
            // With no id, exactly one page is removed, but never the last one.
            if (mPageStack.size() > 1) {
                val view = mPageStack.pop()!!;
                view.dismiss()
                Logger.v("移除页面" + view.pageId + " 剩余页面数量" + mPageStack.size())
            } else {
                Logger.v("当前已经是首页，无法回退")
            }
        } else if (mPageStack.contains(id)){
            val view = mPageStack.lastItem();
            if (id == view.pageId) {
                view.dismiss()
                mPageStack.pop()
                popPage(id)
                Logger.v("移除页面" + view.pageId)
            } else {
                Logger.v("当前已经是" + view.pageId)
            }
        }
    }

    fun newPage(data: Any) {
        // The value's string form is parsed as a JSON object and passed to the new page as its
        // params extra.
        val paramsMap = Json.parseObject(data.toString())
        val intent = Intent(mContext, MainActivity::class.java);
        intent.putExtra(KEY_PARAMS, paramsMap);
        // `FLAG_ACTIVITY_NEW_TASK` is required because the stored context may not be an activity.
        intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
        mContext!!.startActivity(intent);
    }

    fun goBack(id : String) {
        popPage(id);
    }

    /**
     * Dismisses every page, including the root, then ends the process with status 0.
     */
    fun exit() {
        while (mPageStack.size() > 0) {
            val view = mPageStack.pop()!!
            view.dismiss()
            Logger.v("移除页面" + view.pageId)
        }
        exitProcess(0);
    }
    fun gotoWifiSetting() {
        val intent = Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
        mContext!!.startActivity(intent);
    }
    fun gotoBluetoothSetting() {
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
        mContext!!.startActivity(intent);
    }

    companion object {
        private var sInstance: PageManager? = null
        @JvmStatic
        fun getInstance() : PageManager {
            if (sInstance == null) {
                synchronized(PageManager::class.java) {
                    if (sInstance == null) {
                        sInstance = PageManager()
                    }
                }
            }
            return sInstance!!
        }

        private var KEY_PARAMS = "params";

        /**
         * Array-backed stack whose end is the top; most methods lock on the stack itself.
         */
        private class PageStack {
            private val mList = ArrayList<IWebViewActivity>()
            @Synchronized
            fun push(t : IWebViewActivity) {
                mList.add(t)
            }
            @Synchronized
            fun pop() : IWebViewActivity? {
                return if (mList.size > 0) {
                    mList.removeAt(mList.size - 1);
                } else null;
            }

            /**
             * Throws on an empty list; `popPage` calls it only after `contains` has succeeded,
             * which implies at least one page.
             */
            fun lastItem() : IWebViewActivity {
                return mList.last();
            }
            @Synchronized
            fun contains(id : String) : Boolean {
                for (view in mList.iterator()) {
                    if (id == view.pageId) {
                        return true;
                    }
                }
                return false;
            }
            @Synchronized
            fun size() : Int {
                return mList.size;
            }
            fun clear() {
                mList.clear();
            }
        }
    }
}
