/*
 * Resets the app in a fixed order. It first empties the FileManager root directory, then clears
 * ItemBridge's cached objects. Last, it relaunches SplashActivity in a new task that replaces the
 * current one and answers with null.
 */
package com.ixbetia.wfiot.model.jsbridge

import android.content.Intent
import com.ixbetia.wfiot.persenter.FileManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.ui.SplashActivity
import com.ixbetia.wfiot.utils.log.Logger
import java.io.File

@JsBridgeApi
class ReloadBridge(mView: IWebViewActivity) : JsBridge(mView) {
    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        val intent = Intent(mView.applicationContext, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // Deleting before the relaunch means the new start finds no earlier files under the root.
        deleteDirectory(FileManager.getInstance().rootPath)
        ItemBridge.clearObject()
        mView.webView.context.startActivity(intent)
        callback(null)
    }

    private fun deleteDirectory(path: String) {//递归删除指定目录下的所有文件，目录本身保留

        val dir = File(path)
        // A path that is not a directory, including one that does not exist, is left untouched.
        if (dir.isDirectory) {
            val files = dir.listFiles()
            for (file in files) {
                // Subdirectories are walked but never deleted, so only regular files go and the
                // folder tree stays.
                if (file.isDirectory) {
                    deleteDirectory(file.getAbsolutePath())
                } else if (file.isFile) {
                    Logger.v("delete:" + file.absoluteFile)
                    // The delete result is ignored, so a file that cannot be removed stays without
                    // any error.
                    file.delete()
                }
            }
        }
    }

    override fun getApiName() = "reload"
}
