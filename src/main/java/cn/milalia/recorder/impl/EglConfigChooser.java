/*
 * Picks an EGL config for an OpenGL ES 2 surface from six requested sizes: red, green, blue,
 * alpha, depth and stencil bits, in that order. chooseConfig asks EGL for configs that meet those
 * minimums and passes them to chooseBestConfig, which returns the first config with enough depth
 * and stencil and at least the requested colour sizes. If EGL reports no match, it retries with
 * RGB565 when no alpha was requested, or with ARGB4444 otherwise, and returns null if the retry
 * also fails.
 */
package cn.milalia.recorder.impl;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/** EGL Config选择器 */
public class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {
	/**
	 * Needs at least six entries, because chooseConfig reads indexes 0 to 5.
	 */
	protected int[] requestedSizes;

	public EglConfigChooser(int[] requestedSizes) {
		this.requestedSizes = requestedSizes;
	}

	public EGLConfig chooseBestConfig(EGL10 egl, EGLDisplay disp,
			EGLConfig[] configs, int[] expectedValues) {
		for (EGLConfig config : configs) {
			int d = getConfigAttrib(egl, disp, config, EGL10.EGL_DEPTH_SIZE, 0);
			int s = getConfigAttrib(egl, disp, config, EGL10.EGL_STENCIL_SIZE,
					0);
			// Depth and stencil are checked first, so colour attributes are only queried for
			// configs that can still pass.
			if ((d < expectedValues[4]) || (s < expectedValues[5])) {
				continue;
			}
			int r = getConfigAttrib(egl, disp, config, EGL10.EGL_RED_SIZE, 0);
			int g = getConfigAttrib(egl, disp, config, EGL10.EGL_GREEN_SIZE, 0);
			int b = getConfigAttrib(egl, disp, config, EGL10.EGL_BLUE_SIZE, 0);
			int a = getConfigAttrib(egl, disp, config, EGL10.EGL_ALPHA_SIZE, 0);
			if (r >= expectedValues[0] && g >= expectedValues[1]
					&& b >= expectedValues[2] && a >= expectedValues[3]) {
				return config;
			}
		}
		return null;
	}

	private int getConfigAttrib(
			EGL10 egl,
			EGLDisplay disp,
			EGLConfig config,
			int attr,
			int defaultValue) {
		int[] value = new int[1];
		boolean goodAttr = egl.eglGetConfigAttrib(disp, config, attr, value);
		// A failed query falls back to defaultValue, which is 0 here, so it only passes minimums of 0.
		return goodAttr ? value[0] : defaultValue;
	}

	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay disp) {
		int[] num_config = new int[1];
		EGLConfig config = null;
		// Passing a null array only returns the number of configs the display has, and that count
		// sizes the array filled by eglChooseConfig.
		if (egl.eglGetConfigs(disp, null, 0, num_config)) {
			int numConfigs = num_config[0];
			EGLConfig[] configs = new EGLConfig[numConfigs];
			int[] configSpec = new int[] { EGL10.EGL_RED_SIZE, this.requestedSizes[0],
					EGL10.EGL_GREEN_SIZE, this.requestedSizes[1], EGL10.EGL_BLUE_SIZE,
					this.requestedSizes[2], EGL10.EGL_ALPHA_SIZE, this.requestedSizes[3],
					EGL10.EGL_DEPTH_SIZE, this.requestedSizes[4], EGL10.EGL_STENCIL_SIZE,
					this.requestedSizes[5], EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
			int[] numChosen = new int[1];
			egl.eglChooseConfig(disp, configSpec, configs, numConfigs,
					numChosen);
			// numChosen counts how many matching configs eglChooseConfig wrote into configs.
			if (numChosen[0] > 0) {
				config = chooseBestConfig(egl, disp, configs, this.requestedSizes);
			} else {
				configSpec = new int[] { EGL10.EGL_RED_SIZE, 5,
						EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
						EGL10.EGL_ALPHA_SIZE, 0, EGL10.EGL_DEPTH_SIZE, 0,
						EGL10.EGL_STENCIL_SIZE, 0, EGL10.EGL_RENDERABLE_TYPE,
						EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
				int[] fallbackSizes = new int[] { 5, 6, 5, 0, 0, 0 };
				int[] configSpec4444Argb = new int[] { EGL10.EGL_RED_SIZE, 4,
						EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4,
						EGL10.EGL_ALPHA_SIZE, 4, EGL10.EGL_DEPTH_SIZE, 0,
						EGL10.EGL_STENCIL_SIZE, 0, EGL10.EGL_RENDERABLE_TYPE,
						EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
				int[] a4444Argb = new int[] { 4, 4, 4, 4, 0, 0 };
				// Example: a request of {8,8,8,8,16,0} has alpha 8, so the retry asks for 4 bits
				// per channel and chooseBestConfig then checks against {4,4,4,4,0,0}.
				if (this.requestedSizes[3] == 0) {
					egl.eglChooseConfig(disp, configSpec, configs, numConfigs,
							numChosen);
				} else {
					egl.eglChooseConfig(disp, configSpec4444Argb, configs,
							numConfigs, numChosen);
					fallbackSizes = a4444Argb;
				}
				if (numChosen[0] > 0) {
					config = chooseBestConfig(egl, disp, configs, fallbackSizes);
				}
			}
		}
		return config;
	}

}
