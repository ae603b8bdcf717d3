/*
 * Keeps one shared instance that, on first `init`, unpacks a bundled zip of web pages from the
 * app's assets into a "www" folder under the app's files directory. It also passes file-picker
 * results back to the WebView's upload callbacks. `init` must run before `rootPath` or `homePage`
 * is read, because both reach the context through `mContext!!`. `addFileChooser` gives the WebView
 * an `IFileChooser` that stores its callbacks in this object. The activity later forwards its
 * activity result to `handleFileChooserResult`, which answers whichever callback is set and then
 * clears it.
 */
package com.ixbetia.wfiot.persenter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.ui.widget.IFileChooser
import com.ixbetia.wfiot.ui.widget.WFWebView
import com.ixbetia.wfiot.utils.log.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import kotlin.io.use
import kotlin.jvm.JvmStatic

/**
 * 文件管理
 * 1. h5文件解压
 */
class FileManager private constructor() {

    /**
     * Holds the application context rather than the caller's context, so no activity is kept alive
     * through the singleton.
     */
    private var mContext: WeakReference<Context>? = null

    fun init(context: Context) {
        mContext = WeakReference(context.applicationContext)
        // Reading `homePage` resolves `rootPath`, which needs the context stored on the previous
        // line, so these two statements cannot swap.
        val file = File(homePage)
        if (!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }
        // Extraction runs only when index.html is missing, so an existing unpacked folder is never
        // refreshed from the assets.
        if (!file.exists()) {
            Logger.v("没有发现H5文件，需要从Assets中解压")
            unzipFileFromAssets()
        } else {
            Logger.v("不需要解压")
        }
    }

    private var mRootPath : String? = null
    /**
     * Computed once and cached. If the context has already been collected on first access, `let`
     * yields null and the `!!` throws.
     */
    val rootPath : String
        get() {
            if (mRootPath == null) {
                mRootPath =
                mContext!!.get()?.let {
                    it.filesDir.absolutePath + File.separator + "www" + File.separator
                }
            }
            return mRootPath!!
        }

    /**
     * For example, a files directory of /data/user/0/app/files gives
     * /data/user/0/app/files/www/index.html.
     */
    val homePage : String
        get() = rootPath + "index.html"

    /**
     * 解压缩文件.
     * @param inputStream 输入流
     * @throws IOException 压缩文件错误
     */
    @Throws(IOException::class)
    fun unzipFile(inputStream: InputStream) {
        val targetDir = File(rootPath)
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
        // Entries are read one after another; each `read` returns only the bytes of the current
        // entry.
        val zipIs = ZipInputStream(inputStream)

        var zipEn: ZipEntry? = zipIs.nextEntry

        // An archive with no entries skips the loop and just closes the stream.
        zipEn?.let {
            // One 1 MiB buffer is reused for every entry.
            val bufEntry = ByteArray(1024 * 1024)
            while (zipEn != null) {
                if (zipEn!!.isDirectory) {
                    val dir = File(rootPath + File.separator + zipEn!!.name)
                    val targetDirPath: String = dir.canonicalPath;
                    // The canonical path resolves ".." segments. An entry whose path does not
                    // start with the canonical root path ends the whole extraction: earlier
                    // entries stay on disk and later ones are skipped.
                    if (!(targetDirPath + File.separator).startsWith(targetDir.canonicalPath + File.separator)) {
                        zipIs.close()
                        return
                    }
                    if (!dir.exists()) {
                        // Directory entries use `mkdir`, which creates only the last segment. File
                        // entries create missing parents themselves, so a file whose directory
                        // entry comes later still extracts.
                        dir.mkdir()
                    }
                } else {
                    val file = File(rootPath + File.separator + zipEn!!.name)
                    val targetFilePath: String = file.canonicalPath;
                    // Same containment check as for directory entries, applied to file paths.
                    if (!(targetFilePath + File.separator).startsWith(targetDir.canonicalPath + File.separator)) {
                        zipIs.close()
                        return
                    }
                    // An existing file is deleted and recreated, so its content is fully replaced
                    // rather than appended to.
                    if (file.exists()) {
                        file.delete()
                    }
                    if (!file.parentFile.exists()) {
                        file.parentFile.mkdirs()
                    }
                    file.createNewFile()
                    val fos = FileOutputStream(file)
                    var len = 0
                    var total = 0
                    try {
                        // `read` returns -1 at the end of the current entry, which ends the copy
                        // for this file only.
                        while (zipIs.read(bufEntry).also { len = it } > 0) {
                            fos.write(bufEntry, 0, len)
                            total += len
                        }
                    } catch (e : ZipException) {
                        val msg = "解压错误:" + file.absoluteFile + " size:" + total
                        Logger.c(msg, e)
                        throw IOException(e)
                    } finally {
                        fos.close()
                    }
                    Logger.v("解压文件:" + file.absoluteFile + " size:" + total)
                }
                zipEn = zipIs.nextEntry
            }
        }
        zipIs.close()
    }


