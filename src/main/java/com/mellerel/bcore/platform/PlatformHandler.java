/*
 * Adapts one channel SDK to the module layer. The shared instance forwards login, logout, pay,
 * exit and float-window calls to ChannelSdk together with the remembered Activity. A single
 * listener routes every SDK result, by function name, to PlatformCallbackHandler. The startup and
 * lifecycle hooks only write debug logs. init, or resetActivity, must run before login, logout,
 * pay or exit, because those calls pass mActivity, which stays null until one of the two sets it.
 */
package com.mellerel.bcore.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.elvano.bcore.base.BCoreLog;

import java.util.Map;

import standin.channel.ChannelSdk;

/**
 * 渠道SDK适配：PlatformModule 的调用转给渠道SDK，渠道的回调转给 PlatformCallbackHandler
 */
public class PlatformHandler {
    private static final PlatformHandler mInstance = new PlatformHandler();
    /**
     * resetActivity replaces this without calling the SDK again, so only the login, logout, pay
     * and exit calls made after it see the new Activity.
     */
    private Activity mActivity;

    /**
     * The same listener object is passed to every SDK call, so results from all of them arrive
     * here distinguished only by the function string.
     */
    private final ChannelSdk.Listener mListener = new ChannelSdk.Listener() {
        public void onResult(String function, int code, String message, Object data) {
            PlatformCallbackHandler callback = PlatformCallbackHandler.getInstance();
            if ("init".equals(function)) {
                callback.callPlatformInitResult(message, code);
            } else if ("login".equals(function)) {
                // When the code is 1, the login payload in data is passed on as text; any other
                // code passes the SDK's message instead.
                callback.callLoginResult(code == 1 ? String.valueOf(data) : message, code);
            } else if ("logout".equals(function)) {
                callback.callLogoutResult(message, code);
            } else if ("pay".equals(function)) {
                callback.callPayResult(message, code);
            } else if ("exit".equals(function)) {
                callback.callExitGameResult(message, code);
            } else {
                // Function names outside the five handled above go to callExtraResult with the raw
                // code, message and data.
                callback.callExtraResult(function, code, message, data);
            }
        }
    };

    public static PlatformHandler getInstance() {
        return mInstance;
    }

    public void attachBaseContext(Context base, String param) {
        BCoreLog.d("platform attachBaseContext: " + param);
    }

    public void appOnCreate(Context context) {
        BCoreLog.d("platform appOnCreate");
    }

    public void resetActivity(Activity activity) {
        mActivity = activity;
    }

    public void closeLogo(Map<String, String> params) {
        BCoreLog.d("platform closeLogo");
    }

    public void init(Activity activity) {
        mActivity = activity;
        ChannelSdk.getInstance().init(activity, mListener);
    }

    /** 扩展功能由渠道SDK自身的同名方法处理 */
    public Object getFuncClass(String function) {
        return ChannelSdk.getInstance();
    }

    public void login(Map<String, Object> params) {
        ChannelSdk.getInstance().login(mActivity, mListener);
    }

    public void logout(Map<String, Object> params) {
        ChannelSdk.getInstance().logout(mActivity, mListener);
    }

    public void pay(Map<String, Object> params) {
        // Only pay forwards its params to the SDK; login, logout, exit and the float-window calls
        // ignore theirs.
        ChannelSdk.getInstance().pay(mActivity, params, mListener);
    }

    public void exit(Map<String, Object> params) {
        ChannelSdk.getInstance().exit(mActivity, mListener);
    }

    public void exitGame() {
        // Unlike exit, exitGame hands the SDK neither a listener nor params.
        ChannelSdk.getInstance().exitGame(mActivity);
    }

    public boolean hasFloatWindow(Map<String, Object> params) {
        return ChannelSdk.getInstance().hasFloatWindow();
    }

    public void openFloatWindow(Map<String, Object> params) {
        ChannelSdk.getInstance().showFloatWindow(true);
    }

    public void closeFloatWindow(Map<String, Object> params) {
        ChannelSdk.getInstance().showFloatWindow(false);
    }

    public void onStart() {
        BCoreLog.d("platform onStart");
    }

    public void onResume() {
        BCoreLog.d("platform onResume");
    }

    public void onPause() {
        BCoreLog.d("platform onPause");
    }

    public void onStop() {
        BCoreLog.d("platform onStop");
    }

    public void onRestart() {
        BCoreLog.d("platform onRestart");
    }

    public void onDestroy() {
        BCoreLog.d("platform onDestroy");
    }

    public void onNewIntent(Intent intent) {
        BCoreLog.d("platform onNewIntent");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BCoreLog.d("platform onActivityResult");
    }

    public void onSaveInstanceState(Bundle outState) {
        BCoreLog.d("platform onSaveInstanceState");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        BCoreLog.d("platform onConfigurationChanged");
    }
}
