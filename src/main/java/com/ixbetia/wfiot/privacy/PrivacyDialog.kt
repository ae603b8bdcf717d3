package com.ixbetia.wfiot.privacy

import android.app.Dialog
import android.content.Context
import android.view.Window
import com.ixbetia.wfiot.R

/**
 * The privacy dialog: the tips text (tv_privacy_tips) with the Exit (btn_exit) and Enter
 * (btn_enter) buttons. The caller fills the text and sets the clicks; only a button closes it.
 */
class PrivacyDialog(context: Context) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_privacy)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }
}
