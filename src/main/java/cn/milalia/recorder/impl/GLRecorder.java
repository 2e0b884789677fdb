/*
 * Records an OpenGL ES app's screen and audio on top of the Recorder base class, with a
 * GlFrameCapturer set through setCapturer supplying frames for sharing. The inherited start,
 * pause, resume and stop are overridden as empty final methods, so callers drive recording through
 * startRecorder, pauseRecorder, resumeRecorder and stopRecorder, which call the base versions. A
 * wrapping state listener times each start or resume for the minimum-duration check in
 * stopRecorder, shows a muxing toast, and moves the finished temp file to the video's final path
 * before forwarding the step to the caller's listener.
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

/** OpenGL ES 录制器 */
public class GLRecorder extends Recorder {

	/**
	 * Written onto the last video in showShare; customAttrs is created on the first addCustomAttr
	 * call, and a repeated key overwrites the earlier value.
	 */
	private String text;
	private HashMap<String, String> customAttrs;
	/**
	 * Null until setCapturer runs; each show method calls through it.
	 */
	private GlFrameCapturer capturer;
	/**
	 * Reset on every step 2, so after a resume stopRecorder measures only from the resume.
	 */
	private long recordStartTime;

	public GLRecorder(Context ctx, String appKey, String appSecret) {
		super(ctx, appKey, appSecret, "gl");
		// Installs the wrapper with no user listener, so timing and file moving work even if no
		// caller registers one.
		this.setOnRecorderStateListener(null);
	}

	final void setCapturer(GlFrameCapturer capturer) {
		this.capturer = capturer;
	}

	public void setTitle(String value) {}
	
	public void setText(String value) {
		this.text = value;
	}
	
	public void addCustomAttr(String key, String value) {
		if (customAttrs == null) {
			customAttrs = new HashMap<String, String>();
		}
		customAttrs.put(key, value);
	}


	public final void setPath(String path) {}
	
