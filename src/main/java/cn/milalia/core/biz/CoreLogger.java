/*
 * Process-wide logger reached through one eagerly created instance. Warnings are always written.
 * Debug messages are dropped until SdkSession.setDebuggable sets the flag.
 */
package cn.milalia.core.biz;

import android.content.Context;
import android.util.Log;

/** SDK日志：警告总是输出，调试信息在 SdkSession.setDebuggable() 之后才输出 */
public class CoreLogger {
	private static final String TAG = "MilaLia";
	private static final CoreLogger instance = new CoreLogger();
	/**
	 * Starts false, so d does nothing by default.
	 */
	private boolean debuggable;

	public static void init(Context context, int sdkVersion, String appKey) {
		// This goes through d, so it only appears if debugging was enabled before init.
		instance.d("sdk " + sdkVersion + " for app " + appKey + " in " + context.getPackageName());
	}

	public static CoreLogger getInstance() {
		return instance;
	}

	void setDebuggable(boolean debuggable) {
		this.debuggable = debuggable;
	}

	public void d(String msg) {
		if (debuggable) {
			Log.d(TAG, msg);
		}
	}

	public void w(Throwable t) {
		Log.w(TAG, t);
	}
}
