/*
 * Downloads a URL with a blocking HTTP GET, streaming the body in 1 KiB chunks into a local file
 * and passing percentage progress to the callback. The one-argument form creates a temporary .zip
 * file and delegates to the savePath form. Success returns the saved file's absolute path; an
 * error thrown during the download, including one from the callback, is logged and yields null,
 * and the connection and streams are closed either way.
 */
package com.ixbetia.wfiot.utils.internet

import com.ixbetia.wfiot.utils.log.Logger
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class HttpURLConnectionDownloadHelper : IFileDownloadHelper {
    override fun download(url: String, callback: (progress: Float) -> Unit): String? {
        val tempFile = File.createTempFile("temp", ".zip")
        // Scheduled for deletion when the JVM exits normally, so the returned path does not
        // outlive the process.
        tempFile.deleteOnExit()
        return download(url, tempFile.absolutePath, callback)
    }

    override fun download(
        urlPath: String,
        savePath: String,
        callback: (progress: Float) -> Unit
    ): String? {
        var httpURLConnection: HttpURLConnection? = null
        var inputStream: BufferedInputStream? = null
        var out: FileOutputStream? = null
        try {
            val url = URL(urlPath)
            httpURLConnection = url.openConnection() as HttpURLConnection
            httpURLConnection.requestMethod = "GET"
            httpURLConnection.connectTimeout = 10000
            httpURLConnection.readTimeout = 60000
            httpURLConnection.setRequestProperty("Charset", "UTF-8")
            httpURLConnection.connect()
            val contentLength = httpURLConnection.contentLength
            inputStream = BufferedInputStream(httpURLConnection.inputStream)
            val saveFile = File(savePath)
            // Missing parent directories are created first; otherwise FileOutputStream would fail
            // for a nested save path.
            if(!saveFile.parentFile.exists()) saveFile.parentFile.mkdirs()
            out = FileOutputStream(saveFile)
            val bytes = ByteArray(1 shl 10)
            var len: Int
            var offset = 0
            Logger.v("[${Thread.currentThread().name}] 开始下载:$urlPath $savePath size:$contentLength")
            while (inputStream.read(bytes).also { len = it } != -1) {
                offset += len
                out.write(bytes, 0, len)
                // Progress is a percentage of the declared length: 512 of 1024 bytes reports 50.0.
                // Without a declared length no progress is reported.
                if (contentLength > 0) callback(offset * 100f / contentLength)
            }
            out.close()
            return saveFile.absolutePath
        } catch (e: Throwable) {
            Logger.c("下载失败", e)
        } finally {
            inputStream?.close()
            out?.close()
            httpURLConnection?.disconnect()
        }
        return null
    }
}
