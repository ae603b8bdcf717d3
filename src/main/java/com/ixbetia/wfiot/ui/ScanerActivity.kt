package com.ixbetia.wfiot.ui

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * 扫码界面，由 ScannerManager 通过 IntentIntegrator 打开
 */
class ScanerActivity : CaptureActivity()
