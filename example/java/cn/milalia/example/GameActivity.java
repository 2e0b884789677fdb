/*
 * Hosts one View whose onDraw fills the canvas with a colour that shifts each frame, and wires
 * that Activity to the BCoreModuleManager module layer. onCreate initialises the manager with this
 * Activity as its OnModuleListener, and the resume, pause and destroy calls are forwarded to it.
 * Module results arrive through onModule and are kept in callbacks for callers to poll.
 */
package cn.milalia.example;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.elvano.bcore.base.BCoreModuleManager;
import com.elvano.bcore.base.OnModuleListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The game's Activity: starts the module layer and forwards its lifecycle. */
public class GameActivity extends Activity implements OnModuleListener {
    /** Every module callback received, as "module function result". */
    public final List<String> callbacks = new ArrayList<String>();
    /** What the game draws: a colour that changes every frame. */
    public View gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameView = new View(this) {
            private int frame;

            protected void onDraw(Canvas canvas) {
                // The red channel is frame*8 mod 256, so it cycles every 32 frames. For example,
                // frame 33 gives 8.
                canvas.drawColor(Color.rgb(frame * 8 % 256, 80, 160));
                frame++;
            }
        };
        setContentView(gameView);
        // Initialised with an empty config map and this Activity as listener, after gameView
        // exists, so callers can read gameView as soon as setup returns.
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
        // The modules pause before the Activity does, mirroring onResume, where they resume after
        // it.
        BCoreModuleManager.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The modules are torn down before super.onDestroy.
        BCoreModuleManager.getInstance().onDestroy();
        super.onDestroy();
    }
}
