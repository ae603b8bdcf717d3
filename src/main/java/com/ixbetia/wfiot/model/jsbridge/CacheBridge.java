/*
 * Storage backend for the bridge. It sends every set, get and remove by key to the matching
 * StorageManager singleton method. Storage therefore lives with StorageManager, not in this
 * object.
 */
package com.ixbetia.wfiot.model.jsbridge;

import com.ixbetia.wfiot.persenter.StorageManager;
import com.ixbetia.wfiot.ui.IWebViewActivity;

public abstract class CacheBridge extends JsBridge {
    public CacheBridge(IWebViewActivity instance) {
        super(instance);
    }

    @Override
    protected void setObject(String key, String value) {
        StorageManager.getInstance().saveCacheAsFile(key, value);
    }

    @Override
    protected String getObject(String key) {
        return StorageManager.getInstance().popCacheFromFile(key);
    }

    @Override
    protected String removeObject(String key) {
        // Returns whatever StorageManager returns for the removed key.
        return StorageManager.getInstance().removeCacheFile(key);
    }
}
