/*
 * Cocos2d-x GL view that creates one RecorderGlRenderer, attaches it to the Cocos2DRecorder
 * instance and installs it whenever the engine sets its own renderer.
 */
package cn.milalia.recorder.impl;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

/** 以 RecorderGlRenderer 代替引擎渲染器的 GL 视图 */
public class SrecCocos2dxGLSurfaceView extends Cocos2dxGLSurfaceView {
	private final RecorderGlRenderer renderer = new RecorderGlRenderer();

	public SrecCocos2dxGLSurfaceView(Context context) {
		super(context);
		renderer.attach(Cocos2DRecorder.getInstance(null, null));
	}

	/** 引擎设置渲染器时装上录制用的渲染器 */
	@Override
	public void setCocos2dxRenderer(Cocos2dxRenderer engineRenderer) {
		super.setCocos2dxRenderer(renderer);
	}
}