    /*
    * ********************************************************
    * 处理文件选择
    */
    private var uploadMessage: ValueCallback<Uri>? = null
    private var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null
    private var mFileChooser : IFileChooser? = null

    fun addFileChooser(activity : IWebViewActivity) {
        // Throws `ClassCastException` if the activity's WebView is not a `WFWebView`.
        val webView = activity.webView as WFWebView
        // The chooser stores the WebView's callbacks in this singleton so that handleFileChooserResult
        // can answer them later.
        mFileChooser = object : IFileChooser {
            override fun openImageChooserActivity(type: String?) {
                // Passes `FILE_CHOOSER_RESULTCODE` as the request code so
                // `handleFileChooserResult` can recognise the returning result.
                activity.openImageChooserActivity(type , FILE_CHOOSER_RESULTCODE)
            }
            override fun setValueCallback(valueCallback: ValueCallback<Uri>) {
                uploadMessage = valueCallback
            }
            override fun setValueCallbackArray(filePathCallback: ValueCallback<Array<Uri>>?) {
                uploadMessageAboveL = filePathCallback
            }
        }
        webView.addFileChooser(mFileChooser!!)
    }

    /**
     * Only drops the chooser reference; callbacks already stored stay pending.
     */
    fun removeFileChooser() {
        mFileChooser = null;
    }

    /**
     * 从Assets中解压基础文件
     * @throws IOException
     */
    private fun unzipFileFromAssets() {
        // If the context is gone, nothing is extracted. `use` closes the asset stream even when
        // `unzipFile` throws.
        mContext!!.get()?.let {
            it.assets.open(DEFAULT_UNZIP_FILE).use { inputStream ->
                unzipFile(inputStream)
            }
        }
    }


    /**
     * 结果通知
     * @param requestCode Int
     * @param resultCode Int
     * @param data Intent?
     */
    fun handleFileChooserResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for any other request code are ignored.
        if (requestCode == FILE_CHOOSER_RESULTCODE) {
            if (null == uploadMessage && null == uploadMessageAboveL) {
                return
            }
            // Any other result code leaves the stored callbacks unanswered.
            if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                // When both callbacks are set, the array callback takes priority.
                if (uploadMessageAboveL != null) {
                    onActivityResultAboveL(requestCode, resultCode, data)
                } else if (uploadMessage != null) {
                    // On cancel, `data` is null, so the callback receives null. Clearing the field
                    // lets the next chooser store a fresh callback.
                    uploadMessage!!.onReceiveValue(data?.data)
                    uploadMessage = null
                }
            }
        }
    }

    /**
     * A cancelled pick, or an OK result without an intent, delivers null to the callback.
     */
    private fun onActivityResultAboveL(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != FILE_CHOOSER_RESULTCODE || uploadMessageAboveL == null)
            return
        var results: Array<Uri>? = null
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                val dataString = intent.dataString
                val clipData = intent.clipData
                if (clipData != null) {
                    // A multi-selection arrives as clip data, one URI per item.
                    results = Array<Uri>(clipData.itemCount) { index ->
                        val item = clipData.getItemAt(index)
                        item.uri
                    }
                }
                if (dataString != null)
                    results = arrayOf(Uri.parse(dataString))
            }
        }
        // Each stored callback is answered once and then cleared, so a repeated result does not
        // reach it a second time.
        uploadMessageAboveL!!.onReceiveValue(results)
        uploadMessageAboveL = null
    }


    companion object {
        const val DEFAULT_UNZIP_FILE = "iot.zip";
        const val DIR = "/data/data/com.ixbetia.wfiot";
        private var sInstance: FileManager? = null
        const val FILE_CHOOSER_RESULTCODE = 0x3c41

        /**
         * Double-checked locking: the lock is taken only while no instance exists yet.
         */
        @JvmStatic
        fun getInstance() : FileManager {
            if (sInstance == null) {
                synchronized(FileManager::class.java) {
                    if (sInstance == null) {
                        sInstance = FileManager()
                    }
                }
            }
            return sInstance!!
        }
    }
}
