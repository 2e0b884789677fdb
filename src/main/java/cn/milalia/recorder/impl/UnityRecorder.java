/*
 * Records a Unity game's rendered output as video through a single shared Recorder subclass, and
 * lets Unity scripts control it through plain calls and string callbacks. The constructor finds
 * the activity's UnityPlayer by reflection and reads the screen size once. setMaxFrameSize
 * prepares a screen-sized render framebuffer and a smaller capture framebuffer. The per-frame
 * hooks onPreRender/onPostRender or OnRenderImage route drawing through those buffers and then
 * call captureFrame. captureFrame either reads back the screen for a pending share or view
 * request, or feeds one frame to the encoder while the state is 2. The wrapping state listener
 * tracks start time, shows toasts and moves the finished file into place.
 */
package cn.milalia.recorder.impl;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.core.MilaLiaBase;
import cn.milalia.core.biz.CoreLogger;
import cn.milalia.core.biz.SdkSession;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.gl.FrameCapturer;
import cn.milalia.recorder.gl.GLCapabilities;
import cn.milalia.recorder.gl.GlFrameBuffer;
import cn.milalia.recorder.gl.NotSupportReason;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/** Unity录制器 */
public class UnityRecorder extends Recorder {
	/**
	 * Created lazily by getInstance; the constructor is private, so every caller shares this
	 * object.
	 */
	private static UnityRecorder instance;
	
	/**
	 * Custom attributes written into the last video by showShare; stays null until the first
	 * addAttrData.
	 */
	private HashMap<String, String> attrData;
	private UnityPlayer unityPlayer;
	private String gameObjectName;
	private String text;
	private boolean recordAudioFromMic;
	/**
	 * Set by the show methods and cleared by the next captureFrame, so each request produces
	 * exactly one screen readback.
	 */
	private boolean captureRequested;
	/**
	 * Holds the framebuffer that was bound before onPreRender redirected drawing for id 0;
	 * onPostRender restores it.
	 */
	private GlFrameBuffer savedFrameBuffer;
	/**
	 * Sized frameWidth by frameHeight and created only in setMaxFrameSize; the render hooks
	 * dereference it whenever renderBuffer is non-null.
	 */
	private GlFrameBuffer captureBuffer;
	private GlFrameBuffer renderBuffer;
	private int frameWidth;
	private int frameHeight;
	private int screenWidth;
	private int screenHeight;
	private AudioEncoder audioEncoder;
	/**
	 * Filled by the overridden setters below, which store instead of forwarding; start passes
	 * their product to the base class.
	 */
	private int sampleRate;
	private int channelCount;
	/**
	 * Reset when state 2 arrives without a preceding state 3; canStop measures elapsed time from
	 * here.
	 */
	private long startTime;
	/**
	 * Shared by showShare, showVideoCenter and showProfile, so the last one called decides what
	 * the next readback is used for.
	 */
	private Handler.Callback shareCallback;
	
	/** 获取实例 */
	public static synchronized UnityRecorder getInstance(String appkey, String appSecret) {
		// Synchronized so concurrent first calls build only one instance; key and secret passed on
		// later calls are ignored.
		if (instance == null) {
			instance = new UnityRecorder(appkey, appSecret);
		}
		return instance;
	}
	
