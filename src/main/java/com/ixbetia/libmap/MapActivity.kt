/*
 * Base activity for map screens, holding the result intent action.
 */
package com.ixbetia.libmap

import android.support.v7.app.AppCompatActivity

open class MapActivity : AppCompatActivity() {

    companion object{
        val WF_MAP_ACTION:String = "com.ixbetia.libmap"
    }

}
