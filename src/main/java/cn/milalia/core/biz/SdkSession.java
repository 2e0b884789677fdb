/*
 * Static holder for SDK-wide state: the Context, the app key and secret, and a description.
 * Everything is static, so init must run before anything that reads getContext. VideoInfoBase
 * reads it both when an instance is constructed and when it opens its store.
 */
package cn.milalia.core.biz;

import android.content.Context;

import java.util.HashMap;

/** SDK会话：上下文、应用的 key 与 secret、录制器描述 */
public class SdkSession {
	private static Context context;
	private static SdkSession callback;
	private static String appKey;
	private static String appSecret;
	private static String description;

	public static void init(Context context, SdkSession callback) {
		SdkSession.context = context;
		SdkSession.callback = callback;
	}

	/**
	 * Returns null until init has been called.
	 */
	public static Context getContext() {
		return context;
	}

	public static void setAppKeyAndSecret(String appKey, String appSecret) {
		SdkSession.appKey = appKey;
		SdkSession.appSecret = appSecret;
	}

	public static String getAppKey() {
		return appKey;
	}

	public static String getAppSecret() {
		return appSecret;
	}

	public static void setDescription(String description) {
		SdkSession.description = description;
	}

	/**
	 * Enabling is one-way: nothing here sets the flag back to false.
	 */
	public static void setDebuggable() {
		CoreLogger.getInstance().setDebuggable(true);
	}

	public static void onRecordStart(HashMap<String, Object> info) {
		// A null info adds nothing to the message. The line is logged only when debugging is
		// enabled.
		CoreLogger.getInstance().d("record start: " + description + (info == null ? "" : " " + info));
	}
}
