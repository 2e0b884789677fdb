/*
 * Implements the frame buffer with a texture as colour attachment and a 16-bit depth renderbuffer,
 * so a scene that uses depth tests can render into it. prepare creates the three objects on the GL
 * thread; bine saves the current viewport and redirects drawing; unbine returns to the screen with
 * that viewport, or binds the target, and copies the texture across with the shared drawing pass.
 */
package cn.milalia.recorder.gl;

import android.opengl.GLES20;

/** 以纹理为颜色附件的帧缓冲 */
public class GLFrameBufferObject extends FrameBufferObject {
	protected int frameBuffer;
	protected int texture;
	private int depthBuffer;
	private int width;
	private int height;
	/**
	 * Filled by bine and read back by unbine when returning to the screen, so bine must come
	 * before unbine(null).
	 */
	private final int[] screenViewport = new int[4];

	public void prepare(int width, int height) {
		this.width = width;
		this.height = height;
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		texture = ids[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		// Null data only reserves width × height RGBA storage.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// 屏幕大小不是 2 的幂：ES 2.0 只在 CLAMP_TO_EDGE 时能采样这样的纹理
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glGenRenderbuffers(1, ids, 0);
		depthBuffer = ids[0];
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffer);
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
		GLES20.glGenFramebuffers(1, ids, 0);
		frameBuffer = ids[0];
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthBuffer);
		// Unbinds so later drawing is not redirected until bine is called.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	/** 尺寸未知（包装已有帧缓冲）时保留当前视口 */
	public void bine() {
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, screenViewport, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
		if (width > 0) {
			GLES20.glViewport(0, 0, width, height);
		}
	}

	public void unbine(FrameBufferObject target) {
		if (target == null) {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			GLES20.glViewport(screenViewport[0], screenViewport[1], screenViewport[2], screenViewport[3]);
		} else {
			target.bine();
		}
		// drawBoundTexture samples unit 0, so the texture is bound there and the unit's previous
		// binding is restored after the copy.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		int[] bound = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, bound, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		drawBoundTexture();
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bound[0]);
	}

	public void delete() {
		// Frees all three objects; prepare must run again before the buffer is reused.
		GLES20.glDeleteFramebuffers(1, new int[] { frameBuffer }, 0);
		GLES20.glDeleteRenderbuffers(1, new int[] { depthBuffer }, 0);
		GLES20.glDeleteTextures(1, new int[] { texture }, 0);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getTexture() {
		return texture;
	}
}
