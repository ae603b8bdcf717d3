package com.ixbetia.wfiot.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tells whether the app as a whole is in the foreground, that is whether any of its activities
 * is started (between onStart and onStop). The activity lifecycle is followed from the first call
 * on: that call comes from an activity's onResume, so the calling activity is the one started
 * activity at that point.
 * <p>
 * Activity.onStart/onStop report to the lifecycle callbacks from within super.onStart()/
 * super.onStop(), so in onStop, after super.onStop(), the stopping activity no longer counts: when
 * another page of the app has already started on top, the app is still in the foreground; when the
 * user left the app, it is not.
 */
public class AppLift {

    private static Application sApplication;
    private static Set<Activity> sStartedActivities;

    public static boolean isForeground(Context context) {
        Application application = (Application) context.getApplicationContext();
        // Following starts again when the application object is a new one (a new process).
        if (sApplication != application) {
            sApplication = application;
            sStartedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
            if (context instanceof Activity) {
                sStartedActivities.add((Activity) context);
            }
            application.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        }
        return !sStartedActivities.isEmpty();
    }

    private static class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            sStartedActivities.add(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            sStartedActivities.remove(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            sStartedActivities.remove(activity);
        }
    }
}
