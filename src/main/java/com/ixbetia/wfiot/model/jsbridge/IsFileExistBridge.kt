/*
 * Tells the page whether a file exists under FileManager's rootPath and calls back with a bare
 * true or false rather than a JSON object.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.FileManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json

import java.io.File

@JsBridgeApi
// 判断是否存在文件
class IsFileExistBridge(mView: IWebViewActivity) : JsBridge(mView) {
    companion object {
        val KEY_PATH = "path"
    }

    override fun invoke(data: Any, callback: JsCallback) {
        val relativePath = Json.parseObject(data.toString()).getString(KEY_PATH)
        // Plain string concatenation, so "a.txt" with a rootPath lacking a trailing separator
        // names a sibling of that folder.
        val file = File(FileManager.getInstance().rootPath + relativePath)
        if (file.exists()) {
            callback(true)
        } else {
            callback(false)
        }
    }

    override fun getApiName(): String {
        return "isFileExist"
    }
}