	private UnityRecorder(String appkey, String appSecret) {
		super(UnityPlayer.currentActivity, appkey, appSecret, "u3d");
		// Passing null still installs the wrapping listener from the override, so timing, toasts
		// and file moving work without a user listener.
		setOnRecorderStateListener((OnRecorderStateListener) null);
		
		try {
			// The activity class and all its superclasses are collected because getDeclaredFields
			// only returns fields declared by that exact class.
			ArrayList<Class<?>> list = new ArrayList<Class<?>>();
			Class<?> clazz = UnityPlayer.currentActivity.getClass();
			list.add(clazz);
			
			clazz = clazz.getSuperclass();
			while (clazz != null) {
				list.add(clazz);
				clazz = clazz.getSuperclass();
			}

			unityPlayer = null;
			search:
			for (Class<?> clz : list) {
				Field[] fields = clz.getDeclaredFields();
				for (Field f : fields) {
					// The first field whose declared type equals UnityPlayer wins, searching from
					// the most derived class upward.
					if (UnityPlayer.class.equals(f.getType())) {
						f.setAccessible(true);
						unityPlayer = (UnityPlayer) f.get(UnityPlayer.currentActivity);
						break search;
					}
				}
			}
		} catch (Throwable t) {
			CoreLogger.getInstance().w(t);
			// Returning here leaves screen sizes at zero and savedFrameBuffer null.
			return;
		}
		
		// Screen size is read only once here and is used for every later buffer, viewport and
		// readback.
		screenWidth = unityPlayer.getWidth();
		screenHeight = unityPlayer.getHeight();
		savedFrameBuffer = new GlFrameBuffer();
	}
	
	public void setGameObject(String gameObjectName) {
		this.gameObjectName = gameObjectName;
	}
	
	public void setTitle(String title) {
		// does nothing
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public void addAttrData(String name, String value) {
		if (attrData == null) {
			attrData = new HashMap<String, String>();
		}

		attrData.put(name, value);
	}
	
	public final void setPath(String path) {
		// does nothing
	}
	
	public void setRecordAudioFromMic(boolean fromMic) {
		recordAudioFromMic = fromMic;
	}
	
	/**
	 * Level 0 maps to 480x360, 1 to 1280x720, any other value to 1920x1080. The buffers are built
	 * only if still null, so later calls change the limit but not the prepared capture buffer.
	 * gameObjectName must be set first, because Unity receives the render framebuffer handle as a
	 * decimal string through it.
	 */
	public void setMaxFrameSize(int level, String unityCallback) {
		if (level == 0) {
			setMaxFrameSize(LevelMaxFrameSize.LEVEL_480_360);
		} else if (level == 1) {
			setMaxFrameSize(LevelMaxFrameSize.LEVEL_1280_720);
		} else {
			setMaxFrameSize(LevelMaxFrameSize.LEVEL_1920_1080);
		}
		
		if (GLCapabilities.isSupported(null)) {
    		if (captureBuffer == null) {
				// Runs after setMaxFrameSize so getMaxWidth and getMaxHeight already reflect the
				// chosen level.
				computeFrameSize(screenWidth, screenHeight);
    			captureBuffer = new GlFrameBuffer();
    			captureBuffer.prepare(frameWidth, frameHeight);
    		}
			
    		if (renderBuffer == null) {
				renderBuffer = new GlFrameBuffer();
				renderBuffer.prepare(screenWidth, screenHeight);
				UnityPlayer.UnitySendMessage(gameObjectName, unityCallback, String.valueOf(renderBuffer.getFrameBuffer()));
			}
		}
	}
	
	/**
	 * Values outside 0 to 6 leave the current quality unchanged.
	 */
	public void setVideoQuality(int quality) {
		if (quality == 0) {
			setVideoQuality(LevelVideoQuality.LEVEL_SUPER_LOW);
		} else if (quality == 1) {
			setVideoQuality(LevelVideoQuality.LEVEL_VERY_LOW);
		} else if (quality == 2) {
			setVideoQuality(LevelVideoQuality.LEVEL_LOW);
		} else if (quality == 3) {
			setVideoQuality(LevelVideoQuality.LEVEL_MEDIUN);
		} else if (quality == 4) {
			setVideoQuality(LevelVideoQuality.LEVEL_HIGH);
		} else if (quality == 5) {
			setVideoQuality(LevelVideoQuality.LEVEL_VERY_HIGH);
		} else if (quality == 6) {
			setVideoQuality(LevelVideoQuality.LEVEL_SUPER_HIGH);
		}
	}
	
	public boolean canStart() {
		return getState() == 0;
	}

	@Override
	public void start() {
		// Calls in any state other than 0 are ignored. Every recording writes to the same
		// temporary file named .mp4 in the videoes cache directory.
		if (getState() == 0) {
			invert();
			String cachePath = R.getCachePath(getContext(), "videoes");
			File tmpPath = new File(cachePath, ".mp4");
			super.setTmpPath(tmpPath.getAbsolutePath());
			
			// With the microphone the base class gets mono at the sample rate AudioRecordThread
			// finds. Otherwise it gets the stored sampleRate times channelCount as mono, so 44100
			// Hz with 2 channels is reported as 88200 Hz with 1 channel.
			if (recordAudioFromMic) {
				AudioRecordThread arth = new AudioRecordThread(this);
				super.setChannelCount(1);
				super.setSampleRate(arth.findValidSampleRate());
				arth.start();
			} else {
				if (audioEncoder == null) {
					// Built once and reused by later recordings; only the attach call repeats.
					audioEncoder = new AudioEncoder(3, 24000, 3, 2, 1024, 1);
				}
				audioEncoder.attach(this, unityPlayer);
				super.setChannelCount(1);
				super.setSampleRate(sampleRate * channelCount);
			}
			
			super.start();
			
			SdkSession.onRecordStart(null);
		}
	}

	/**
	 * Returns false while less than getMinDuration milliseconds have passed since startTime, and
	 * posts a toast to the UI handler. The toast shows whole seconds, so 4500 ms appears as 4.
	 */
	public boolean canStop() {
		boolean canStop = true;
		
		long duration = System.currentTimeMillis() - startTime;
		if (duration < getMinDuration()) {
			Handler.Callback cb = new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					int resId = R.getStringRes(getContext(),
							"srec_duration_of_video_must_longger_than_x_secends");
					if (resId > 0) {
						long duration = getMinDuration() / 1000;
						String hint = getContext().getString(resId, duration);
						Toast.makeText(getContext(), hint, Toast.LENGTH_SHORT).show();
					}
					return false;
				}
			};
			UIHandler.sendEmptyMessage(1, cb);
			canStop = false;
		}
		
