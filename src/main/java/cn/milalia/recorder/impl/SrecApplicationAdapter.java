/*
 * Wraps a LibGDX ApplicationAdapter so each render() can feed the recorder and answer screenshot
 * requests. Where GL capture is supported, the subclass's onRender draws into an off-screen view
 * buffer. That result goes to the screen and to a smaller frame buffer whose size comes from
 * updateFrameSize and alignSize and is given to the recorder. captureFrame then either serves a
 * pending screenshot request set by setCaptureCallback or, while the recorder is in state 2,
 * copies the frame into the recorder's input buffer. Both buffers are created lazily on the first
 * frame, so the view size must be valid by then.
 */
package cn.milalia.recorder.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;

import cn.milalia.recorder.gl.FrameBufferObject;
import cn.milalia.recorder.gl.FrameCapturer;
import cn.milalia.recorder.gl.GLCapabilities;
import cn.milalia.recorder.gl.GLFrameBufferObject;
import cn.milalia.recorder.gl.GlFrameBuffer;

import com.badlogic.gdx.ApplicationAdapter;
import com.mob.tools.utils.BitmapHelper;

import java.nio.ByteBuffer;

/** 适用于LibGDX的应用程序适配器，需要调用{@link #render()}方法来进行屏幕数据的录制 */
public abstract class SrecApplicationAdapter extends ApplicationAdapter {
	/**
	 * Viewport saved when the view buffer is created and restored at the end of each frame.
	 */
	private int[] viewport;
	private int viewWidth, viewHeight;
	private int frameWidth, frameHeight;
	private LibGDXRecorder recorder;
	private FrameBufferObject frameFbo;
	private FrameBufferObject viewFbo;
	/**
	 * One-shot flag: set with each new callback, cleared when that frame is read.
	 */
	private boolean captureRequested;
	private Handler.Callback captureCallback;

	public SrecApplicationAdapter(Context context, String appkey,
			String appSecret) {
		viewport = new int[4];
		// The recorder keeps this adapter and installs its own state listener here.
		recorder = new LibGDXRecorder(context, appkey, appSecret, this);
	}

	/** 获取录像机 */
	public final LibGDXRecorder getRecorder() {
		return recorder;
	}

	/** 绘制方法 */
	protected abstract void onRender();

	/** 当录像机状态改变时触发 */
	protected void onStateChange(int state) {
	}


	public final void render() {
		// Without GL capture support, onRender draws directly and nothing is recorded or captured.
		if (GLCapabilities.isSupported(null)) {
			renderFrame();			
		} else {
			onRender();
		}
	}

	private void renderFrame() {
		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// The view size is read once from the current GL viewport and then kept.
		if (viewWidth == 0 || viewHeight == 0) {
			int[] tmp = new int[4];
			GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, tmp, 0);
			viewWidth = tmp[2];
			viewHeight = tmp[3];
		}
		if (frameFbo == null) {
			updateFrameSize();
		}
		
		// The two branches differ only in the buffer class and in preparing a pixel buffer while
		// recording.
		if (GLCapabilities.useGLFrameBufferObject()) {
			if (frameFbo == null) {
				// The view buffer is dropped whenever the frame buffer is rebuilt, so the two are
				// always created together.
				if (viewFbo != null) {
					viewFbo.delete();
					viewFbo = null;
				}
				frameFbo = new GLFrameBufferObject();
				frameFbo.prepare(frameWidth, frameHeight);

			}
			if (viewFbo == null) {
				viewFbo = new GLFrameBufferObject();
				viewFbo.prepare(viewWidth, viewHeight);
				GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
			}

			// onRender draws into the view buffer; unbine runs with null and then frameFbo, and
			// only then is the frame captured.
			if (frameFbo != null && viewFbo != null) {
				viewFbo.bine();
				onRender();
				viewFbo.unbine(null);
				viewFbo.unbine(frameFbo);
				captureFrame();
			} else {
				onRender();
			}
		} else {
			if (frameFbo == null) {
				if (viewFbo != null) {
					viewFbo.delete();
					viewFbo = null;
				}
				frameFbo = new GlFrameBuffer();
				frameFbo.prepare(frameWidth, frameHeight);
			}
			if (viewFbo == null) {
				viewFbo = new GlFrameBuffer();
				viewFbo.prepare(viewWidth, viewHeight);
				GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
			}

			if (frameFbo != null && viewFbo != null) {
				// The extra buffer is prepared only in state 2, the state in which captureFrame
				// reads from it.
				if(GLCapabilities.isBufferCaptureSupported() && recorder.getState()==2) {
					((GlFrameBuffer)frameFbo).prepareBuffer();
				}
				viewFbo.bine();
				onRender();
				viewFbo.unbine(null);
				viewFbo.unbine(frameFbo);
				captureFrame();
			} else {
				onRender();
			}
		}

