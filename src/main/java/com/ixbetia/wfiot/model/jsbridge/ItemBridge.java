/*
 * In-memory storage backend for the bridge. It keeps values in one static HashMap, so every
 * ItemBridge instance in the process shares the same entries. Entries last until they are removed,
 * cleared or the process ends.
 */
package com.ixbetia.wfiot.model.jsbridge;

import com.ixbetia.wfiot.ui.IWebViewActivity;

import java.util.HashMap;

public abstract class ItemBridge extends JsBridge {
    /**
     * Static, so an entry put by one instance can be read by any other instance.
     */
    private static HashMap<String, String> mCache = new HashMap<>();

    public static void clearObject(){
        mCache.clear();
    }

    public ItemBridge(IWebViewActivity instance) {
        super(instance);
    }

    @Override
    protected void setObject(String key, String value) {
        // Each access locks the map, so bridge calls from different threads do not interleave
        // inside HashMap.
        synchronized (mCache){
            mCache.put(key, value);
        }
    }

    @Override
    protected String getObject(String key) {
        synchronized (mCache){
            return mCache.get(key);
        }
    }

    @Override
    protected String removeObject(String key) {
        synchronized (mCache){
            // Returns the removed value, or null if the key was absent.
            return mCache.remove(key);
        }
    }
}
