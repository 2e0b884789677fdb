/*
 * Static wrappers over android.util.Log that write each message at debug, verbose, warning or
 * error level under one tag.
 */
package com.elvano.bcore.base;

import android.util.Log;

/**
 * 模块层日志，统一使用 "BCore" 标签
 */
public class BCoreLog {
    private static final String TAG = "BCore";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
