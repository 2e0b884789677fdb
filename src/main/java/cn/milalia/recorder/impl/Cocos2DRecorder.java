/*
 * Drives screen and audio recording for a Cocos2d-x game on top of the Recorder base class, as one
 * shared instance bound to the Cocos2dxActivity context. getCocos2dxGLSurfaceView creates that
 * instance and a surface view whose EGL config follows the activity's GL context attributes. A
 * RecorderGlRenderer must be registered through setCapturer before recording or sharing, since the
 * listener and the show methods call through it. A wrapping state listener reacts to the base
 * class's numeric steps: it toggles frame capture, tracks the start time that stop() checks
 * against the minimum duration, and moves the finished temp file to the video's final path before
 * forwarding each step.
 */
package cn.milalia.recorder.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.core.MilaLiaBase;
import cn.milalia.core.biz.CoreLogger;
import cn.milalia.core.biz.SdkSession;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.gl.GLCapabilities;
import cn.milalia.recorder.gl.NotSupportReason;

import com.mob.tools.utils.R;
import com.mob.tools.utils.ReflectHelper;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/** 录制器 */
public class Cocos2DRecorder extends Recorder {
	/**
	 * Created lazily by getInstance under the class lock; later calls return it whatever keys they
	 * pass.
	 */
	private static Cocos2DRecorder instance;
	
	/**
	 * Null until setCapturer runs; capture toggling, frame grabs and GL-thread posting all call
	 * through it.
	 */
	private RecorderGlRenderer capturer;
	/**
	 * Stays 0 until the first step 2, so a stop() before any step 2 sees a huge duration and stops
	 * normally.
	 */
	private long recordStartTime;
	/**
	 * Set by setText and written onto the last video in showShare; null if never set.
	 */
	private String text;
	/**
	 * Created on the first addAttrData call, so it is null until then; a repeated key overwrites
	 * the earlier value.
	 */
	private HashMap<String, String> attrData;
	
	
	/**
	 * 利用此方法来构造Cocos2DRecorder实例。
	 */
	public static synchronized Cocos2DRecorder getInstance(String appKey, String appSecret) {
		if (instance == null) {
			instance = new Cocos2DRecorder(Cocos2dxActivity.getContext(), appKey, appSecret);
		}
		return instance;
	}
	
	/**
	 * Ensures the singleton exists, then builds the game's surface view. attrs[3] is the fourth GL
	 * context attribute, and any positive value switches the surface to a translucent pixel
	 * format. If reflection or the cast fails, the view keeps its default format and config and
	 * only a warning is logged.
	 */
	public static Cocos2dxGLSurfaceView getCocos2dxGLSurfaceView(String appKey, String appSecret) {
		Cocos2DRecorder.getInstance(appKey, appSecret);
		SrecCocos2dxGLSurfaceView glSurfaceView = new SrecCocos2dxGLSurfaceView(Cocos2dxActivity.getContext());
		try {
			int[] attrs = (int[]) ReflectHelper.getInstanceField(Cocos2dxActivity.getContext(), "mGLContextAttrs");
			if (attrs[3] > 0) {
				glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
			}
			glSurfaceView.setEGLConfigChooser(new EglConfigChooser(attrs));
		} catch(Throwable t) {
			CoreLogger.getInstance().w(t);
		}
		return glSurfaceView;
	}
	
	private Cocos2DRecorder(Context ctx, String appKey, String appSecret) {
		super(ctx, appKey, appSecret, "c2d");
		// Installs the wrapping listener with no user listener, so capture toggling, timing and
		// file moving work even if no caller registers one.
		this.setOnRecorderStateListener(null);
	}
	
	public void setTitle(String value) {}
	
	public void setText(String value) {
		this.text = value;
	}
	
	public void addAttrData(String key, String value) {
		if (attrData == null) {
			attrData = new HashMap<String, String>();
		}
		attrData.put(key, value);
	}
	
	public final void setPath(String path) {}

	final void setCapturer(RecorderGlRenderer capturer) {
		this.capturer = capturer;
	}
	
	
	public boolean isAvailable() {
		return GLCapabilities.isSupported(new NotSupportReason() {
			public void onNotSupport(String cause) {
				System.err.println("not supported reason:\n" + cause);
			}
			
		});
	}
	
