package cn.milalia.example;

import android.app.Activity;
import android.os.Bundle;

import com.elvano.bcore.base.BCoreModuleManager;
import com.elvano.bcore.base.OnModuleListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The game's Activity: starts the module layer and forwards its lifecycle. */
public class GameActivity extends Activity implements OnModuleListener {
    /** Every module callback received, as "module function result". */
    public final List<String> callbacks = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BCoreModuleManager.getInstance().init(this, new HashMap<String, String>(), this);
    }

    public void onModule(String module, String function, String result) {
        System.out.println("[game] callback " + module + "." + function + " " + result);
        callbacks.add(module + " " + function + " " + result);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BCoreModuleManager.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        BCoreModuleManager.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        BCoreModuleManager.getInstance().onDestroy();
        super.onDestroy();
    }
}
