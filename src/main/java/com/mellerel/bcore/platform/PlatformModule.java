/*
 * A channel module that forwards application and activity lifecycle events to PlatformHandler and
 * sends SDK results back to the module listener. init starts a background HandlerThread.
 * moduleCallback posts every result to it, and the posted task waits while the activity is paused,
 * then calls the listener on the UI thread. callFunction dispatches a named call by reflection,
 * either to PlatformHandler or to an extension class it provides. init must run before
 * moduleCallback, since the handler does not exist until then.
 */
package com.mellerel.bcore.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.elvano.bcore.base.BCoreLog;
import com.elvano.bcore.base.BCoreModule;
import com.elvano.bcore.base.OnModuleListener;
import com.elvano.bcore.utils.ClassUtils;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * 渠道模块
 *
 */
public class PlatformModule extends BCoreModule {

    /**
     * Handler on the "platformcallback" thread. It is created in init and is null before that.
     */
    private Handler mHandler;
    /**
     * Written by lifecycle calls and read by the callback thread, hence volatile. It starts true,
     * so callbacks are not held back before the first onPause.
     */
    private volatile boolean resumed = true;

    private PlatformModule() {
    }

    public static final PlatformModule getInstance() {
        return InstanceImpl.mInstance;
    }

    private static class InstanceImpl {
        private static final PlatformModule mInstance = new PlatformModule();
    }

    @Override
    public void attachBaseContext(Application app, Context base, String param) {
        BCoreLog.d("attachBaseContext");
        PlatformHandler.getInstance().attachBaseContext(base, param);
    }

    @Override
    public void appOnCreate(Context context) {
        BCoreLog.d("applicationOnCreate");
        PlatformHandler.getInstance().appOnCreate(context.getApplicationContext());
    }

    @Override
    public void resetActivity(Activity activity) {
        super.resetActivity(activity);
        PlatformHandler.getInstance().resetActivity(activity);
    }

    @Override
    public void init(Activity activity, Map<String, String> param,
                     OnModuleListener listener) {
        super.init(activity, param, listener);
        BCoreLog.d("init");

        HandlerThread th = new HandlerThread("platformcallback");
        // The thread is started before getLooper, which waits until the thread's looper is ready.
        th.start();

        mHandler = new Handler(th.getLooper());
        PlatformHandler.getInstance().closeLogo(param);

        PlatformHandler.getInstance().init(activity);
    }

    /**
     * 执行渠道SDK的功能：PlatformHandler 有同名方法时调用它，否则调用其扩展功能类
     */
    @Override
    public Object callFunction(String param, Map<String, Object> data) {
        BCoreLog.d("callFunction");
        // Before init nothing is dispatched and null is returned.
        if (!isInit()) {
            BCoreLog.w("platform module uninit, please init");
            return null;
        }

        Object obj = null;
        // Only methods declared directly on the handler's class are checked, and only by name.
        // Parameters are ignored, so any overload named "login" makes the handler itself the
        // target.
        Method[] methods = PlatformHandler.getInstance().getClass()
                .getDeclaredMethods();

        for (Method m : methods) {
            if (m.getName().equals(param)) {
                obj = PlatformHandler.getInstance();
                break;
            }
        }

        if (obj == null) {
            // If the handler declares no such method, the target comes from getFuncClass for that
            // name.
            obj = PlatformHandler.getInstance().getFuncClass(param);
        }

        return ClassUtils.invoke(obj, "platform", param, data);
    }

    @Override
    public void onStart() {
        BCoreLog.d("onStart");
        PlatformHandler.getInstance().onStart();
    }

    @Override
    public void onResume() {
        BCoreLog.d("onResume");
        resumed = true;
        PlatformHandler.getInstance().onResume();
    }

    @Override
    public void onPause() {
        BCoreLog.d("onPause");
        resumed = false;
        PlatformHandler.getInstance().onPause();
    }

    @Override
    public void onStop() {
        BCoreLog.d("onStop");
        PlatformHandler.getInstance().onStop();
    }

    @Override
    public void onRestart() {
        BCoreLog.d("onRestart");
        PlatformHandler.getInstance().onRestart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        BCoreLog.d("onNewIntent");
        PlatformHandler.getInstance().onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BCoreLog.d("onActivityResult");
        PlatformHandler.getInstance().onActivityResult(requestCode, resultCode,
                data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        BCoreLog.d("onSaveInstanceState");
        PlatformHandler.getInstance().onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        BCoreLog.d("onConfigurationChanged");
        PlatformHandler.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        BCoreLog.d("onDestroy");
        PlatformHandler.getInstance().onDestroy();
    }

    public boolean moduleCallback(final String function, final String result) {
        BCoreLog.d("moduleCallback: " + function + ", " + result);
        // Without a listener nothing is queued and false is returned. True only means the callback
        // was queued, not delivered.
        if (mModuleListener == null) {
            BCoreLog.w("modulelistener is null, callback failed");
            return false;
        }

        // Runs on the callback thread after 150 ms. All callbacks share this one thread, so one
        // that is waiting for resume delays those queued after it and keeps their order.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // 界面暂停期间等待恢复后再回调
                while (!resumed) {

                    // Each poll rechecks the activity and drops the callback if it is gone or
                    // finishing. Otherwise it sleeps 150 ms, and an interruption just leads to
                    // another check.
                    final Activity act = getInstance().getActivity();
                    if (act == null || act.isFinishing()) {
                        return;
                    }

                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                    }
                }

                final Activity act = getInstance().getActivity();
                if (act == null || act.isFinishing()) {
                    return;
                }

                // The listener is always invoked on the UI thread and receives this module's name,
                // "platform".
                act.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        BCoreLog.v("callback: " + function + ", " + result);
                        mModuleListener.onModule(getModuleName(), function,
                                result);
                    }
                });

            }
        }, 150);

        return true;
    }

    @Override
    public String getModuleName() {
        return "platform";
    }

    @Override
    public String getModuleVersion() {
        return "4.0.4";
    }

}
