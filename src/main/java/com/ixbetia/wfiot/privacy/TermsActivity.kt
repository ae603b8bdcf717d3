/*
 * Shows the terms of service in the same code-built scrolling text page as the privacy policy,
 * under its own title.
 */
package com.ixbetia.wfiot.privacy

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.ixbetia.wfiot.R

/**
 * Shows the terms of service text.
 */
class TermsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.terms_title)
        setContentView(textPage(this, R.string.terms_text))
    }
}
