/*
 * Singleton entry point that a game calls from its Application and Activity. attachBaseContext
 * reads the module list from an assets JSON file, creates each module by class name and keeps them
 * by name in config order. Later calls go out in that order to each module that is not forbidden,
 * and callFunction routes to one module by name. attachBaseContext must run first, since it loads
 * the modules and the foreign flag that appOnCreate passes to LogCollector.
 */
package com.elvano.bcore.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvano.bcore.utils.ClassUtils;
import com.elvano.sdk.log.LogCollector;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 游戏接入入口：Application 的 attachBaseContext、onCreate 与 Activity 的 init、callFunction
 * 及生命周期都经由此类转给 assets 中配置文件所列的各模块
 */
public class BCoreModuleManager {
    /** assets 中的配置：{"foreign": bool, "modules": [{"class": 模块类名, "extr": 模块参数}]} */
    public static final String CONFIG_FILE = "bcore_config.json";

    private static final BCoreModuleManager mInstance = new BCoreModuleManager();
    /**
     * Insertion-ordered, so modules receive calls in config file order; keyed by getModuleName.
     */
    private final LinkedHashMap<String, BCoreModule> mModules = new LinkedHashMap<String, BCoreModule>();
    /**
     * Checked on every call, so forbidding a module affects later calls; attachBaseContext does
     * not consult it.
     */
    private final HashSet<String> mForbidden = new HashSet<String>();

    private interface ModuleCall {
        void call(BCoreModule module);
    }

    public static BCoreModuleManager getInstance() {
        return mInstance;
    }

    /** 被禁用的模块不再收到任何调用 */
    public void setModuleForbid(String moduleName) {
        BCoreLog.w("module forbidden: " + moduleName);
        mForbidden.add(moduleName);
    }

    /**
     * Runs the call on each allowed module in order; an exception from one module stops the rest.
     */
    private void forEachModule(ModuleCall call) {
        for (BCoreModule module : mModules.values()) {
            if (!mForbidden.contains(module.getModuleName())) {
                call.call(module);
            }
        }
    }

    public void attachBaseContext(final Application application, final Context base) {
        JSONObject config;
        try {
            // A missing or unreadable file, or bad JSON, is logged, leaving no modules loaded and
            // the foreign flag unchanged.
            InputStream is = base.getAssets().open(CONFIG_FILE);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // The whole asset is collected before decoding as UTF-8, so multi-byte characters
            // split across 1 KB chunks stay intact.
            for (int len = is.read(buf); len != -1; len = is.read(buf)) {
                bos.write(buf, 0, len);
            }
            is.close();
            config = JSON.parseObject(bos.toString("UTF-8"));
        } catch (Exception e) {
            BCoreLog.e("can not read " + CONFIG_FILE + ": " + e);
            return;
        }
        // getBooleanValue treats a missing key as false.
        BCoreUrls.getInstance().setForeign(config.getBooleanValue("foreign"));
        JSONArray modules = config.getJSONArray("modules");
        // A missing modules array loads nothing.
        for (int i = 0; modules != null && i < modules.size(); i++) {
            JSONObject item = modules.getJSONObject(i);
            BCoreModule module = ClassUtils.getInstance(item.getString("class"), BCoreModule.class);
            if (module != null) {
                // A later module with the same name replaces the earlier one in the map, at the
                // earlier position; both still get attachBaseContext.
                mModules.put(module.getModuleName(), module);
                // extr is passed as given, and is null when the entry has none.
                module.attachBaseContext(application, base, item.getString("extr"));
            }
        }
    }

    public void appOnCreate(final Application application) {
        // Uses the foreign flag read in attachBaseContext.
        LogCollector.init(application, BCoreUrls.getInstance().isForeign());
        forEachModule(module -> module.appOnCreate(application));
    }

    public void init(final Activity activity, final Map<String, String> params, final OnModuleListener listener) {
        forEachModule(module -> module.init(activity, params, listener));
    }

    /** 模块不存在或已被禁用时返回 null */
    public Object callFunction(String moduleName, String functionName, Map<String, Object> params) {
        // Looks up the module by name directly, and refuses a forbidden one here as well.
        BCoreModule module = mModules.get(moduleName);
        if (module == null || mForbidden.contains(moduleName)) {
            BCoreLog.w("module " + moduleName + " is not available");
            return null;
        }
        return module.callFunction(functionName, params);
    }

    public void resetActivity(final Activity activity) {
        forEachModule(module -> module.resetActivity(activity));
    }

    public void onStart() {
        forEachModule(module -> module.onStart());
    }

    public void onResume() {
        forEachModule(module -> module.onResume());
    }

    public void onPause() {
        forEachModule(module -> module.onPause());
    }

    public void onStop() {
        forEachModule(module -> module.onStop());
    }

    public void onRestart() {
        forEachModule(module -> module.onRestart());
    }

    public void onDestroy() {
        forEachModule(module -> module.onDestroy());
    }

    public void onNewIntent(final Intent intent) {
        forEachModule(module -> module.onNewIntent(intent));
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        forEachModule(module -> module.onActivityResult(requestCode, resultCode, data));
    }

    public void onSaveInstanceState(final Bundle outState) {
        forEachModule(module -> module.onSaveInstanceState(outState));
    }

    public void onConfigurationChanged(final Configuration newConfig) {
        forEachModule(module -> module.onConfigurationChanged(newConfig));
    }
}