	/**
	 * Does nothing unless the state is 0. The temp file is always ".mp4" inside the "videoes"
	 * cache directory, so each recording reuses the same path. Audio setup runs before
	 * super.start() so the channel count and sample rate are set first.
	 */
	public void start() {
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
	
	/**
	 * A recording shorter than the minimum keeps running, and a toast states the minimum in whole
	 * seconds; for example, getMinDuration() of 4000 ms shows 4.
	 */
	public void stop() {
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
	
	/**
	 * Final, so the wrapper always runs; the given listener, if any, is called after the wrapper
	 * has handled the step.
	 */
	public final void setOnRecorderStateListener(final OnRecorderStateListener l) {
		super.setOnRecorderStateListener(new OnRecorderStateListener() {
			// Tells a resume from a fresh start, so recordStartTime keeps the first start and
			// paused time counts towards the minimum duration.
			private boolean paused;
			
			public void onStateChange(Recorder r, int step) {
				// Step 1 turns frame capture on, 3 marks a pause, 2 starts or resumes timing, 7
				// turns capture off and shows the muxing toast on the UI thread, and 0 publishes
				// the file.
				if (step == 1) {
					capturer.enableCapture();
				} else if (step == 3) {
					paused = true;
				} else if (step == 2) {
					if (!paused) {
						recordStartTime = System.currentTimeMillis();
					}
					paused = false;
				} else if (step == 7) {
					capturer.disableCapture();
					Cocos2dxActivity act = (Cocos2dxActivity) Cocos2dxActivity.getContext();
					act.runOnUiThread(new Runnable() {
						public void run() {
							int id = R.getStringRes(getContext(), "srec_muxing");
							if (id > 0) {
								Toast.makeText(getContext(), id, Toast.LENGTH_SHORT).show();
							}
						}
					});
				} else if (step == 0) {
					// The temp file is moved to the path of the video being recorded, and
					// onVideoSaved runs only if the destination exists afterwards.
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
	 * Passes each step with funcId to the native onStateChange, posted to the GL thread so native
	 * code runs on the renderer's thread; this replaces any earlier user listener.
	 */
	public void setOnRecorderStateListener(final int funcId) {
		this.setOnRecorderStateListener(new OnRecorderStateListener() {
			public void onStateChange(Recorder r, final int step) {
				capturer.runOnGLThread(new Runnable() {
					public void run() {
						Cocos2DRecorder.this.onStateChange(funcId, step);
					}
				});
			}
		});
	}
	
	/**
	 * The frame callback gets the width in arg1, the height in arg2 and the pixels as a ByteBuffer
	 * in obj. The stored text and attributes are saved onto the last video before its frame is
	 * shared with its id; with no video only a toast is shown.
	 */
	public void showShare() {
		//截图
		Handler.Callback cb = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				VideoInfoBase video = getLastVideo();
				
				if (video != null) {
					video.setText(text);
					video.setCustomAttrs(attrData);
					video.save();
					
					Bitmap bitmap = bufferToFlippedBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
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

	/**
	 * Grabs the current frame and passes it, flipped upright, to shareImage.
	 */
	public void showVideoCenter() {
		//截图
		Handler.Callback cb = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bitmap bitmap = bufferToFlippedBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
				MilaLiaBase.shareImage(bitmap);
				return false;
			}
		};
		capturer.onFrameCapture(cb);
	}

	/**
	 * Grabs the current frame and passes it, flipped upright, to showVideoList.
	 */
	public void showProfile() {
		//截图
		Handler.Callback cb = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bitmap bitmap = bufferToFlippedBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
				MilaLiaBase.showVideoList(bitmap);
				return false;
			}
		};
		capturer.onFrameCapture(cb);
	}
	
	public void clearCache() {
		MilaLiaBase.clearCache();
	}
	
	//设置音频的参数，并开启录音
	private void setupAudio() {
		AudioRecordThread art = new AudioRecordThread(this);
		setChannelCount(1);
		int sampleRate = art.findValidSampleRate();
		setSampleRate(sampleRate);
		art.start();
	}
	
	/**
	 * Reverses the row order in place, assuming 4 bytes per pixel, so bottom-up rows become a
	 * top-down bitmap; the caller's buffer is changed. Example w=2, h=5: pixLen 8, half 2; the
	 * first pass swaps row 1 (offset 8) with row 3 (offset 24), the second swaps row 0 with row 4,
	 * and the middle row stays.
	 */
	private Bitmap bufferToFlippedBitmap(int w, int h, ByteBuffer buf) {
		if (buf == null) {
			return null;
		}
		
		// The duplicate shares content but has its own position, so the lower and upper rows can
		// be addressed independently.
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
		// The buffer was rewound just above so copyPixelsFromBuffer reads from the first row.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(buf);
		return bitmap;
	}
	
	public void setDebuggable(){
        SdkSession.setDebuggable();
        
    }
	
    /**
     * 0 maps to 480x360, 1 to 1280x720, and any other value, negatives included, to 1920x1080.
     */
    public void setMaxFrameSize(int key) {
    	if(key == 0){
    		this.setMaxFrameSize(LevelMaxFrameSize.LEVEL_480_360);
    	}else if(key == 1){
    		this.setMaxFrameSize(LevelMaxFrameSize.LEVEL_1280_720);
    	}else {
    		this.setMaxFrameSize(LevelMaxFrameSize.LEVEL_1920_1080);
    	}
   	}


    
	/**
	 * Keys 0 to 6 map from super low to super high; any other key leaves the quality unchanged.
	 */
	public void setVideoQuality(int key){
    	if(key == 0){
    		this.setVideoQuality(LevelVideoQuality.LEVEL_SUPER_LOW);
    	}else if(key == 1){
    		this.setVideoQuality(LevelVideoQuality.LEVEL_VERY_LOW);
    	}else if(key == 2){
    		this.setVideoQuality(LevelVideoQuality.LEVEL_LOW);
    	}else if(key == 3){
    		this.setVideoQuality(LevelVideoQuality.LEVEL_MEDIUN);
    	}else if(key == 4){
    		this.setVideoQuality(LevelVideoQuality.LEVEL_HIGH);
    	}else if(key == 5){
    		this.setVideoQuality(LevelVideoQuality.LEVEL_VERY_HIGH);
    	}else if(key == 6){
    		this.setVideoQuality(LevelVideoQuality.LEVEL_SUPER_HIGH);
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
	 * Implemented in native code; reached only from the GL thread with the funcId given to
	 * setOnRecorderStateListener(int).
	 */
	private native void onStateChange(int funcId, int step);

}
