/*
 * Frame buffer used as a capture target: besides the inherited frame buffer and texture, it can
 * own an OpenGL ES 3.0 pixel pack buffer. prepareBuffer queues an RGBA readback of the current
 * image into that buffer, so the bytes can be fetched a frame later without stalling.
 */
package cn.milalia.recorder.gl;

import android.opengl.GLES20;
import android.opengl.GLES30;

/** 可用像素缓冲对象（PBO）读取画面的帧缓冲，也可包装一个已有的帧缓冲 */
public class GlFrameBuffer extends GLFrameBufferObject {
	private int pixelBuffer;

	public GlFrameBuffer() {
	}

	/** 包装已有的帧缓冲（0 为屏幕），只作为 unbine 的目标 */
	public GlFrameBuffer(int frameBuffer) {
		this.frameBuffer = frameBuffer;
	}

	public int getFrameBuffer() {
		return frameBuffer;
	}

	/** 像素缓冲对象，prepareBuffer 之后存有画面 */
	public int getBuffer() {
		return pixelBuffer;
	}

	/** 把此帧缓冲当前的画面异步读进像素缓冲对象（OpenGL ES 3.0） */
	public void prepareBuffer() {
		// Four bytes per RGBA pixel, so 1248x688 gives 3,434,496 bytes; the buffer store is sized
		// only on the first call.
		int size = getWidth() * getHeight() * 4;
		if (pixelBuffer == 0) {
			int[] ids = new int[1];
			GLES30.glGenBuffers(1, ids, 0);
			pixelBuffer = ids[0];
			GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pixelBuffer);
			GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, size, null, GLES30.GL_STREAM_READ);
		}
		GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, frameBuffer);
		GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pixelBuffer);
		// With a pack buffer bound, the last argument is an offset into it, so the call queues the
		// copy and returns without waiting for the pixels.
		GLES30.glReadPixels(0, 0, getWidth(), getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, 0);
		// Unbinding makes later glReadPixels calls, such as the screenshot read in
		// GlFrameCapturer, write to client memory again.
		GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
	}

	/** 把当前绑定的纹理画满此帧缓冲（调用者已绑定此帧缓冲） */
	public void drawTexture() {
		GLES20.glViewport(0, 0, getWidth(), getHeight());
		drawBoundTexture();
	}

	public void delete() {
		super.delete();
		if (pixelBuffer != 0) {
			GLES30.glDeleteBuffers(1, new int[] { pixelBuffer }, 0);
		}
	}
}
