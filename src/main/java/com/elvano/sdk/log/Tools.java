/*
 * Gathers device, app and network facts for log records from Android system services, Settings and
 * the package manager. Several getters map a missing value to an empty string, or to "none" for
 * the network type, instead of returning null. getDeviceCookie keeps a generated identifier in
 * private preferences.
 */
package com.elvano.sdk.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.UUID;

/**
 * 日志附带的设备信息，取不到时为空字符串
 */
public class Tools {

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** 首次调用时生成并保存，之后不变 */
    public static String getDeviceCookie(Context context) {
        // The cookie lives in the "log_collector" preferences file, so it survives app restarts
        // but is lost when app data is cleared.
        SharedPreferences sp = context.getSharedPreferences("log_collector", Context.MODE_PRIVATE);
        String cookie = sp.getString("device_cookie", null);
        if (cookie == null) {
            cookie = UUID.randomUUID().toString();
            // commit writes synchronously, so the value is stored before it is returned, and every
            // later call reads the same cookie.
            sp.edit().putString("device_cookie", cookie).commit();
        }
        return cookie;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and the absence of an active network both give null, which the two
        // callers below read as disconnected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // getTypeName reports the transport Android names, for example WIFI or MOBILE; with no
        // active network the result is "none".
        return info == null ? "none" : info.getTypeName();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getBrand() {
        return Build.BRAND + " " + Build.MODEL;
    }

    public static String getDeviceUser(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        return name == null ? "" : name;
    }

    public static String getNetOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator name is replaced with an empty string only when the telephony service
        // itself is missing.
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm == null ? null : tm.getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** 渠道号，取自 manifest 的 meta-data "channel_id" */
    public static String getChannelId(Context context) {
        return getMetaData(context, "channel_id");
    }

    /** 配置号，取自 manifest 的 meta-data "config_id" */
    public static String getConfigId(Context context) {
        return getMetaData(context, "config_id");
    }

    private static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no entries. Numeric entries come back as
            // numbers and are turned into their string form, so 1001 becomes "1001"; an absent key
            // gives an empty string.
            Object value = ai.metaData == null ? null : ai.metaData.get(key);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
