/*
 * Shows the privacy policy as a plain scrolling text page built in code; textPage also builds the
 * terms page in this package.
 */
package com.ixbetia.wfiot.privacy

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ScrollView
import android.widget.TextView
import com.ixbetia.wfiot.R

/**
 * Shows the privacy policy text.
 */
class PrivacyPolicyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.privacy_policy_title)
        setContentView(textPage(this, R.string.privacy_policy_text))
    }
}

/**
 * A scrolling page holding one text.
 */
internal fun textPage(activity: AppCompatActivity, textId: Int): ScrollView {
    // 16 dp converted to pixels and truncated; at density 2.75 that is 44 px on all four sides.
    val padding = (16 * activity.resources.displayMetrics.density).toInt()
    val textView = TextView(activity)
    textView.setPadding(padding, padding, padding, padding)
    textView.setText(textId)
    val scrollView = ScrollView(activity)
    scrollView.addView(textView)
    return scrollView
}
