// Stand-in for the Baidu location SDK's BDAbstractLocationListener, not the real SDK.
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    /** Called on the main thread with each fix LocationClient delivers. */
    public abstract void onReceiveLocation(BDLocation location);
}
