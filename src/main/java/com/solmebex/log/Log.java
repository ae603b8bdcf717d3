/*
 * Filters log output by one process-wide level: each method forwards to android.util.Log only when
 * the level set by setLevel is at or below that method's threshold. For example, setLevel(ERROR)
 * leaves only e active, and any value above 3 silences every method.
 */
package com.solmebex.log;

public final class Log {
    public static final int ALL = 0;
    public static final int DEBUG = 1;
    public static final int WARM = 2;
    public static final int ERROR = 3;
    private static int level = ALL;

    public static void setLevel(int level){
        Log.level = level;
    }

    public static void v(String tag, String msg){
        if (Log.level <= ALL){
            android.util.Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg){
        if (Log.level <= DEBUG){
            android.util.Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg){
        if (Log.level <= WARM){
            android.util.Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg){
        if (Log.level <= ERROR){
            android.util.Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable throwable){
        if (Log.level <= ERROR){
            android.util.Log.e(tag, msg);
            // The stack trace goes to standard error rather than the Android log, and throwable
            // must be non-null.
            throwable.printStackTrace();
        }
    }
}
