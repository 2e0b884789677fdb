/*
 * Stand-in for the Cocos2d-x engine's Activity (the engine is not rebuilt here): it keeps itself as
 * the static context and holds the GL context attributes (red, green, blue, alpha, depth and
 * stencil sizes) that the engine would read from the game.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext;
    protected int[] mGLContextAttrs = { 8, 8, 8, 8, 24, 8 };

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike the engine's Activity, this onCreate builds no GL view; it only records itself as
        // the context.
        super.onCreate(savedInstanceState);
        sContext = this;
    }
}
