/*
 * Exposes a "downloadZip" call to the web page. It reads a url and an optional md5 from the JSON
 * request, downloads the file on a background thread, checks its MD5 and then unzips it through
 * FileManager. Each stage is reported on the UI thread to the page's downloadZipHandle function as
 * a percentage and a status code. The callback fires once at the end.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.FileManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.Md5Util
import com.ixbetia.wfiot.utils.internet.FileDownloadHelper
import com.ixbetia.wfiot.utils.json.Json
import com.ixbetia.wfiot.utils.log.Logger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import java.io.FileInputStream

@JsBridgeApi
class DownloadZipBridge(mView: IWebViewActivity) : JsBridge(mView) {
    /**
     * Codes carried in DownloadResult.code. Progress uses DOWNLOADING_CODE, then UNZIP_CODE before
     * unzipping and DOWNLOAD_FINISH after it. DOWNLOAD_FAIL_CODE covers a missing url or any
     * exception.
     */
    companion object {
        val KEY_URL = "url"
        val KEY_MD5 = "md5"
        val KEY_PERCENTAGE = "percentage"

        /**
         * Json.toJSONString turns this into the object passed to downloadZipHandle. The failure,
         * unzip and finish messages always carry a percentage of 100.
         */
        private class DownloadResult(var percentage: Int, var code: Int)

        //下载失败
        val DOWNLOAD_FAIL_CODE = 1000
        //下载中
        val DOWNLOADING_CODE = 1001
        //解压缩
        val UNZIP_CODE = 1002
        //完成
        val DOWNLOAD_FINISH = 1003
    }

    override fun getApiName(): String {
        return "downloadZip"
    }

    override fun invoke(data: Any, callback: (dest: Any?) -> Unit) {
        // {
        //     url ""
        //     md5 ""
        // }
        var jsonData = Json.parseObject(data.toString())
        // A request without a url skips the download and reports failure at once. A missing md5
        // only skips verification.
        var url = jsonData.getString(KEY_URL)
        var md5 = jsonData.getString(KEY_MD5)
        if (url != null) {
            doAsync {
                // Holds the last whole percentage sent, so repeated progress values produce no
                // extra messages.
                var lastPercentage: Int =0
                try {
                    // A null result from download becomes an exception, so the catch block reports
                    // DOWNLOAD_FAIL_CODE.
                    var file = FileDownloadHelper.getInstance().download(url) { percentage ->
                        if (lastPercentage != percentage.toInt()) {
                            lastPercentage = percentage.toInt()
                            DownloadResult(lastPercentage, DOWNLOADING_CODE).also {
                                uiThread {
                                    mView.callJavaScriptFunction("downloadZipHandle", JSONObject(Json.toJSONString(it)))
                                }
                            }

                        }
                    } ?: throw IllegalStateException("download failed: $url")
                    if (md5 != null) {
                        var downloadFileMd5 = Md5Util.getFileMD5(file)
                        // The comparison ignores case, so an uppercase expected hash still matches
                        // a lowercase computed one. A mismatch aborts before any unzip.
                        if (md5.toLowerCase() != downloadFileMd5.toLowerCase()) {
                            Logger.e("文件MD5计算错误。expect:${md5} act:${downloadFileMd5}")
                            throw IllegalStateException("MD5 mismatch. expect:${md5} act:${downloadFileMd5}")
                        } else {
                            Logger.v("MD5计算正确:${md5}")
                        }
                    }
                    // Sent before unzipFile runs, so the page sees the unzip stage while it is in
                    // progress.
                    DownloadResult(100, UNZIP_CODE).also {
                        uiThread {
                            mView.callJavaScriptFunction("downloadZipHandle", JSONObject(Json.toJSONString(it)))
                        }
                    }
                    unzipFile(file)
                    DownloadResult(100, DOWNLOAD_FINISH).also {
                        uiThread {
                            mView.callJavaScriptFunction("downloadZipHandle", JSONObject(Json.toJSONString(it)))
                        }
                    }
                } catch (ex: Exception) {
                    // A failure in the download, the MD5 check or the unzip lands here and sends
                    // one failure message.
                    Logger.c("下载失败:", ex)
                    DownloadResult(100, DOWNLOAD_FAIL_CODE).also {
                        uiThread {
                            mView.callJavaScriptFunction("downloadZipHandle", JSONObject(Json.toJSONString(it)))
                        }
                    }
                } finally {
                    // Runs after success or failure, so the JS callback is called once for each
                    // request that has a url.
                    uiThread {
                        callback("下载结束")
                    }
                }
            }
        } else {
            // Without a url, this runs on the calling thread rather than through doAsync.
            mView.callJavaScriptFunction("downloadZipHandle", JSONObject(Json.toJSONString(DownloadResult(100, DOWNLOAD_FAIL_CODE))))
            callback("下载结束")
        }
    }

    private fun unzipFile(path: String?) {
        // A null path returns without unzipping. The use block closes the stream even if unzipping
        // throws.
        path ?: return
        FileInputStream(path).use {
            FileManager.getInstance().unzipFile(it)
        }
    }
}
