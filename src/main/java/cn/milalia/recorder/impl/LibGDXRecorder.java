/*
 * Records a LibGDX game's screen and audio to a video, using an SrecApplicationAdapter for frames
 * and on-demand screenshots. The constructor installs a private state listener. That listener
 * tracks the start time, shows a muxing toast, and on state 0 moves the temporary file to the
 * video's final path before forwarding each state to the adapter. start() picks a cache temp path
 * and starts audio before recording. The share and show methods register a one-shot capture
 * callback that the adapter runs on the next rendered frame, passing the pixels through toBitmap.
 */
package cn.milalia.recorder.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.core.MilaLiaBase;
import cn.milalia.core.biz.SdkSession;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.gl.GLCapabilities;
import cn.milalia.recorder.gl.NotSupportReason;

import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

/** 适用于LibGDX的录像机 */
public class LibGDXRecorder extends Recorder {
	/**
	 * Receives every state change and supplies frames; it is set only after the listener is
	 * installed.
	 */
	private SrecApplicationAdapter adapter;
	/**
	 * Wall-clock time of the last fresh start; stop() compares against it to enforce the minimum
	 * duration.
	 */
	private long startTime;
	private String text;
	/**
	 * Created lazily on the first addAttrData call; stays null if no attribute is ever added.
	 */
	private HashMap<String, String> attrData;

	LibGDXRecorder(Context context, String appkey, String appSecret,
			SrecApplicationAdapter adapter) {
		super(context, appkey, appSecret, "gdx");
		// The adapter field is still null here, so the overridden setter passes this listener to
		// the superclass.
		setOnRecorderStateListener(createStateListener(adapter));
		this.adapter = adapter;
	}