	/**
	 * Step 2 restamps the start time, step 7 posts the muxing toast through the UI handler, and
	 * step 0 publishes the file; the caller's listener runs last.
	 */
	public void setOnRecorderStateListener(final OnRecorderStateListener l) {
		super.setOnRecorderStateListener(new OnRecorderStateListener() {
			public void onStateChange(Recorder r, int step) {
				if (step == 2) {
					recordStartTime = System.currentTimeMillis();
				} else if (step == 7) {
					UIHandler.sendEmptyMessage(1, new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							int id = R.getStringRes(getContext(), "srec_muxing");
							if (id > 0) {
								Toast.makeText(getContext(), id, Toast.LENGTH_SHORT).show();
							}
							return false;
						}
					});
				} else if (step == 0) {
					// The temp file is moved to the recording video's path; onVideoSaved runs only
					// if that file exists afterwards.
					File from = new File(getTmpPath());
					File to = new File(getRecordingVideo().getPath());
					// When rename fails, the temp file is copied in 1 KB chunks and then deleted.
					// A failed copy is removed, and then no local video is registered.
					if (!from.renameTo(to)) {
						FileOutputStream fos = null;
						FileInputStream fis = null;
						try {
							fos = new FileOutputStream(to);
							fis = new FileInputStream(from);
							byte[] copyBuf = new byte[1024];
							int read = fis.read(copyBuf);
							while (read != -1) {
								fos.write(copyBuf, 0, read);
								read = fis.read(copyBuf);
							}
							fos.flush();
							fos.close();
							fis.close();
							from.delete();
						} catch(Throwable t) {
							t.printStackTrace();
							// the streams are closed and the partial copy removed, so no video is saved
							closeQuietly(fos, fis);
							to.delete();
						}
					}
					if (to.exists()) {
						onVideoSaved(to.getAbsolutePath());
					}
				}
				
				if (l != null) {
					l.onStateChange(r, step);
				}
			}
		});
	}
	
	/**
	 * arg1 and arg2 carry the width and height, and obj the pixel ByteBuffer. The text and custom
	 * attributes are saved on the last video before its frame is shared; with no video only a
	 * toast appears.
	 */
	public void showShare() {
		//截图
		Handler.Callback cb = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				VideoInfoBase video = getLastVideo();
				if (video != null) {
					video.setText(text);
					video.setCustomAttrs(customAttrs);
					video.save();
					
					int w = msg.arg1;
					int h = msg.arg2;
					ByteBuffer buf = (ByteBuffer) msg.obj;
					Bitmap bitmap = bufferToFlippedBitmap(buf, w, h);
					MilaLiaBase.shareFrame(video.getId(), bitmap);
				} else {
					int id = R.getStringRes(getContext(), "srec_there_is_no_local_video");
					Toast.makeText(getContext(), id, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		};
		capturer.onFrameCapture(cb);
	}

	public void showVideoCenter() {
		//截图
		Handler.Callback cb = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				int w = msg.arg1;
				int h = msg.arg2;
				ByteBuffer buf = (ByteBuffer) msg.obj;
				Bitmap bitmap = bufferToFlippedBitmap(buf, w, h);
				MilaLiaBase.shareImage(bitmap);
				return false;
			}
		};
		capturer.onFrameCapture(cb);
	}

	public void showProfile() {
		//截图
		Handler.Callback cb = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				int w = msg.arg1;
				int h = msg.arg2;
				ByteBuffer buf = (ByteBuffer) msg.obj;
				Bitmap bitmap = bufferToFlippedBitmap(buf, w, h);
				MilaLiaBase.showVideoList(bitmap);
				return false;
			}
		};
		capturer.onFrameCapture(cb);
	}
	
	public void clearCache() {
		MilaLiaBase.clearCache();
	}
	
	/**
	 * Swaps rows top to bottom in place, 4 bytes per pixel, so the bottom-up readback becomes an
	 * upright bitmap; for h=4 it swaps rows 1 and 2, then rows 0 and 3. A null buffer gives null.
	 */
	private Bitmap bufferToFlippedBitmap(ByteBuffer buf, int w, int h) {
		if (buf == null) {
			return null;
		}
		
		ByteBuffer fbuf = buf.duplicate();
		int pixLen = w * 4;
		int half = h / 2;
		byte[] dbline = new byte[pixLen];
		byte[] ubline = new byte[pixLen];
		int dbstart = half * pixLen;
		int ubstart = (h - half) * pixLen;
		for (int i = 0; i < half; i++) {
			dbstart -= pixLen;
			((Buffer) buf).position(dbstart);
			buf.get(dbline);
			((Buffer) fbuf).position(ubstart);
			fbuf.get(ubline);

			((Buffer) buf).position(dbstart);
			buf.put(ubline);
			((Buffer) fbuf).position(ubstart);
			fbuf.put(dbline);

			ubstart += pixLen;
		}
		
		((Buffer) buf).position(0);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(buf);
		return bitmap;
	}
	
	//设置音频的参数，并开启录音
	private void setupAudio() {
		AudioRecordThread art = new AudioRecordThread(this);
		setChannelCount(1);
		int sampleRate = art.findValidSampleRate();
		setSampleRate(sampleRate);
		art.start();
	}

	public void setDebuggable(){
        SdkSession.setDebuggable();
    }

	/**
	 * Empty and final, so the base start is reached only through startRecorder.
	 */
	public final void start() {}

	/**
	 * Acts only in state 0; the temp file is always ".mp4" in the "videoes" cache directory, and
	 * audio is set up before super.start().
	 */
	public void startRecorder() {
		if (getState() == 0) {
			// 反转
			invert();
			
			String tmpDir = R.getCachePath(getContext(), "videoes");
	        File recFile = new File(tmpDir, ".mp4");
	        String path = recFile.getAbsolutePath();
	        super.setTmpPath(path);
	        
	        setupAudio();
	        super.start();
	        SdkSession.onRecordStart(null);
		}
	}

	public final void pause() {}

	public void pauseRecorder() {
		super.pause();
	}
	public final void resume() {}

	public void resumeRecorder() {
		super.resume();
	}
	
	public final void stop() {}

	/**
	 * A recording shorter than the minimum keeps running, and a toast states the minimum in whole
	 * seconds; for example, 3500 ms shows 3.
	 */
	public void stopRecorder() {
		long duration = System.currentTimeMillis() - recordStartTime;
		if (duration < getMinDuration()) {
			UIHandler.sendEmptyMessage(1, new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					int id = R.getStringRes(getContext(), "srec_duration_of_video_must_longger_than_x_secends");
					if (id > 0) {
						String text = getContext().getString(id, getMinDuration() / 1000L);
						Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
					}
					return false;
				}
			});
		} else {
			super.stop();
		}
	}
	
	public long[] listLocalVideos() {
		return MilaLiaBase.getExistingVideoIds();
	}
	
	public String getLocalVideoPath(long vid) {
		return MilaLiaBase.getVideoPath(vid);
	}
	
	public void deleteLocalVideo(long vid) {
		MilaLiaBase.removeVideo(vid);
	}
	
	/**
	 * Prints the reason to standard error when GL recording is not supported.
	 */
	public boolean isAvailable() {
		return GLCapabilities.isSupported(new NotSupportReason() {
			public void onNotSupport(String cause) {
				System.err.println("not supported reason:\n" + cause);
			}
			
		});
	}
	
}
