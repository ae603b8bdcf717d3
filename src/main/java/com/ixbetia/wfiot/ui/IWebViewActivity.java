package com.ixbetia.wfiot.ui;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.ixbetia.wfiot.utils.json.JsonData;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A page of the app: one WebView showing an H5 page, as the bridges and managers see it.
 */
public interface IWebViewActivity {
    WebView getWebView();

    /**
     * The parameters the page was opened with, or null for the home page.
     */
    JsonData getPageParams();

    String getPageId();

    /**
     * Closes this page.
     */
    void dismiss();

    Activity getActivity();

    /**
     * Calls a handler that the page registered.
     */
    void callJavaScriptFunction(String functionName, Object params);

    /**
     * Calls a handler that the page registered; callback gets true only when the page answers true.
     */
    void callJavaScriptFunction(String functionName, Object params, Function1<Boolean, Unit> callback);

    /**
     * Opens the system chooser; the result comes back to the activity under resultCode as the
     * request code.
     */
    void openImageChooserActivity(String type, int resultCode);

    void startListenNetworkStatus();

    void stopListenNetworkStatus();

    void startListenBluetoothStatus();

    void stopListenBluetoothStatus();

    void keepScreenOn(boolean isActive);

    Context getApplicationContext();
}
