/*
 * Converts GL pixels into an RGB_565 buffer, either from an already filled pixel buffer object or
 * from a texture attached to a private read framebuffer. Both paths write 2 bytes per pixel, low
 * byte first, so out must hold at least width × height × 2 bytes.
 */
package cn.milalia.recorder.gl;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;

/** 把 GL 画面读进录制器的 RGB_565 帧缓冲区（行序自下而上，录制器会翻转） */
public class FrameCapturer {
	private static int readFrameBuffer;
	private static ByteBuffer rgba;

	/** 在 GL 线程上准备读取用的帧缓冲 */
	public static void init() {
		int[] ids = new int[1];
		GLES20.glGenFramebuffers(1, ids, 0);
		readFrameBuffer = ids[0];
	}

	/** 从 GlFrameBuffer.prepareBuffer 填好的像素缓冲对象读取 */
	public static void captureBuffer(int width, int height, int pixelBuffer, ByteBuffer out) {
		GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pixelBuffer);
		// The buffer is mapped as RGBA, 4 bytes per pixel: 1280 × 720 maps 3686400 bytes and
		// yields 1843200 bytes of 565.
		ByteBuffer mapped = (ByteBuffer) GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, width * height * 4, GLES30.GL_MAP_READ_BIT);
		if (mapped != null) {
			toRgb565(mapped, out, width * height);
		}
		GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
		GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
	}

	/**
	 * 读取纹理；读取用的帧缓冲（还没有时在此创建）首选 GL_UNSIGNED_SHORT_5_6_5 时直接读成 565，否则读 RGBA 再转换。
	 * mode 是调用者在屏幕帧缓冲上问得的类型，不作依据
	 */
	public static void captureTexture(int width, int height, int texture, int mode, ByteBuffer out) {
		if (readFrameBuffer == 0) {
			init();
		}
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, readFrameBuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
		if (GLCapabilities.getCaptureMode() == GLES20.GL_UNSIGNED_SHORT_5_6_5) {
			out.position(0);
			GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, out);
		} else {
			// The RGBA scratch buffer only grows and is reused across frames.
			if (rgba == null || rgba.capacity() < width * height * 4) {
				rgba = ByteBuffer.allocateDirect(width * height * 4);
			}
			rgba.position(0);
			GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
			toRgb565(rgba, out, width * height);
		}
		// Leaves framebuffer 0 bound afterwards.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	private static void toRgb565(ByteBuffer rgba, ByteBuffer out, int pixels) {
		for (int i = 0; i < pixels; i++) {
			int r = rgba.get(i * 4) & 0xff;
			int g = rgba.get(i * 4 + 1) & 0xff;
			int b = rgba.get(i * 4 + 2) & 0xff;
			// Keeps the top 5, 6 and 5 bits: r = 200, g = 100, b = 50 give 25 << 11 | 25 << 5 | 6
			// = 0xCB26, stored as 0x26 then 0xCB. Absolute get and put leave both buffers'
			// positions untouched.
			int pixel = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
			out.put(i * 2, (byte) pixel);
			out.put(i * 2 + 1, (byte) (pixel >> 8));
		}
	}
}
