/*
 * Records an ordinary View. On each refresh tick in state 2, it draws the view, scaled, into an
 * RGB565 bitmap on the UI thread and copies the pixels into the base Recorder's input frame
 * buffer. startRecorder sets the frame size from the view, points output at a temporary file in
 * the cache, starts microphone capture unless it was disabled, and calls the base start. The base
 * start, pause, resume and stop are hidden behind empty final overrides, so callers must use the
 * *Recorder methods. A wrapping state listener handles states 2, 7 and 0, and on state 0 it moves
 * the temporary file to the video's path before reporting the video saved.
 */
package cn.milalia.recorder.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import cn.milalia.core.MilaLiaBase;
import cn.milalia.core.biz.SdkSession;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

/** 以普通View为录制源 */
public class ViewRecorder extends Recorder implements Handler.Callback {
	private View view;
	private Bitmap frameBitmap;
	private Canvas frameCanvas;
	private boolean micDisabled;
	private Handler refreshHandler;
	private long startTime;
	private String text;
	private HashMap<String, String> customAttrs;

	public ViewRecorder(View view, String shell, String product) {
		super(view.getContext(), shell, product, "view");
		this.view = view;
		// Installs the wrapping listener even when there is no user listener, since saving the
		// finished video happens inside it.
		setOnRecorderStateListener(null);
	}

	public void setTitle(String title) {
		// 不支持设置标题
	}

	/** 设置录制视频的描述信息 */
	public void setText(String text) {
		this.text = text;
	}

	/** 添加自定义属性 */
	public void addCustomAttr(String key, String value) {
		if (customAttrs == null) {
			customAttrs = new HashMap<String, String>();
		}
		customAttrs.put(key, value);
	}

	public final void setPath(String path) {
		// 不支持设置路径
	}

	private void startAudioCapture() {
		AudioRecordThread arThread = new AudioRecordThread(this);

		// Channel count and sample rate are set before the thread starts, using the rate that
		// thread instance also records at, so the audio format is known before any sample arrives.
		int channelCount = 1;
		setChannelCount(channelCount);

		int rate = arThread.findValidSampleRate();
		setSampleRate(rate);

		arThread.start();
	}

	@Override
	public void setFrameSize(int width, int height) {
		int srcWidth = width;
		int srcHeight = height;
		int long_width = width; // 宽边
		int short_width = height; // 短边
		boolean isPortrait; // 是否是竖屏
		if (width < height) {
			long_width = height; // 宽边
			short_width = width; // 短边
			isPortrait = true;
		} else {
			isPortrait = false;
		}

		// The long edge is compared with the max width and the short edge with the max height, so
		// the limits work the same in portrait and landscape.
		int[] src = new int[] { long_width, short_width };
		int[] maxWH = new int[] { getMaxWidth(), getMaxHeight() };
		if (src[0] > maxWH[0] || src[1] > maxWH[1]) {
			int[] newPx = BitmapHelper.fixRect(src, maxWH);
			long_width = newPx[0];
			short_width = newPx[1];
		}
		if (isPortrait) {
			width = short_width;
			height = long_width;
		} else {
			width = long_width;
			height = short_width;
		}

		// 若不是宽度是32整数被，则修正为变长的32整数倍
		if (width % 32 > 0) {
			int a = width % 32;
			// Example: 1080 leaves 24 and becomes 1088; 1000 leaves 8 and becomes 992.
			width = a > 16 ? width - a + 32 : width - a;
		}

		// 若高度不是16的整数倍，则向上修正为16的整数倍
		if (height % 16 > 0) {
			// Example: 1918 leaves 14 and becomes 1920, while 1920 stays as it is.
			height = height - height % 16 + 16;
		}

		frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		frameCanvas = new Canvas(frameBitmap);
		// The scale maps the view's size onto the adjusted bitmap, so the whole view fits even
		// though rounding may stretch it slightly; for example, a width of 1080 becoming 1088
		// scales by about 1.0074.
		float sX = width / (float) srcWidth;
		float sY = height / (float) srcHeight;
		frameCanvas.scale(sX, sY);
		super.setFrameSize(width, height);
	}

