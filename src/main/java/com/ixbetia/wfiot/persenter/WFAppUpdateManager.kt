package com.ixbetia.wfiot.persenter

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import com.ixbetia.wfiot.utils.internet.FileDownloadHelper
import com.ixbetia.wfiot.utils.log.Logger
import java.io.File
import java.io.FileInputStream

/**
 * Updates the app: downloads the APK through FileDownloadHelper and hands it to the system package
 * installer.
 *
 * The APK goes to the app's cache and is installed through a PackageInstaller session, which
 * needs no FileProvider: when the system asks for the user's confirmation, the installer's
 * confirmation screen is opened (FLAG_ACTIVITY_NEW_TASK).
 */
class WFAppUpdateManager private constructor() {

    interface AppUpdateCallback {
        /**
         * Download progress in percent, 0.0 - 100.0; reported when the whole percent changes.
         */
        fun progressHandle(progress: Float)

        /**
         * The APK is downloaded and handed to the installer.
         */
        fun successHandle()

        fun failHandle(msg: String)
    }

    /**
     * Downloads url on a new thread; the callback is called from that thread.
     */
    fun downFile(context: Context, url: String, callback: AppUpdateCallback) {
        val appContext = context.applicationContext
        Thread({
            try {
                val apk = download(appContext, url, callback)
                install(appContext, apk)
                callback.successHandle()
            } catch (e: Exception) {
                Logger.c(TAG, "APP更新失败", e)
                callback.failHandle(e.message ?: e.toString())
            }
        }, "WFAppUpdate").start()
    }

    private fun download(context: Context, url: String, callback: AppUpdateCallback): File {
        val apk = File(context.cacheDir, APK_NAME)
        var lastPercent = -1
        FileDownloadHelper.getInstance().download(url, apk.absolutePath) { progress ->
            if (progress.toInt() != lastPercent) {
                lastPercent = progress.toInt()
                callback.progressHandle(progress)
            }
        } ?: throw IllegalStateException("download failed: $url")
        return apk
    }

    private fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite(APK_NAME, 0, apk.length()).use { out ->
                FileInputStream(apk).use { it.copyTo(out) }
                session.fsync(out)
            }
            val action = context.packageName + ACTION_INSTALL_STATUS
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        // The installer's confirmation screen.
                        @Suppress("DEPRECATION")
                        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        if (confirm != null) {
                            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            ctx.startActivity(confirm)
                        }
                    } else {
                        Logger.v(TAG, "安装结果:$status ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
                        context.unregisterReceiver(this)
                    }
                }
            }
            val filter = IntentFilter(action)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            var flags = PendingIntent.FLAG_UPDATE_CURRENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The installer adds the status extras, so the intent must stay mutable.
                flags = flags or PendingIntent.FLAG_MUTABLE
            }
            val statusIntent = Intent(action).setPackage(context.packageName)
            val pendingIntent = PendingIntent.getBroadcast(context, sessionId, statusIntent, flags)
            session.commit(pendingIntent.intentSender)
        }
    }

    companion object {
        private const val TAG = "WFAppUpdate"
        private const val APK_NAME = "update.apk"
        private const val ACTION_INSTALL_STATUS = ".APP_UPDATE_INSTALL_STATUS"

        @Volatile
        private var sInstance: WFAppUpdateManager? = null

        @JvmStatic
        fun getInstance(): WFAppUpdateManager {
            if (sInstance == null) {
                synchronized(WFAppUpdateManager::class.java) {
                    if (sInstance == null) {
                        sInstance = WFAppUpdateManager()
                    }
                }
            }
            return sInstance!!
        }
    }
}
