/*
 * Exposes one shared download entry point that forwards both download calls to the
 * IFileDownloadHelper last passed to init; before init, each call returns null and downloads
 * nothing.
 */
package com.ixbetia.wfiot.utils.internet

import kotlin.jvm.JvmStatic

class FileDownloadHelper : IFileDownloadHelper {

    companion object {
        @JvmStatic
        private var sInstance: FileDownloadHelper? = null

        @JvmStatic
        fun getInstance(): FileDownloadHelper {
            if (sInstance == null) {
                synchronized(FileDownloadHelper::class.java) {
                    // Checked again under the lock so that threads which passed the first check
                    // together create only one instance.
                    if (sInstance == null) {
                        sInstance = FileDownloadHelper()
                    }
                }
            }
            return sInstance!!
        }
    }

    private var mHelper: IFileDownloadHelper? = null

    fun init(helper: IFileDownloadHelper) {
        mHelper = helper
    }

    override fun download(
        url: String,
        callback: (progress: Float) -> Unit
    ): String? = mHelper?.download(url, callback)

    override fun download(
        url: String,
        savePath: String,
        callback: (progress: Float) -> Unit
    ): String? = mHelper?.download(url, savePath, callback)
}
