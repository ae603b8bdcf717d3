/*
 * Starts a ZXing barcode scan in a custom capture activity once the camera permission is granted,
 * and otherwise asks for that permission. The callback is stored when the scan starts. The hosting
 * activity's onActivityResult must forward to handleScanerResult, which passes the scanned text or
 * null and then clears the callback.
 */
package com.ixbetia.wfiot.persenter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.zxing.integration.android.IntentIntegrator
import com.ixbetia.wfiot.ui.ScanerActivity

class ScannerManager private constructor(){
    private val permissionList = arrayOf(
        Manifest.permission.CAMERA
    )

    private var mCallback: ((String?)->Unit)? = null
    fun init(context:Context) {

    }

    /**
     * When the camera permission is missing, only the permission dialog is shown and the callback
     * is not kept. The caller must start the scan again once access is granted.
     */
    fun startScaner(activity: Activity,callback:(String?)->Unit)
    {
        if (PermissionManager.getInstance().checkPermission(permissionList)) {
            val integrator = IntentIntegrator(activity)
            // Accepts 1D and 2D formats alike.
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
            integrator.setCameraId(0)
            integrator.setBeepEnabled(true)
            integrator.setBarcodeImageEnabled(true)
            integrator.setOrientationLocked(false)
            integrator.addExtra("PROMPT_MESSAGE","")
            integrator.setCaptureActivity(ScanerActivity::class.java)
            integrator.initiateScan()
            // Setting the callback after initiateScan still works, because the result only arrives
            // later through onActivityResult.
            mCallback = callback
        }
        else {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
                activity.requestPermissions(permissionList, PERMISSION_REQUEST_CODE)
        }
    }
    fun handleScanerResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        // Only the scan's request code is handled; a cancel without an intent answers null too.
        // Any other result leaves the callback pending.
        if(IntentIntegrator.REQUEST_CODE==requestCode)
        {
            mCallback?.also {
                val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
                // Empty contents are treated like a cancel, so the callback gets null.
                if (result != null && result.contents!="") {
                    it(result.contents)
                }
                else {
                    it(null)
                }
                mCallback = null
            }
        }
    }

    companion object {
        /**
         * Request code for the camera permission dialog opened in startScaner.
         */
        private var PERMISSION_REQUEST_CODE = 42483
        private var sInstance: ScannerManager? = null
        @JvmStatic
        fun getInstance(): ScannerManager =
            sInstance ?: synchronized(ScannerManager::class.java) {
                // Same double-checked lazy singleton as the other managers.
                sInstance ?: ScannerManager().also { sInstance = it }
            }
        val ACTION = "com.google.zxing.client.android.SCAN"
    }


}
