/*
 * Deletes one file named relative to the FileManager root and reports whether it is gone. The
 * "path" field is appended directly to the root string. Deletion happens only if the target exists
 * and stays inside the root.
 */
package com.ixbetia.wfiot.model.jsbridge

import com.ixbetia.wfiot.persenter.FileManager
import com.ixbetia.wfiot.ui.IWebViewActivity
import com.ixbetia.wfiot.utils.json.Json
import java.io.File

@JsBridgeApi
class RemoveFileBridge(mView: IWebViewActivity) : JsBridge(mView) {
    companion object {
        val KEY_PATH = "path"
    }

    override fun invoke(data: Any, callback: (Any?) -> Unit) {
        val json = Json.parseObject(data.toString())
        val path = json.getString(KEY_PATH)
        val rootPath = FileManager.getInstance().rootPath
        val file = File(rootPath + path)
        if (file.exists() && isInsideRoot(File(rootPath), file)) {
            file.delete()
        }
        // This reports true whenever the file is absent, including when it never existed.
        callback(!file.exists())
    }

    /**
     * Compares canonical paths, so ".." segments are resolved first. The added separator stops
     * "/data/app2" from matching root "/data/app".
     */
    private fun isInsideRoot(root: File, file: File): Boolean {
        val base = root.canonicalPath
        val target = file.canonicalPath
        val prefix = if (base.endsWith(File.separator)) base else base + File.separator
        return target == base || target.startsWith(prefix)
    }

    override fun getApiName() = "removeFile"
}
