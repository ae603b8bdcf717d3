package com.ixbetia.wfiot.utils.internet

/**
 * 文件下载接口
 */
interface IFileDownloadHelper {
    /**
     * 下载文件
     * @param url 下载链接
     * @param callback 下载进度回调 0.0 - 100.0
     * @return 本地文件绝对路径
     */
    fun download(
        url: String,
        callback: (progress: Float) -> Unit
    ): String?

    /**
     * 下载文件
     * @param url 下载链接
     * @param savePath 本地保存路径
     * @param callback 下载进度回调 0.0 - 100.0
     * @return 本地文件绝对路径
     */
    fun download(
        url: String,
        savePath: String,
        callback: (progress: Float) -> Unit
    ): String?
}
