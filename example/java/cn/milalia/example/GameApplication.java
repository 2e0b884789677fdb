/*
 * Forwards the application's attachBaseContext and onCreate to the BCoreModuleManager singleton,
 * each after the framework's own call.
 */
package cn.milalia.example;

import android.app.Application;
import android.content.Context;

import com.elvano.bcore.base.BCoreModuleManager;

/** The game's Application: hands its start to the module layer. */
public class GameApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        BCoreModuleManager.getInstance().attachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BCoreModuleManager.getInstance().appOnCreate(this);
    }
}
