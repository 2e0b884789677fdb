package cn.milalia.recorder.gl;

import android.opengl.GLES20;

import cn.milalia.recorder.impl.UnityRecorder;

/**
 * 当前 OpenGL ES 环境的录制能力。要在 GL 线程（有 GL 上下文）上检查，结果在第一次得到版本信息后缓存
 */
public class GLCapabilities {
	private static int majorVersion;

	private static synchronized void check() {
		// 0 means not yet known. It stays 0 while no context gives a version, so a later call on a
		// GL thread tries again.
		if (majorVersion == 0) {
			String version = GLES20.glGetString(GLES20.GL_VERSION);
			if (version != null) {
				// 形如 "OpenGL ES 3.2 ..."
				String[] words = version.split(" ");
				// The result is -1 when there are fewer than three words, or when the third word
				// does not start with a digit.
				majorVersion = words.length > 2 ? Character.digit(words[2].charAt(0), 10) : -1;
			}
		}
	}

	/** 需要 OpenGL ES 2.0 以上；不支持时把原因交给 reason（可为 null） */
	public static boolean isSupported(NotSupportReason reason) {
		check();
		String cause = majorVersion == 0 ? "no OpenGL ES context on this thread"
				: majorVersion < 2 ? "OpenGL ES 2.0 or later is needed" : null;
		if (cause != null && reason != null) {
			reason.onNotSupport(cause);
		}
		return cause == null;
	}

	/** OpenGL ES 3.0 起可经像素缓冲对象（PBO）异步读取画面 */
	public static boolean isBufferCaptureSupported() {
		return isSupported(null) && majorVersion >= 3;
	}

	/** 没有 PBO 时以带纹理的帧缓冲录制 */
	public static boolean useGLFrameBufferObject() {
		return !isBufferCaptureSupported();
	}

	/** 某些机型读取纹理前需要 glFinish */
	public static boolean needsFinish() {
		return UnityRecorder.isUseglFinishList();
	}

	/** 读取像素的类型，问的是当前绑定的帧缓冲：它首选 RGB565 时直接按 565 读，否则按 RGBA 读再转换 */
	public static int getCaptureMode() {
		int[] type = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_IMPLEMENTATION_COLOR_READ_TYPE, type, 0);
		// Any other preferred type is read as RGBA bytes.
		return type[0] == GLES20.GL_UNSIGNED_SHORT_5_6_5 ? GLES20.GL_UNSIGNED_SHORT_5_6_5 : GLES20.GL_UNSIGNED_BYTE;
	}
}