	/**
	 * Reports unsupported GL setups on standard error and returns the capability check's result.
	 */
	public boolean isAvailable() {
		return GLCapabilities.isSupported(new NotSupportReason() {
			public void onNotSupport(String reason) {
				System.err.println("not supported reason:\n" + reason);
			}
		});
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * A repeated key overwrites its earlier value.
	 */
	public void addAttrData(String key, String value) {
		if (attrData == null) {
			attrData = new HashMap<String, String>();
		}
		attrData.put(key, value);
	}

	private OnRecorderStateListener createStateListener(
			final SrecApplicationAdapter adapter) {
		return new OnRecorderStateListener() {
			// Set by state 3 and cleared by state 2, so a state 2 that follows a pause keeps the
			// original start time.
			private boolean paused;

			public void onStateChange(Recorder recorder, int state) {
				if (state == 3) {
					paused = true;
				} else if (state == 2) {
					// only a fresh start resets the start time, not a resume
					if (!paused) {
						startTime = System.currentTimeMillis();
					}
					paused = false;
				} else if (state == 7) {
					// The toast is posted through UIHandler so that it is shown from its handler
					// rather than the recorder's calling thread.
					UIHandler.sendEmptyMessage(0, new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							int stringRes = R.getStringRes(getContext(),
									"srec_muxing");
							if (stringRes > 0) {
								Toast.makeText(getContext(), stringRes,
										Toast.LENGTH_SHORT).show();
							}
							return false;
						}
					});
				} else if (state == 0) {
					// move the temporary recording to its final location, copying if rename fails
					File tmpFile = new File(getTmpPath());
					// Target path of the video currently being recorded; the temporary file is
					// moved or copied here.
					File file = new File(getRecordingVideo().getPath());
					// renameTo can fail across file systems, so the bytes are copied instead; a
					// failed copy is removed and the saved callback does not fire.
					if (!tmpFile.renameTo(file)) {
						FileOutputStream fos = null;
						FileInputStream fis = null;
						try {
							fos = new FileOutputStream(file);
							fis = new FileInputStream(tmpFile);
							byte[] buffer = new byte[1024];
							int len = fis.read(buffer);
							while (len != -1) {
								fos.write(buffer, 0, len);
								len = fis.read(buffer);
							}
							fos.flush();
							fos.close();
							fis.close();
							tmpFile.delete();
						} catch (Throwable t) {
							t.printStackTrace();
							// the streams are closed and the partial copy removed, so no video is saved
							closeQuietly(fos, fis);
							file.delete();
						}
					}
					// onVideoSaved fires only if the move or copy left a file at the target path.
					if (file.exists()) {
						onVideoSaved(file.getAbsolutePath());
					}
				}
				// The adapter sees every state, including 0, after the file handling above has
				// finished.
				adapter.onStateChange(state);
			}
		};
	}

	/**
	 * Once the adapter is set, any later listener passed in is ignored, so the built-in listener
	 * cannot be replaced.
	 */
	final public void setOnRecorderStateListener(
			OnRecorderStateListener listener) {
		if (adapter == null) {
			super.setOnRecorderStateListener(listener);
		}
	}

	public void start() {
		// Has no effect unless the state is 0, so calling start while recording does nothing.
		if (getState() == 0) {
			invert();

			String cachePath = R.getCachePath(getContext(), "videoes");
			// The temporary recording is always the same ".mp4" name in the cache folder, so each
			// new start reuses that path.
			File tmpFile = new File(cachePath, ".mp4");
			super.setTmpPath(tmpFile.getAbsolutePath());

			// Mono audio at a sample rate the audio thread probes, set before super.start() so
			// recording starts with these settings.
			initAudio();
			super.start();
			SdkSession.onRecordStart(null);
		}
	}

	private void initAudio() {
		AudioRecordThread audioThread = new AudioRecordThread(this);
		setChannelCount(1);
		setSampleRate(audioThread.findValidSampleRate());
		audioThread.start();
	}

	public void stop() {
		// Too short a recording is not stopped; for example, with a 4000 ms minimum, stopping
		// after 2500 ms only shows a toast naming 4 seconds.
		if (System.currentTimeMillis() - startTime < getMinDuration()) {
			UIHandler.sendEmptyMessage(1, new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					int resId = R
							.getStringRes(
									getContext(),
									"srec_duration_of_video_must_longger_than_x_secends");
					if (resId > 0) {
						String strInfo = getContext().getString(resId, getMinDuration() / 1000L);
						Toast.makeText(getContext(), strInfo,
								Toast.LENGTH_SHORT).show();
					}
					return false;
				}
			});
		} else {
			super.stop();
		}
	}

	public void showShare() {
		Handler.Callback callback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// Runs on the render thread from the adapter's captureFrame, with width, height
				// and RGBA pixels in the message.
				VideoInfoBase video = getLastVideo();
				if (video != null) {
					video.setText(text);
					video.setCustomAttrs(attrData);
					video.save();
					// The captured frame becomes the share thumbnail after the text and custom
					// attributes are saved with the video.
					Bitmap thumbnail = toBitmap(msg.arg1, msg.arg2,
							(ByteBuffer) msg.obj);
					MilaLiaBase.shareFrame(video.getId(), thumbnail);
				} else {
					int resId = R.getStringRes(getContext(),
							"srec_there_is_no_local_video");
					Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT)
							.show();
				}
				return false;
			}
		};
		// Nothing is shared until the next render() call captures a frame.
		adapter.setCaptureCallback(callback);
	}

	/** Flips the RGBA pixels vertically in place and wraps them into a bitmap */
	private static Bitmap toBitmap(int width, int height, ByteBuffer buffer) {
		if(buffer==null) return null;
		
		// The duplicate shares the pixel bytes but has its own position, so two rows can be read
		// and written independently.
		ByteBuffer buf = buffer.duplicate();

		int stride = width * 4;
		int h2 = height / 2;
		byte[] toTop = new byte[stride];
		byte[] toBot = new byte[stride];
		// Both offsets start at the middle; for height 5, h2 is 2, so rows 1 and 3 swap first,
		// then rows 0 and 4, and row 2 stays.
		int offTop = h2 * stride;
		int offBot = (height - h2) * stride;
		for (int i = 0; i < h2; i++) {
			offTop = offTop - stride;
			
			((Buffer) buffer).position(offTop);
			buffer.get(toTop);
			((Buffer) buf).position(offBot);
			buf.get(toBot);
			((Buffer) buffer).position(offTop);
			buffer.put(toBot);
			((Buffer) buf).position(offBot);
			buf.put(toTop);

			offBot = offBot + stride;
		}
		((Buffer) buffer).position(0);
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(buffer);
		return bmp;
	}

	/**
	 * Takes the screenshot on the next frame and passes it to shareImage.
	 */
	public void showVideoCenter() {
		Handler.Callback callback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				MilaLiaBase.shareImage(toBitmap(msg.arg1, msg.arg2,
						(ByteBuffer) msg.obj));
				return false;
			}
		};
		adapter.setCaptureCallback(callback);
	}

	/**
	 * Takes the screenshot on the next frame and passes it to showVideoList.
	 */
	public void showProfile() {
		Handler.Callback callback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				MilaLiaBase.showVideoList(toBitmap(msg.arg1, msg.arg2,
						(ByteBuffer) msg.obj));
				return false;
			}
		};
		adapter.setCaptureCallback(callback);
	}

	public void clearCache() {
		MilaLiaBase.clearCache();
	}

	public void setDebuggable() {
		SdkSession.setDebuggable();
	}

	public long[] listLocalVideos() {
		return MilaLiaBase.getExistingVideoIds();
	}

	public String getLocalVideoPath(long id) {
		return MilaLiaBase.getVideoPath(id);
	}

	public void deleteLocalVideo(long id) {
		MilaLiaBase.removeVideo(id);
	}

}
