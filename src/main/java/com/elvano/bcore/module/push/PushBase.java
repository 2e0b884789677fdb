/*
 * Base class for a push-channel implementation, which PushModule creates by class name from
 * configuration and drives. Every hook except bindUser only logs by default, so a subclass must
 * implement bindUser and overrides the others only as it needs.
 */
package com.elvano.bcore.module.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.elvano.bcore.base.BCoreLog;

import java.util.Map;

/**
 * 渠道 必须继承此类 并实现抽象方法
 * 
 */
public abstract class PushBase {

    /**
     * extr is the value PushModule reads from its sdk entry's "extr" key, or an empty string if
     * reading that key throws.
     */
    public void attachBaseContext(Application application, Context base, String extr) {
        BCoreLog.d("attachBaseContext: " + extr);
    }

    public void init(Activity activity, Map<String, String> params) {
        BCoreLog.d("init");
    }

    public void registerPush(Map<String, Object> params) {
        BCoreLog.d("registerPush");
    }

    /**
     * PushModule routes the "bindUser" function name here with the caller's params unchanged.
     */
    public abstract void bindUser(Map<String, Object> params);

    public void onNewIntent(Intent intent) {
        BCoreLog.d("PushBase onNewIntent");
    }

    public void onStart(){
        BCoreLog.d("PushBase onStart");
    }
    
    public void onResume(){
        BCoreLog.d("PushBase onResume");
    }
    
    public void onPause(){
        BCoreLog.d("PushBase onPause");
    }
    
    public void onStop(){
        BCoreLog.d("PushBase onStop");
    }
    
    public void onDestroy(){
        BCoreLog.d("PushBase onDestroy");
    }

    public void onRestart() {
        BCoreLog.d("PushBase onRestart");
    }
}