		return canStop;
	}

	@Override
	public final void setOnRecorderStateListener(final OnRecorderStateListener l) {
		// Internal handling for each state runs first, and only then is the caller's listener l
		// invoked with the same arguments.
		super.setOnRecorderStateListener(new OnRecorderStateListener() {
			private boolean paused;
			public void onStateChange(Recorder recorder, int state) {
				// paused marks that state 3 came just before. A following state 2 then does not
				// reset startTime, so the measured duration covers the whole recording.
				if (state == 3) {
					paused = true;
				} else if (state == 2) {
					if (!paused) {
						startTime = System.currentTimeMillis();
					}
					paused = false;
				} else if (state == 7) {
					// The toast is posted through runOnUiThread because Toast must be shown on the
					// UI thread.
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							int resId = R.getStringRes(getContext(),
									"srec_muxing");
							if (resId > 0) {
								Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
							}
						}
					});
				} else if (state == 0) {
					// 把视频移动到最终目录
					File tmp = new File(getTmpPath());
					final File dest = new File(getRecordingVideo().getPath());
					// If the rename fails, for example across file systems, the file is copied and
					// the temporary file is then deleted. If the copy throws, the partial copy is
					// removed and onVideoSaved is not called.
					if (!tmp.renameTo(dest)) {
						FileOutputStream fos = null;
						FileInputStream fis = null;
						try {
							fos = new FileOutputStream(dest);
							fis = new FileInputStream(tmp);
							byte[] buf = new byte[1024];
							int len = fis.read(buf);
							while (len != -1) {
								fos.write(buf, 0, len);
								len = fis.read(buf);
							}
							fos.flush();
							fos.close();
							fis.close();
							tmp.delete();
						} catch (Throwable e) {
							e.printStackTrace();
							// the streams are closed and the partial copy removed, so no video is saved
							closeQuietly(fos, fis);
							dest.delete();
						}
					}
					// This is reached after either a rename or a finished copy; onVideoSaved runs
					// only if the destination file actually exists.
					if (dest.exists()) {
						onVideoSaved(dest.getAbsolutePath());
					}
				}
				
				if (l != null) {
					l.onStateChange(recorder, state);
				}
			}
		});
	}
	
	/**
	 * Forwards every state as a decimal string to the Unity object. It goes through the wrapping
	 * override, so internal handling still runs and any earlier listener is replaced.
	 */
	public void setOnRecorderStateListener(final String unityCallback) {
		setOnRecorderStateListener(new OnRecorderStateListener() {
			public void onStateChange(Recorder recorder, int state) {
				UnityPlayer.UnitySendMessage(gameObjectName, unityCallback, String.valueOf(state));
			}
		});
	}

	/**
	 * The callback runs on the UI handler with the screen pixels in msg. It stores text and
	 * attributes into the last video, saves it, and shares it with the flipped screenshot. Unity
	 * receives -100 when the runnable given to shareFrameWithCallback runs.
	 */
	public void showShare(final String unityCallback) {
		shareCallback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				VideoInfoBase video = getLastVideo();
				if (video != null) {
					video.setText(text);
					video.setCustomAttrs(attrData);
					video.save();
					Bitmap thumb = createBitmapFromBuffer(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
					MilaLiaBase.shareFrameWithCallback(video.getId(), thumb, new Runnable() {
						public void run() {
							UnityPlayer.UnitySendMessage(gameObjectName, unityCallback, "-100");
						}
					});
				} else {
					int resId = R.getStringRes(getContext(), "srec_there_is_no_local_video");
					Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		};
		captureRequested = true;
		// Reads at once on the calling thread. The flag is cleared inside, so the render hooks do
		// not read a second time.
		captureFrame();
	}
	
	/**
	 * Same capture path as showShare, but the screenshot goes to shareImageWithCallback and Unity
	 * is sent -101.
	 */
	public void showVideoCenter(final String unityCallback) {
		shareCallback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bitmap thumb = createBitmapFromBuffer(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
				MilaLiaBase.shareImageWithCallback(thumb, new Runnable() {
					public void run() {
						UnityPlayer.UnitySendMessage(gameObjectName, unityCallback, "-101");
					}
				});
				return false;
			}
		};
		captureRequested = true;
		captureFrame();
	}

	/**
	 * Same capture path again; the screenshot goes to showVideoListWithCallback and Unity is sent
	 * -102.
	 */
	public void showProfile(final String unityCallback) {
		shareCallback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bitmap thumb = createBitmapFromBuffer(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
				MilaLiaBase.showVideoListWithCallback(thumb, new Runnable() {
					public void run() {
						UnityPlayer.UnitySendMessage(gameObjectName, unityCallback, "-102");
					}
				});
				return false;
			}
		};
		captureRequested = true;
		captureFrame();
	}
	
	public void clearCache() {
		MilaLiaBase.clearCache();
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
	
	@Override
	public void setChannelCount(int channelCount) {
		// Stores the value only; the base class receives channel data solely through the super
		// calls in start.
		this.channelCount = channelCount;
	}

	@Override
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	
	/**
	 * glReadPixels returns the bottom row first, so rows are swapped to put the top row first as
	 * Bitmap expects. duplicate shares the same bytes but has its own position, so two rows can be
	 * addressed at once. With height 5, half is 2: i=0 swaps row 1 with row 3, i=1 swaps row 0
	 * with row 4, and row 2 stays.
	 */
	private Bitmap createBitmapFromBuffer(int width, int height, ByteBuffer frameBuffer) {
		if (frameBuffer == null) {
			return null;
		}
		
		// 上下翻转像素行
		ByteBuffer buf = frameBuffer.duplicate();
		int stride = width * 4;
		int half = height / 2;
		byte[] tmp = new byte[stride];
		byte[] tmp2 = new byte[stride];
		int upper = half * stride;
		int bottom = (height - half) * stride;
		for (int i = 0; i < half; i++) {
			// upper moves up from the middle while bottom moves down from it, so each pass swaps a
			// mirrored pair.
			upper -= stride;
			((Buffer) frameBuffer).position(upper);
			frameBuffer.get(tmp);
			
			((Buffer) buf).position(bottom);
			buf.get(tmp2);
			
			((Buffer) frameBuffer).position(upper);
			frameBuffer.put(tmp2);
			((Buffer) buf).position(bottom);
			buf.put(tmp);
			
			bottom += stride;
		}
		
		((Buffer) frameBuffer).position(0);
		
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The position was reset to 0 just above because copyPixelsFromBuffer reads from the
		// buffer's current position.
		bmp.copyPixelsFromBuffer(frameBuffer);
		return bmp;
	}

	public void setDebuggable() {
		SdkSession.setDebuggable();
	}
	
	/**
	 * For id 0 the currently bound framebuffer is saved and renderBuffer is bound, so Unity draws
	 * into it. Any other id binds nothing here.
	 */
	public void onPreRender(int id) {
		if (unityPlayer != null && renderBuffer != null) {
			if (GLCapabilities.isBufferCaptureSupported()) {
				captureBuffer.prepareBuffer();
			}
			
			if (id == 0) {
				int[] bufferHandle = new int[1];
				GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bufferHandle, 0);
				savedFrameBuffer = new GlFrameBuffer(bufferHandle[0]);
				renderBuffer.bine();
			}
		}
	}
	
	/**
	 * Restores the saved framebuffer for id 0, or the framebuffer with the given id, then unbinds
	 * into captureBuffer, captures, and resets the viewport to the full screen.
	 */
	public void onPostRender(int id) {
		if (renderBuffer != null) {
			if (id == 0) {
				renderBuffer.unbine(savedFrameBuffer);
			} else {
				renderBuffer.unbine(new GlFrameBuffer(id));
			}
			renderBuffer.unbine(captureBuffer);
			
			captureFrame();
			GLES20.glViewport(0, 0, screenWidth, screenHeight);
		}
	}
	
	/**
	 * Draws the given Unity texture into captureBuffer, restores the framebuffer that was bound
	 * before, then captures and resets the viewport.
	 */
	public void OnRenderImage(int texture) {
		if (renderBuffer != null) {
			int[] bufferHandle = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bufferHandle, 0);
				
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, captureBuffer.getFrameBuffer());
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			
			captureBuffer.drawTexture();
			
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bufferHandle[0]);
			
			captureFrame();
			GLES20.glViewport(0, 0, screenWidth, screenHeight);
		}
	}
	
	/**
	 * For a 720x1280 portrait screen within limits, width 720 rounds to 704.
	 * computeAlignedWidth(704, 720) gives 608, and the height becomes 608*1280/720 = 1080, trimmed
	 * to 1072. In landscape the sides are swapped first, and width takes height's value before
	 * rounding.
	 */
	private void computeFrameSize(int width, int height) {
		boolean portrait = width < height;
		if (!portrait) {
			int swap = height;
			height = width;
			width = swap;
		}
		int[] originRect = new int[] {height, width};
		int[] maxRect = new int[] { getMaxWidth(), getMaxHeight() };
		if (originRect[0] > maxRect[0] || originRect[1] > maxRect[1]) {
			int[] newSize = BitmapHelper.fixRect(originRect, maxRect);
			height = newSize[0];
			width = newSize[1];
		}
		
		// 32对齐
		if (!portrait) {
			width = height;
		}
		// Rounds to the nearest multiple of 32, with a remainder of exactly 16 rounding down: 720
		// becomes 704, 730 becomes 736.
		if (width % 32 > 0) {
			int n = width % 32;
			if (n > 16) {
				width += (32 - n);
			} else {
				width -= n;
			}
		}
		
		// 计算宽度，优先128加齐
		int orientation = getContext().getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			frameWidth = computeAlignedWidth(width, screenWidth);
		} else {
			frameWidth = computeAlignedWidth(width, screenHeight);
		}
		
		// 加齐高度
		frameHeight = frameWidth * screenHeight / screenWidth;
		frameHeight -= frameHeight % 16;
		
		setFrameSize(frameWidth, frameHeight);
	}
	
	private int computeAlignedWidth(int width, int height) {
		if (height % 32 != 0) {
			height = height - height % 32 + 32;
		}
		
		// Only a difference that is a whole multiple of 128 from the rounded reference is kept,
		// rounding down. For width 720 against 1088, dx is -368, which becomes -384, so the result
		// is 704.
		int dx = width - height;
		if (dx > 0) {
			return height + dx - dx % 128;
		} else {
			return height + dx - (dx % 128 + 128) % 128;
		}
	}
	
	/**
	 * Holds lowercase model names; isUseglFinishList matches only on exact equality.
	 */
	private static String[] glFinishModels = new String[] {"mi 3"};
	
	public static boolean isUseglFinishList() {
		boolean result = false;
		int length = glFinishModels.length;
		// Locale.ENGLISH keeps lowercasing independent of the device language, so MI 3 still
		// matches mi 3.
		String name = Build.MODEL.toLowerCase(Locale.ENGLISH);
		for (int i = 0; i < length; i++) {
			if (name.equals(glFinishModels[i])) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * A pending request takes priority, and that frame is not offered to the encoder. Framebuffer
	 * 0 is bound only for the readback, and the previous binding is restored afterwards. Otherwise
	 * a frame is offered only when the recorder is available, the state is 2, and
	 * getInputFrameBuffer returns a buffer.
	 */
	private void captureFrame() {
		if (captureRequested) {
			captureRequested = false;
			
			int[] bufferHandle = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bufferHandle, 0);
			if (bufferHandle[0] != 0) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			}
			
			// The whole screen is read, not just the encoded frame size. The buffer holds
			// screenWidth*screenHeight RGBA bytes, 4 per pixel.
			ByteBuffer buf = ByteBuffer.allocateDirect(screenWidth * screenHeight * 4);
			GLES20.glReadPixels(0, 0, screenWidth, screenHeight, GLES20.GL_RGBA,
					GLES20.GL_UNSIGNED_BYTE, buf);
			
			if (bufferHandle[0] != 0) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bufferHandle[0]);
			}
			
			Message msg = new Message();
			msg.arg1 = screenWidth;
			msg.arg2 = screenHeight;
			msg.obj = buf;
			UIHandler.sendMessage(msg, shareCallback);
		} else if (isAvailable() && getState() == 2) {
			ByteBuffer buf = getInputFrameBuffer();
			if (buf != null) {
				if (GLCapabilities.isBufferCaptureSupported()) {
					FrameCapturer.captureBuffer(captureBuffer.getWidth(),
							captureBuffer.getHeight(), captureBuffer.getBuffer(), buf);
				} else {
					if (GLCapabilities.needsFinish()) {
					    // glFinish blocks until all submitted GL commands complete, so the texture
					    // holds the finished frame before it is read.
					    GLES20.glFinish();
					}
					FrameCapturer.captureTexture(captureBuffer.getWidth(),
							captureBuffer.getHeight(), captureBuffer.getTexture(), GLCapabilities.getCaptureMode(), buf);
				}
				offerFrame(buf);
			}
		}
	}

	@Override
	public boolean isAvailable() {
		// Evaluated on each captureFrame call that has no pending request, so an unsupported
		// device prints its reason to stderr every time.
		return GLCapabilities.isSupported(new NotSupportReason() {
			public void onNotSupport(String reason) {
				System.err.println("not supported reason:\n" + reason);
			}
		});
	}
	
}
