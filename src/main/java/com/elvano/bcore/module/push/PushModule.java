/*
 * Singleton module that loads one push implementation named in configuration and forwards calls
 * and activity lifecycle events to it. attachBaseContext parses the config JSON, requires exactly
 * one entry in sdk_list, creates that entry's jar_name class as a PushBase and passes it the
 * entry's extr string; any other count marks the module forbidden. callFunction returns null until
 * the module is initialised and an implementation is loaded. Every forwarding method checks mPush
 * for null, so a failed load leaves the module doing only its base work.
 */
package com.elvano.bcore.module.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvano.bcore.base.BCoreLog;
import com.elvano.bcore.base.BCoreModule;
import com.elvano.bcore.base.BCoreModuleManager;
import com.elvano.bcore.base.OnModuleListener;
import com.elvano.bcore.utils.ClassUtils;
import com.elvano.bcore.utils.StringUtil;

import java.util.Map;

/**
 * 推送模块 调用格式 callFunction(String functionName, Map<String, Object> params)
 * 
 */
public class PushModule extends BCoreModule {
    /**
     * Set only in attachBaseContext; stays null when sdk_list doesn't hold exactly one entry or
     * ClassUtils.getInstance yields null.
     */
    private PushBase mPush;

    private PushModule() {
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialisation makes that creation thread-safe.
     */
    private static class InstanceImpl {
        private static final PushModule mInstance = new PushModule();
    }

    public static PushModule getInstance() {
        return InstanceImpl.mInstance;
    }

    @Override
    public String getModuleName() {
        return PushConst.MODULE_NAME;
    }

    @Override
    public String getModuleVersion() {
        return "1.0.1";
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void attachBaseContext(Application application, Context base, String extr) {
        BCoreLog.d("attachBaseContext");
        JSONArray sdkList = JSON.parseObject(extr).getJSONArray("sdk_list");
        // Exactly one entry is accepted; an empty, missing or two-entry sdk_list takes the else
        // branch and disables the module.
        if (sdkList != null && sdkList.size() == 1) {
                JSONObject sdk = JSON.parseObject(StringUtil.toString(sdkList.get(0)));
                String jarName = sdk.getString("jar_name");
                mPush = ClassUtils.getInstance(jarName, PushBase.class);
                if (mPush != null) {
                    // If reading "extr" throws, the implementation receives this empty string
                    // instead.
                    String data = "";
                    try {
                        data = sdk.getString("extr");
                    } catch (Exception e) {
                    }
                    mPush.attachBaseContext(application, base, data);
                }
        } else {
            BCoreLog.e("push module init failed, no or multiple module impl, please check config file");
            BCoreModuleManager.getInstance().setModuleForbid(getModuleName());
        }
    }
    
    @Override
    public void init(Activity activity, Map<String, String> params, OnModuleListener listener) {
        super.init(activity, params, listener);
        // With no implementation loaded, the module still finishes its own init but nothing is
        // forwarded.
        if (mPush != null) {
            mPush.init(activity, params);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object callFunction(String functionName, Map<String, Object> params) {
        BCoreLog.d("callFunction");
        Object retVal = null;
        // Calls made before init or after a failed load return null without reaching the
        // implementation.
        if (!isInit()) {
            BCoreLog.w(getModuleName() + " module uninit, please init");
            return retVal;
        }
        if (mPush == null) {
            BCoreLog.w(getModuleName() + " module init failed, please check push config");
            return retVal;
        }
        // The two named functions are dispatched directly and return null; any other name goes
        // through ClassUtils.invoke on the implementation, and that result is returned.
        if (PushConst.FUNC_REGISTER.equals(functionName)) {
            mPush.registerPush(params);
        } else if (PushConst.FUNC_BIND_USER.equals(functionName)) {
            mPush.bindUser(params);
        } else {
            retVal = ClassUtils.invoke(mPush, PushConst.MODULE_NAME, functionName, params);
        }
        return retVal;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The base module handles the event before the implementation does, here and in each
        // lifecycle method below.
        super.onNewIntent(intent);
        if (mPush != null) {
            mPush.onNewIntent(intent);
        }
    }
    
    /**
     * Like onNewIntent, these lifecycle callbacks are forwarded to mPush when it is loaded.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mPush != null) {
            mPush.onStart();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (mPush != null) {
            mPush.onResume();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (mPush != null) {
            mPush.onPause();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (mPush != null) {
            mPush.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPush != null) {
            mPush.onDestroy();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (mPush != null) {
            mPush.onRestart();
        }
    }
}
