/*
 * Wraps a game's GLSurfaceView renderer to feed a GLRecorder. While the recorder is in state 2 and
 * GL capture is supported, the game draws into a screen-sized frame buffer whose image goes to the
 * screen and is scaled into a record-sized frame buffer. The next frame reads that image, through
 * a pixel pack buffer when supported or from the texture otherwise, and offers it to the recorder.
 * A screenshot request set by onFrameCapture is served on the next frame that reaches
 * captureFrame, ahead of the recording read.
 */
package cn.milalia.recorder.impl;

import android.content.res.Configuration;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;

import cn.milalia.recorder.gl.FrameBufferObject;
import cn.milalia.recorder.gl.FrameCapturer;
import cn.milalia.recorder.gl.GLCapabilities;
import cn.milalia.recorder.gl.GlFrameBuffer;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.UIHandler;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 包在 GLSurfaceView 游戏的渲染器外面（GLSurfaceView.setRenderer(new GlFrameCapturer(recorder, renderer))）：
 * 录制时游戏画面先画进屏幕大小的帧缓冲，再画到屏幕并缩放进录制用的帧缓冲，下一帧开始时读出交给录制器
 */
public class GlFrameCapturer implements GLSurfaceView.Renderer, OnFrameCaptureListener {
	private final GLRecorder recorder;
	private final GLSurfaceView.Renderer renderer;
	private GlFrameBuffer screenBuffer;
	private GlFrameBuffer recordBuffer;
	/**
	 * Computed once from the first recorded viewport and never reset, so the encoder size stays
	 * the same across surface changes.
	 */
	private int[] recordSize;
	private int viewportWidth;
	private int viewportHeight;
	/**
	 * Set by onFrameCapture and cleared by the next captureFrame call, which then uses
	 * captureCallback.
	 */
	private boolean captureRequested;
	private Handler.Callback captureCallback;

