/*
 * Sends messages to android.util.Log under a per-call tag or a shared default tag, gated by a
 * static level compared against fixed thresholds. Verbose and debug messages both go out at info
 * priority, and errors at error priority. The c overloads and logThrowable render a throwable's
 * stack trace into a string and log it at error priority, after the message when one is given.
 */
package com.ixbetia.wfiot.utils.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Logger {

    private static final int NONE = 0;
    private static final int ALL = NONE + 1;
    private static final int DEBUG = ALL + 1;
    private static final int WARM = DEBUG + 1;
    private static final int ERROR = WARM + 1;

    private static final String TAG = "IxbeTia";

    // At 99 the level is above every threshold, so v, d and e all log.
    private static int level = 99;


    public static void v(String msg) {
        v(TAG, msg);
    }


    public static void v(String tag, String msg) {
        // A message logs when level is at least the method's threshold, e.g. level 2 passes v (1)
        // and d (2) but not e (4).
        if (level >= ALL) {
            Log.i(tag, msg);
        }
    }

    public static void d(String msg) {
        d(TAG, msg);
    }


    public static void d(String tag, String msg) {
        if (level >= DEBUG) {
            Log.i(tag, msg);
        }
    }

    @Deprecated()
    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (level >= ERROR) {
            Log.e(tag, msg);
        }
    }

    @Deprecated
    public static void c(String logTag, String msg) {
        e(logTag, msg);
    }

    public static void c(String logTag, Throwable throwable) {
        StringWriter errors = new StringWriter();
        // The auto-flushing writer makes sure the trace text has reached the StringWriter buffer
        // before it is read.
        PrintWriter pw = new PrintWriter(errors, true);
        throwable.printStackTrace(pw);
        e(logTag, errors.getBuffer().toString());
    }

    public static void c(String logTag, String msg, Throwable throwable) {
        e(logTag, msg);
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors, true);
        throwable.printStackTrace(pw);
        e(logTag, errors.getBuffer().toString());
    }

    public static void logThrowable(String msg, Throwable throwable) {
        c(TAG, msg, throwable);
    }
}
