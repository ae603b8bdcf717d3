package com.ixbetia.wfiot.ui.widget;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Opens a file chooser for the WebView and keeps the callbacks that receive the chosen Uri(s).
 * A Java interface, so Kotlin implementers may take the callbacks as nullable or not.
 */
public interface IFileChooser {
    /**
     * @param type the MIME type to choose, or null for images
     */
    void openImageChooserActivity(String type);

    void setValueCallback(ValueCallback<Uri> callback);

    void setValueCallbackArray(ValueCallback<Uri[]> callback);
}
