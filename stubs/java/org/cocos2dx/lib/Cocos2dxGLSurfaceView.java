/*
 * Stand-in for the Cocos2d-x engine's GL view. It starts no GL thread of its own: the renderer the
 * engine sets is kept, and requestRender() draws one frame with it on the calling thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private Cocos2dxRenderer mCocos2dxRenderer;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        mCocos2dxRenderer = renderer;
    }

    @Override
    public void requestRender() {
        // This draws at once on the calling thread with a null gl, unlike GLSurfaceView, which
        // renders on its own GL thread.
        mCocos2dxRenderer.onDrawFrame(null);
    }
}
