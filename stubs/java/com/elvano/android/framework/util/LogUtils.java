/*
 * Stand-in for the framework library's log helper (the library is not served anywhere).
 */
package com.elvano.android.framework.util;

import android.util.Log;

public class LogUtils {
    /** Error lines are written only while this is true. */
    public static boolean allowE = true;

    public static void e(String msg) {
        if (allowE) {
            Log.e("LogUtils", msg);
        }
    }
}
