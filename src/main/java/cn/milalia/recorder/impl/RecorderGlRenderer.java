/*
 * Extends the Cocos2d-x renderer. While capture is enabled and the recorder is in state 2, each
 * frame is drawn through two offscreen buffers, and at the start of the next draw the record
 * buffer is read into one of the recorder's input frame buffers. Other threads reach the GL thread
 * through runOnGLThread, whose queue is drained at the top of onDrawFrame, and through
 * onFrameCapture, which requests one RGBA screenshot that is sent back via UIHandler. attach must
 * run before drawing, since it sets the recorder and the viewport array that onDrawFrame uses. The
 * record size is computed once, when the record buffer is first created.
 */
package cn.milalia.recorder.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;

import cn.milalia.recorder.gl.FrameCapturer;
import cn.milalia.recorder.gl.GLCapabilities;
import cn.milalia.recorder.gl.GlFrameBuffer;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.UIHandler;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxRenderer;

/**
 * OpenGL渲染器，如果录制过程中捕获帧画面，则让帧buffer代替原OpenGL绘图
 */
public class RecorderGlRenderer extends Cocos2dxRenderer implements
		OnFrameCaptureListener {
	private Cocos2DRecorder recorder;
	private int[] savedViewport;
	private boolean skipFirstFrame;
	private GlFrameBuffer recordFrameBuffer, screenFrameBuffer;
	private int recordWidth, recordHeight;
	private int viewportWidth, viewportHeight; // OpenGL渲染时的视窗大小
	private Handler.Callback captureCallback;
	private boolean captureRequested, captureEnabled;
	/**
	 * Guarded by its own lock, because runOnGLThread may be called from any thread while
	 * onDrawFrame drains the list on the GL thread.
	 */
	private final ArrayList<Runnable> glQueue = new ArrayList<Runnable>();

	/**
	 * 绑定录制器
	 * 
	 * @param recorder
	 *            录制器
	 */
	final void attach(Cocos2DRecorder recorder) {
		this.recorder = recorder;
		savedViewport = new int[4];
		skipFirstFrame = true;
		recorder.setCapturer(this);
	}

	/** 空实现 */
	public void queueRunnable(Runnable r) {
	}

	/** 在下一次 onDrawFrame 开始时于 GL 线程上执行 */
	public void runOnGLThread(Runnable r) {
		synchronized (glQueue) {
			glQueue.add(r);
		}
	}

	public void onDrawFrame(GL10 gl) {
		Runnable[] queued;
		synchronized (glQueue) {
			// Copying and clearing under the lock lets the tasks run outside it, so callers aren't
			// blocked meanwhile; a task queued during the run waits for the next frame.
			queued = glQueue.toArray(new Runnable[0]);
			glQueue.clear();
		}
		for (Runnable r : queued) {
			r.run();
		}

		if (!captureEnabled) {
			if (recordFrameBuffer != null && screenFrameBuffer != null) {
				screenFrameBuffer.delete();
				screenFrameBuffer = null;
				recordFrameBuffer.delete();
				recordFrameBuffer = null;
			}
			captureFrame();
			super.onDrawFrame(gl);
		} else if (!GLCapabilities.isSupported(null)) {
			super.onDrawFrame(gl);
		} else {
			// The viewport size is read from GL only while it is unknown, and then kept for later
			// frames.
			if (viewportWidth == 0 || viewportHeight == 0) {
				int[] savedViewport = new int[4];
				GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0);
				viewportWidth = savedViewport[2];
				viewportHeight = savedViewport[3];
			}

			if (recordFrameBuffer == null) {
				prepareFrameSize();
				recordFrameBuffer = new GlFrameBuffer();
				recordFrameBuffer.prepare(recordWidth, recordHeight);
			}

			if (screenFrameBuffer == null) {
				screenFrameBuffer = new GlFrameBuffer();
				screenFrameBuffer.prepare(viewportWidth, viewportHeight);
				GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0);
			}

			if (recordFrameBuffer == null || screenFrameBuffer == null) {
				super.onDrawFrame(gl);
			} else {
				// 第一帧不捕获
				if (skipFirstFrame) {
					skipFirstFrame = false;
				} else {
					// captureFrame runs before this frame is drawn, so it reads what the previous
					// frame left in the record buffer; on the first frame there is nothing to read
					// yet.
					captureFrame();
				}

				if (recorder.getState() == 2) {
					if (GLCapabilities.isBufferCaptureSupported()) {
						recordFrameBuffer.prepareBuffer();
					}

					screenFrameBuffer.bine();
					super.onDrawFrame(gl);
					screenFrameBuffer.unbine(null);
					screenFrameBuffer.unbine(recordFrameBuffer);
				} else {
					// 未在录制时直接绘制到屏幕
					super.onDrawFrame(gl);
				}
			}
			// Restores the viewport saved when the screen buffer was created, since drawing into
			// the offscreen buffers can change it.
			GLES20.glViewport(savedViewport[0], savedViewport[1],
					savedViewport[2], savedViewport[3]);
		}
	}

	private void prepareFrameSize() {
		int[] r = new int[2];
		// Sizes are handled long edge first, so one pair of maximum width and height applies to
		// both orientations.
		boolean isPortrait = viewportWidth < viewportHeight;
		if (isPortrait) {
			r[0] = viewportHeight;
			r[1] = viewportWidth;
		} else {
			r[0] = viewportWidth;
			r[1] = viewportHeight;
		}
		int maxWidth = recorder.getMaxWidth();
		int maxHeight = recorder.getMaxHeight();
		int[] maxSize = new int[] { maxWidth, maxHeight };
		if (r[0] > maxSize[0] || r[1] > maxSize[1]) {
			int[] newSize = BitmapHelper.fixRect(r, maxSize);
			r = newSize;
		}
		int resultWidth = isPortrait ? r[1] : r[0];
		// 若不是宽度是32整数被，则修正为32整数被
		if (resultWidth % 32 > 0) {
			int a = resultWidth % 32;
			// Example: 1080 leaves 24, which is over 16, so it becomes 1088; 1000 leaves 8, so it
			// becomes 992.
			resultWidth = a > 16 ? resultWidth - a + 32 : resultWidth - a;
		}

		
		Context context = recorder.getContext();
		// 为了得到合适长宽的屏幕尺寸，这里先对宽度做局部处理
		int orientation = context.getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			recordWidth = computeAlignedSize(resultWidth, viewportWidth);
		} else {
			recordWidth = computeAlignedSize(resultWidth, viewportHeight);
		}

		// The height keeps the viewport's aspect ratio and is cut down to a multiple of 16; for
		// example, a 720 by 1280 viewport with width 704 gives 1251, which becomes 1248.
		recordHeight = viewportHeight * recordWidth / viewportWidth;
		// 向下修正为16的整数倍
		recordHeight -= recordHeight % 16;

		recorder.setFrameSize(recordWidth, recordHeight);
	}

	/**
	 * 获取一个规范屏幕尺寸，使画面能够适应不同屏幕
	 * 
	 * @param targetWidth
	 *            我们需要的视频宽
	 * @param targetHeight
	 *            普通的屏幕宽
	 * @return 合适长宽的屏幕尺寸
	 */
	private int computeAlignedSize(int targetWidth, int targetHeight) {
		// The screen edge is rounded up to a multiple of 32, and the difference is then snapped to
		// a multiple of 128, rounding down. For 720 and 1080 (1088), the difference is minus 368,
		// which becomes minus 384 and gives 704.
		if (targetHeight % 32 != 0) {
			targetHeight = targetHeight - targetHeight % 32 + 32;
		}
		// Java's % keeps the sign of the left operand, so for a negative value (value % 128 + 128)
		// % 128 is subtracted to round toward minus infinity.
		int value = (targetWidth - targetHeight);
		return value > 0 ? targetHeight + value - value % 128
				: targetHeight + value - (value % 128 + 128) % 128;
	}

	public void onFrameCapture(Handler.Callback callback) {
		captureCallback = callback;
		captureRequested = true;
	}

	private void captureFrame() {
		if (captureRequested) {
			captureRequested = false;

			// Four bytes per RGBA pixel; the callback gets the buffer in obj, the width in arg1
			// and the height in arg2, with rows in the bottom-first order that glReadPixels uses.
			int c = viewportWidth * viewportHeight * 4;
			ByteBuffer buf = ByteBuffer.allocateDirect(c);
			GLES20.glReadPixels(0, 0,
					viewportWidth, viewportHeight,
					GLES20.GL_RGBA,
					GLES20.GL_UNSIGNED_BYTE,
					buf);

			Message msg = new Message();
			msg.arg1 = viewportWidth;
			msg.arg2 = viewportHeight;
			msg.obj = buf;
			UIHandler.sendMessage(msg, captureCallback);
		} else if (recorder.getState() == 2) {
			// A null buffer means none is available, so this frame is dropped instead of waited
			// for.
			ByteBuffer frame = recorder.getInputFrameBuffer();
			if (frame != null) {
				if (GLCapabilities.isBufferCaptureSupported()) {
					FrameCapturer.captureBuffer(
							recordFrameBuffer.getWidth(),
							recordFrameBuffer.getHeight(),
							recordFrameBuffer.getBuffer(), frame);

				} else {
					if (GLCapabilities.needsFinish()) {
						// 先等待GL指令执行完，再取数据
						GLES20.glFinish();
					}
					FrameCapturer.captureTexture(
							recordFrameBuffer.getWidth(),
							recordFrameBuffer.getHeight(),
							recordFrameBuffer.getTexture(),
							GLCapabilities.getCaptureMode(),
							frame);
				}

				recorder.offerFrame(frame);
			}
		}
	}

	/** 开始捕获 */
	public void enableCapture() {
		captureEnabled = true;
		FrameCapturer.init();
	}

	/** 停止捕获 */
	public void disableCapture() {
		captureEnabled = false;

	}
}