	/**
	 * 启动动画刷新
	 * 
	 * @param interval
	 *            每秒刷新的帧数
	 */
	public void startAuotRefreshRate(final int interval) {
		if (refreshHandler != null) {
			stopAuotRefresh();
		}

		// Each call creates a new HandlerThread, and any previous one is stopped first, so only
		// one ticker runs at a time.
		HandlerThread refreshThread = new HandlerThread("AuotRefresher");
		refreshThread.start();
		refreshHandler = new Handler(refreshThread.getLooper(),
				new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						if (getState() == 2) {
							onTheEndOfTheFrame();
						}
						// The tick reschedules itself with integer division; for example, 30 gives
						// 33 ms, about 30.3 ticks a second.
						refreshHandler.sendEmptyMessageDelayed(1,
								1000 / interval);
						return false;
					}
				});
		refreshHandler.sendEmptyMessage(1);
	}

	/**
	 * 停止动画刷新，
	 */
	public void stopAuotRefresh() {
		// Must follow startAuotRefreshRate, since refreshHandler is null before that; quitting the
		// looper ends the ticker thread.
		refreshHandler.removeMessages(1);
		refreshHandler.getLooper().quit();
		refreshHandler = null;
	}

	public void onTheEndOfTheFrame() {
		// The drawing is posted to the UI thread, where View.draw must run; handleMessage below
		// does the actual work.
		UIHandler.sendEmptyMessage(0, this);
	}

	public boolean handleMessage(Message msg) {
		// A null buffer means none is free, so that tick is dropped.
		ByteBuffer frame = getInputFrameBuffer();
		if (frame != null) {
			view.draw(frameCanvas);
			frameBitmap.copyPixelsToBuffer(frame);
			// copyPixelsToBuffer advances the buffer's position, so the position is reset to 0
			// before the frame is handed back.
			frame.position(0);
			offerFrame(frame);
		}
		return false;
	}

	public void onFrameCapture(Handler.Callback callback) {
		Message msg = new Message();
		// The snapshot is taken at the view's own size without scaling, and the callback runs
		// synchronously on the calling thread with the Bitmap in obj.
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmp);
		view.draw(canvas);
		msg.obj = bmp;
		callback.handleMessage(msg);
	}

	public void setOnRecorderStateListener(final OnRecorderStateListener l) {
		super.setOnRecorderStateListener(new OnRecorderStateListener() {
			public void onStateChange(Recorder r, int state) {
				if (state == 2) {
					// 记录开始录制的时间
					startTime = System.currentTimeMillis();
				} else if (state == 7) {
					// 显示“正在封装录制视频”提示
					UIHandler.sendEmptyMessage(1, new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							Context context = getContext();
							int resid = R
									.getStringRes(context, "srec_muxing");
							if (resid > 0) {
								Toast.makeText(context, resid,
										Toast.LENGTH_SHORT).show();
							}
							return false;
						}
					});
				} else if (state == 0) {
					// The temporary file is renamed into place; if rename fails, for example
					// across file systems, it is copied in 1 KB chunks and then deleted.
					File tmpFile = new File(getTmpPath());
					File localVideoPath = new File(getRecordingVideo().getPath());

					// 成功录好视频，才把录好的视频移动到正式目录
					if (!tmpFile.renameTo(localVideoPath)) {
						FileOutputStream fos = null;
						FileInputStream fis = null;
						try {
							// 重命名失败时改为复制
							fos = new FileOutputStream(
									localVideoPath);
							fis = new FileInputStream(tmpFile);
							byte[] temp = new byte[1024];
							int len = fis.read(temp);
							while (len != -1) {
								fos.write(temp, 0, len);
								len = fis.read(temp);
							}
							fos.flush();
							fos.close();
							fis.close();
							tmpFile.delete();
						} catch (Throwable t) {
							t.printStackTrace();
							// the streams are closed and the partial copy removed, so no video is saved
							closeQuietly(fos, fis);
							localVideoPath.delete();
						}
					}

					// A failed copy leaves no file at the path, and no video is saved.
					if (localVideoPath.exists()) {
						onVideoSaved(localVideoPath.getAbsolutePath());
					}
				}

				// The caller's listener, if set, runs after this class's own handling, for every
				// state.
				if (l != null) {
					l.onStateChange(r, state);
				}
			}
		});
	}

	/** 显示分享 */
	public void showShare() {
		onFrameCapture(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				VideoInfoBase video = getLastVideo();
				// If there is a last video, its text and custom attributes are saved before the
				// frame is shared under its id.
				if (video != null) {
					video.setText(text);
					video.setCustomAttrs(customAttrs);
					video.save();
					MilaLiaBase.shareFrame(video.getId(), (Bitmap) msg.obj);
				} else {
					int resId = R.getStringRes(getContext(),
							"srec_there_is_no_local_video");
					Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT)
							.show();
				}
				return false;
			}
		});
	}

	/** 显示视频中心 */
	public void showVideoCenter() {
		onFrameCapture(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				MilaLiaBase.shareImage((Bitmap) msg.obj);
				return false;
			}
		});
	}

	/** 显示个人中心 */
	public void showProfile() {
		onFrameCapture(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				MilaLiaBase.showVideoList((Bitmap) msg.obj);
				return false;
			}
		});
	}

	/**
	 * 清空缓存
	 */
	public void clearCache() {
		MilaLiaBase.clearCache();
	}

	/**
	 * 获取录制过的视频id列表
	 * 
	 * @return 视频id列表
	 */
	public long[] listLocalVideos() {
		return MilaLiaBase.getExistingVideoIds();
	}

	/**
	 * 根据视频的id获取录制的视频存储路径
	 * 
	 * @return 录制视频的存储路径
	 */
	public String getLocalVideoPath(long id) {

		return MilaLiaBase.getVideoPath(id);

	}

	/**
	 * 删除某一录制的视频
	 * 
	 * @param id
	 *            录制的视频id
	 */
	public void deleteLocalVideo(long id) {
		MilaLiaBase.removeVideo(id);
	}

	/**
	 * 设置为调试模式
	 */
	public void setDebuggable() {
		SdkSession.setDebuggable();
	}

	/** 设置禁用麦克风 */
	public void disableMic() {
		micDisabled = true;
	}

	/**
	 * 禁止调用，请调用startRecorder启动录制流程
	 */
	public final void start() {

	}

	/** 启动录制视频 */
	public void startRecorder() {
		setFrameSize(view.getWidth(), view.getHeight());

		Context context = getContext();
		String cachePath = R.getCachePath(context, "videoes");
		// The temporary file is named just .mp4 in the cache folder, so every recording reuses the
		// same path.
		File file = new File(cachePath, ".mp4");
		setTmpPath(file.getAbsolutePath());

		if (!micDisabled) {
			startAudioCapture();
		}

		// 基类中录制的启动方法
		super.start();
		SdkSession.onRecordStart(null);
	}

	/**
	 * 禁止调用，请调用pauseRecorder暂停录制
	 */
	public final void pause() {

	}

	/** 暂停录制视频 */
	public void pauseRecorder() {
		super.pause();
	}

	/**
	 * 禁止调用，请调用resumeRecorder继续录制
	 */
	public final void resume() {

	}

	/** 继续录制视频 */
	public void resumeRecorder() {
		super.resume();
	}

	/**
	 * 禁止调用，请调用stopRecorder停止录制
	 */
	public final void stop() {

	}

	/** 停止录制视频 */
	public void stopRecorder() {
		// Stopping is refused until getMinDuration ms have passed since state 2 was reached; for
		// example, with 3000, a stop after 2 s only shows the notice and recording goes on.
		if (System.currentTimeMillis() - startTime < getMinDuration()) {
			// 显示*秒后才能停止录制
			UIHandler.sendEmptyMessage(1, new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					Context context = getContext();
					int resid = R.getStringRes(context,
							"srec_duration_of_video_must_longger_than_x_secends");
					if (resid > 0) {
						String text = context.getString(resid,
								getMinDuration() / 1000);
						Toast.makeText(context, text, Toast.LENGTH_SHORT)
								.show();
					}
					return false;
				}
			});
		} else {
			super.stop();
		}
	}

}
