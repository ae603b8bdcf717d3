// Stand-in for the Baidu map SDK's SDKInitializer, not the real SDK: it only keeps the
// application context (GeoCoder reverse geocodes through android.location.Geocoder with it);
// privacy, coordinate type and HTTPS settings have nothing to act on here.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context sContext;

    public static void setAgreePrivacy(Context context, boolean agree) {
    }

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void setCoordType(CoordType coordType) {
    }

    public static void setHttpsEnable(boolean enable) {
    }

    /** The application context given to initialize, for the stand-in's own classes. */
    public static Context getApplicationContext() {
        return sContext;
    }
}
