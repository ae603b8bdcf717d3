/*
 * Declares an onCreate hook that takes a Bundle; its body does nothing.
 */
package com.ixbetia.wfiot.wxapi;

import android.os.Bundle;

public class WXEntryActivity {

    protected void onCreate(Bundle bundle){

    }
}