		// Restores the viewport saved at view buffer creation, since prepare and unbine may change
		// it.
		GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
	}

	private void updateFrameSize() {
		int rotatedWidth;
		int rotatedHeight;
		// Puts the long side first so that both sides can be compared against the recorder's
		// maximum width and height.
		if (viewWidth < viewHeight) {
			rotatedWidth = viewHeight;
			rotatedHeight = viewWidth;
		} else {
			rotatedWidth = viewWidth;
			rotatedHeight = viewHeight;
		}

		int[] srcSize = new int[] { rotatedWidth, rotatedHeight };
		int[] dstSize = new int[] { recorder.getMaxWidth(),
				recorder.getMaxHeight() };
		// The size is scaled by fixRect only if a side exceeds the limit; smaller screens keep
		// their size.
		if (srcSize[0] > dstSize[0] || srcSize[1] > dstSize[1]) {
			int[] outputSize = BitmapHelper.fixRect(srcSize, dstSize);
			rotatedWidth = outputSize[0];
			rotatedHeight = outputSize[1];
		}

		if (viewWidth >= viewHeight) {
			rotatedHeight = rotatedWidth;
			rotatedWidth = rotatedHeight;
		}

		// Rounds to the nearest multiple of 32, with 16 rounding down; for example, 720 stays 720,
		// 730 becomes 736 and 1090 becomes 1088.
		if (rotatedHeight % 32 > 0) {
			int r = rotatedHeight % 32;
			if (r > 16) {
				rotatedHeight = rotatedHeight - r + 32;
			} else {
				rotatedHeight = rotatedHeight - r;
			}
		}

		Configuration config = recorder.getContext().getResources()
				.getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			frameWidth = alignSize(rotatedHeight, viewWidth);
		} else {
			frameWidth = alignSize(rotatedHeight, viewHeight);
		}
		// Keeps the screen's aspect ratio and rounds down to a multiple of 16; for example, width
		// 704 on a 1080x1920 view gives 1251, then 1248.
		frameHeight = frameWidth * viewHeight / viewWidth;
		frameHeight = frameHeight - (frameHeight % 16);

		recorder.setFrameSize(frameWidth, frameHeight);
	}

	private int alignSize(int val, int base) {
		// 基数帧宽必须是32的倍数
		if (base % 32 != 0) {
			// Rounds the base up to a multiple of 32; for example, 1080 becomes 1088.
			base = base - (base % 32) + 32;
		}

		// 超出基数帧宽部分必须是128的倍数
		int sub = val - base;
		if (sub > 0) {
			int subIn128 = sub - sub % 128;
			return base + subIn128;
		} else {
			// A smaller value rounds down to whole 128 steps, e.g. 720 on base 1088 gives 704.
			int subIn128 = (sub % 128 + 128) % 128;
			return base + sub - subIn128;
		}
	}

	private void captureFrame() {
		if (captureRequested) {
			captureRequested = false;
			// Reads the whole view size as RGBA; glReadPixels returns bottom row first, which
			// toBitmap reverses.
			ByteBuffer bb = ByteBuffer.allocateDirect(viewWidth * viewHeight
					* 4);
			GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA,
					GLES20.GL_UNSIGNED_BYTE, bb);

			Message m = new Message();
			m.arg1 = viewWidth;
			m.arg2 = viewHeight;
			m.obj = bb;
			// The callback runs on this render thread, and no frame is offered to the recorder
			// during this pass.
			captureCallback.handleMessage(m);
			return;
		} else if (!recorder.isAvailable()
				|| recorder.getState() != 2) {
			return;
		}

		// A null input buffer skips the frame.
		ByteBuffer buffer = recorder.getInputFrameBuffer();
		if(buffer!=null) {
			// Copies either from the prepared pixel buffer or from the frame texture; glFinish
			// runs first where the capabilities require it.
			if(GLCapabilities.isBufferCaptureSupported()) {
				GlFrameBuffer glfbo=(GlFrameBuffer) frameFbo;
				FrameCapturer.captureBuffer(glfbo.getWidth(), glfbo.getHeight(), glfbo.getBuffer(), buffer);
			} else {
				if(GLCapabilities.needsFinish()) {
					GLES20.glFinish();
				}
				FrameCapturer.captureTexture(frameFbo.getWidth(), frameFbo.getHeight(), frameFbo.getTexture(), GLCapabilities.getCaptureMode(), buffer);
			}
			recorder.offerFrame(buffer);
		}
	}

	final void setCaptureCallback(Handler.Callback captureCallback) {
		this.captureCallback = captureCallback;
		// Asks for a capture on the next frame; a callback set before that frame replaces the
		// earlier one.
		captureRequested = true;
	}
}