	public GlFrameCapturer(GLRecorder recorder, GLSurfaceView.Renderer renderer) {
		this.recorder = recorder;
		this.renderer = renderer;
		recorder.setCapturer(this);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		renderer.onSurfaceCreated(gl, config);
		// 新的 GL 上下文里旧的帧缓冲与复制程序已不存在：只丢掉，不删除（名字可能已属于游戏的新对象）
		recordBuffer = null;
		screenBuffer = null;
		FrameBufferObject.resetProgram();
		// FrameCapturer is set up again in each new context, only where GL capture is supported.
		if (GLCapabilities.isSupported(null)) {
			FrameCapturer.init();
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		viewportWidth = width;
		viewportHeight = height;
		// 屏幕帧缓冲按新尺寸重建；录制帧缓冲保持编码器的尺寸
		if (screenBuffer != null) {
			screenBuffer.delete();
			screenBuffer = null;
		}
		renderer.onSurfaceChanged(gl, width, height);
	}

	public void onFrameCapture(Handler.Callback callback) {
		captureCallback = callback;
		captureRequested = true;
	}

	/** 不在录制或不支持 GL 录制时照常绘制，只响应截图 */
	public void onDrawFrame(GL10 gl) {
		if (recorder.getState() != 2 || !GLCapabilities.isSupported(null)) {
			renderer.onDrawFrame(gl);
			captureFrame();
			return;
		}
		// On the first recorded frame the record buffer is created and its size is given to the
		// recorder; there is no earlier image yet, so captureFrame is skipped and a pending
		// screenshot waits a frame.
		if (recordBuffer == null) {
			if (recordSize == null) {
				recordSize = frameSize();
			}
			recordBuffer = new GlFrameBuffer();
			recordBuffer.prepare(recordSize[0], recordSize[1]);
			recorder.setFrameSize(recordSize[0], recordSize[1]);
		} else {
			// Reads the image scaled in during the previous frame; this runs before prepareBuffer
			// below, so the pixel pack buffer it consumes was filled a frame earlier.
			captureFrame();
		}
		if (screenBuffer == null) {
			screenBuffer = new GlFrameBuffer();
			screenBuffer.prepare(viewportWidth, viewportHeight);
		}
		// Queues the readback of the record buffer's current content, which is the image scaled in
		// at the end of the previous frame.
		if (GLCapabilities.isBufferCaptureSupported()) {
			recordBuffer.prepareBuffer();
		}
		screenBuffer.bine();
		renderer.onDrawFrame(gl);
		screenBuffer.unbine(null);
		screenBuffer.unbine(recordBuffer);
		// Restores the default frame buffer and the full surface viewport for the next frame and
		// for a screenshot read.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
	}

	/** 与 RecorderGlRenderer 相同：长短边限制在最大尺寸内，宽按 32 与 128 对齐，高保持比例并取 16 的整数倍 */
	private int[] frameSize() {
		// Example, landscape 1280x720 within the maximum and a landscape configuration: width
		// stays 1280, and the screen side 720 rounds up to 736. Then d = 544 loses 544 % 128 = 32,
		// giving 1248, and height 720*1248/1280 = 702 drops to 688, so the result is 1248x688.
		boolean portrait = viewportWidth < viewportHeight;
		int[] r = portrait ? new int[] { viewportHeight, viewportWidth } : new int[] { viewportWidth, viewportHeight };
		int[] max = new int[] { recorder.getMaxWidth(), recorder.getMaxHeight() };
		if (r[0] > max[0] || r[1] > max[1]) {
			r = BitmapHelper.fixRect(r, max);
		}
		int width = portrait ? r[1] : r[0];
		// Rounds the width to a multiple of 32, with a = 16 going down: 1000 has a = 8 and becomes
		// 992, while 1010 has a = 18 and becomes 1024.
		int a = width % 32;
		width = a > 16 ? width - a + 32 : width - a;
		int screen = recorder.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
				? viewportWidth : viewportHeight;
		if (screen % 32 != 0) {
			screen = screen - screen % 32 + 32;
		}
		int d = width - screen;
		// The difference from the rounded screen side is rounded down (toward negative infinity)
		// to a multiple of 128: d = 544 becomes 512, and d = -100 becomes -128.
		width = d > 0 ? screen + d - d % 128 : screen + d - (d % 128 + 128) % 128;
		int height = viewportHeight * width / viewportWidth;
		return new int[] { width, height - height % 16 };
	}

	/** 截图请求优先于录制帧：读出屏幕的 RGBA 像素交给回调 */
	private void captureFrame() {
		// A screenshot takes the place of this frame's recording read, and that read is not made
		// up later.
		if (captureRequested) {
			captureRequested = false;
			ByteBuffer buf = ByteBuffer.allocateDirect(viewportWidth * viewportHeight * 4);
			GLES20.glReadPixels(0, 0, viewportWidth, viewportHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
			Message msg = new Message();
			msg.arg1 = viewportWidth;
			msg.arg2 = viewportHeight;
			msg.obj = buf;
			UIHandler.sendMessage(msg, captureCallback);
		} else if (recorder.getState() == 2 && recordBuffer != null) {
			// When the recorder returns no buffer, this frame's image is skipped.
			ByteBuffer frame = recorder.getInputFrameBuffer();
			if (frame != null) {
				if (GLCapabilities.isBufferCaptureSupported()) {
					FrameCapturer.captureBuffer(recordBuffer.getWidth(), recordBuffer.getHeight(), recordBuffer.getBuffer(), frame);
				} else {
					// When GLCapabilities asks for it, glFinish waits for the queued drawing so
					// the texture holds the finished image before it is read.
					if (GLCapabilities.needsFinish()) {
						GLES20.glFinish();
					}
					FrameCapturer.captureTexture(recordBuffer.getWidth(), recordBuffer.getHeight(), recordBuffer.getTexture(),
							GLCapabilities.getCaptureMode(), frame);
				}
				recorder.offerFrame(frame);
			}
		}
	}
}
