/*
 * Static entry point that installs one LogHandler as the process-wide uncaught-exception handler
 * and forwards save, flush, URL and level changes to it. init must come first: before it every
 * other call is ignored, and later init calls keep the first handler and its isForeign setting.
 */
package com.elvano.sdk.log;

import android.content.Context;

import com.elvano.android.framework.util.LogUtils;

public final class LogCollector {

    public static final String VERSION = "1.2.1";

    private static LogHandler mLogHandler;

    public static void init(Context context) {
        init(context, false);
    }

    public static void init(Context context, boolean isForeign) {
        LogUtils.allowE = false;
        if (mLogHandler == null) {
            // The previous default handler is captured before replacing it, so a crash is passed
            // on to it after being logged.
            mLogHandler = new LogHandler(context, Thread.getDefaultUncaughtExceptionHandler(), isForeign);
            Thread.setDefaultUncaughtExceptionHandler(mLogHandler);
        }
    }

    public static void changeUrl(String url) {
        if (mLogHandler != null) {
            mLogHandler.setUrl(url);
        }
    }

    public static void setUploadLevel(int level) {
        if (mLogHandler != null) {
            mLogHandler.setUploadLevel(level);
        }
    }

    public static void save(LogInfo logInfo) {
        if (mLogHandler != null) {
            mLogHandler.save(logInfo);
        }
    }

    public static void flush() {
        if (mLogHandler != null) {
            mLogHandler.flush();
        }
    }

}
