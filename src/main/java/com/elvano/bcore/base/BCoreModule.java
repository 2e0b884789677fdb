/*
 * Base class for modules driven by BCoreModuleManager: a module names itself, answers callFunction
 * and receives Application and Activity lifecycle calls, which do nothing by default. init records
 * the Activity and listener and marks the module as initialised, while resetActivity only swaps
 * the Activity.
 */
package com.elvano.bcore.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Map;

/**
 * 模块基类：BCoreModuleManager 按此接口驱动每个模块
 */
public abstract class BCoreModule {
    protected OnModuleListener mModuleListener;
    private Activity mActivity;
    private boolean mInit;

    /**
     * The name is the module's key in the manager and in its forbidden set, so two modules with
     * the same name share one entry.
     */
    public abstract String getModuleName();

    public abstract String getModuleVersion();

    public abstract Object callFunction(String functionName, Map<String, Object> params);

    public void attachBaseContext(Application application, Context base, String extr) {
    }

    public void appOnCreate(Context context) {
    }

    public void resetActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Overrides must call super for isInit to report true.
     */
    public void init(Activity activity, Map<String, String> params, OnModuleListener listener) {
        mActivity = activity;
        mModuleListener = listener;
        mInit = true;
    }

    public boolean isInit() {
        return mInit;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
