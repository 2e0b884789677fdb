/*
 * Runs one recording through the states 0, 1, 2, 3 and 7, owning a video encoder and an MP4 muxer
 * that writes the temporary file. start opens the muxer, starts the encoder once a frame size is
 * known and reaches 2; pause and resume switch between 2 and 3; stop passes through 7, stops the
 * encoder, finishes the file and returns to 0. getInputFrameBuffer, offerFrame and offerSample
 * take no lock, so they read the volatile state, encoder and muxer once and skip work when no
 * recording is active. Listeners run on the thread that changes the state while the recorder's
 * lock is held.
 */
package cn.milalia.recorder;

import android.content.Context;

import cn.milalia.core.MilaLiaBase;
import cn.milalia.core.biz.CoreLogger;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.recorder.media.Mp4Muxer;
import cn.milalia.recorder.media.VideoEncodeManager;

import java.io.Closeable;
import java.nio.ByteBuffer;

/**
 * 录制器基类：状态 0 空闲（子类在回到 0 时移动临时文件），1 启动中，2 录制中，3 暂停，7 正在封装。
 * 画面由子类以 RGB_565 交给 offerFrame，声音以 16 位 PCM 交给 offerSample，写入临时文件
 */
public class Recorder {

	/** 画面的最大尺寸（长边 x 短边） */
	public enum LevelMaxFrameSize {
		LEVEL_480_360(480, 360), LEVEL_1280_720(1280, 720), LEVEL_1920_1080(1920, 1080);

		private final int width;
		private final int height;

		LevelMaxFrameSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/** 画质，即编码码率（kbps） */
	public enum LevelVideoQuality {
		LEVEL_SUPER_LOW(256), LEVEL_VERY_LOW(512), LEVEL_LOW(1024), LEVEL_MEDIUN(1536),
		LEVEL_HIGH(2048), LEVEL_VERY_HIGH(3072), LEVEL_SUPER_HIGH(4096);

		private final int kbps;

		LevelVideoQuality(int kbps) {
			this.kbps = kbps;
		}
	}

	private final Context context;
	private volatile int state;
	private OnRecorderStateListener listener;
	private int width;
	private int height;
	private LevelMaxFrameSize maxFrameSize = LevelMaxFrameSize.LEVEL_1280_720;
	private LevelVideoQuality quality = LevelVideoQuality.LEVEL_MEDIUN;
	private String tmpPath;
	private boolean inverted;
	private int channelCount = 1;
	private int sampleRate = 44100;
	private volatile VideoEncodeManager encoder;
	private volatile Mp4Muxer muxer;
	private VideoInfoBase recordingVideo;
	private VideoInfoBase lastVideo;

	public Recorder(Context context, String appKey, String appSecret, String type) {
		this.context = context;
		MilaLiaBase.initialize(context, appKey, appSecret, type);
	}

	public Context getContext() {
		return context;
	}

	public int getState() {
		return state;
	}

	public void setOnRecorderStateListener(OnRecorderStateListener listener) {
		this.listener = listener;
	}

	/**
	 * The field is set before notifying, so a listener calling getState already sees the new
	 * state.
	 */
	private void setState(int state) {
		this.state = state;
		if (listener != null) {
			listener.onStateChange(this, state);
		}
	}

	/** 录制已开始而编码器还在等画面尺寸时（GL 录制器在开始捕获后才得到尺寸），随即启动编码器 */
	public synchronized void setFrameSize(int width, int height) {
		this.width = width;
		this.height = height;
		// muxer is non-null only between a successful start and stop, so this starts the encoder
		// only for a recording that began without a size, and only once.
		if (muxer != null && encoder == null && width > 0 && height > 0) {
			startEncoder();
		}
	}

	public int getMaxWidth() {
		return maxFrameSize.width;
	}

	public int getMaxHeight() {
		return maxFrameSize.height;
	}

	public void setMaxFrameSize(LevelMaxFrameSize maxFrameSize) {
		this.maxFrameSize = maxFrameSize;
	}

	public void setVideoQuality(LevelVideoQuality quality) {
		this.quality = quality;
	}

	/** 录制不足此时长（毫秒）时不能停止 */
	public long getMinDuration() {
		return 4000;
	}

	public void setTmpPath(String tmpPath) {
		this.tmpPath = tmpPath;
	}

	public String getTmpPath() {
		return tmpPath;
	}

	/** 画面上下翻转（OpenGL 读出的画面是倒置的） */
	public void invert() {
		inverted = true;
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public boolean isAvailable() {
		return true;
	}

	private void startEncoder() {
		encoder = new VideoEncodeManager(context);
		// Bitrate is kbps times 1024, e.g. LEVEL_MEDIUN gives 1536 × 1024 = 1572864 bits per
		// second, at a fixed 30 frames per second.
		encoder.setBitrate(quality.kbps * 1024);
		encoder.setFrameRate(30);
		encoder.setSize(width, height);
		if (inverted) {
			encoder.enableFlip();
		}
		encoder.start(muxer);
	}

	/** 只能从状态 0 启动；画面尺寸未知时编码器等 setFrameSize 再启动 */
	public synchronized void start() {
		if (state != 0) {
			return;
		}
		try {
			// If the muxer cannot be created the state stays 0 and no listener is called.
			muxer = new Mp4Muxer(tmpPath, sampleRate, channelCount);
		} catch (Throwable t) {
			CoreLogger.getInstance().w(t);
			return;
		}
		setState(1);
		if (width > 0 && height > 0) {
			startEncoder();
		}
		recordingVideo = VideoInfoBase.create(context);
		setState(2);
	}

	public synchronized void pause() {
		if (state == 2) {
			// encoder is still null here when the frame size has not arrived yet.
			if (encoder != null) {
				encoder.pause();
			}
			setState(3);
		}
	}

	public synchronized void resume() {
		if (state == 3) {
			if (encoder != null) {
				encoder.resume();
			}
			setState(2);
		}
	}

	/** 停止编码并写完临时文件，然后回到状态 0 */
	public synchronized void stop() {
		if (state != 2 && state != 3) {
			return;
		}
		setState(7);
		// The encoder, which was given the muxer in startEncoder, is stopped before the muxer is
		// finished.
		if (encoder != null) {
			encoder.stop();
			encoder = null;
		}
		try {
			muxer.finish();
		} catch (Throwable t) {
			CoreLogger.getInstance().w(t);
		}
		muxer = null;
		setState(0);
	}

	/** 录制中取一个空闲的画面缓冲区（宽 x 高 x 2 字节）；没有时返回 null，这一帧应跳过 */
	public ByteBuffer getInputFrameBuffer() {
		// The volatile field is copied once, so a stop that clears it between the check and the
		// call cannot cause a null dereference.
		VideoEncodeManager e = encoder;
		return state == 2 && e != null ? e.acquireBuffer() : null;
	}

	public void offerFrame(ByteBuffer frame) {
		VideoEncodeManager e = encoder;
		if (e != null) {
			e.queueFrame(frame);
		}
	}

	/** 只在录制中接收声音，暂停时的声音丢弃 */
	public void offerSample(byte[] data, int offset, int length) {
		Mp4Muxer m = muxer;
		if (state == 2 && m != null) {
			try {
				m.onAudio(data, offset, length);
			} catch (Throwable t) {
				CoreLogger.getInstance().w(t);
			}
		}
	}

	/** 正在录制（或刚录完）的视频 */
	public VideoInfoBase getRecordingVideo() {
		return recordingVideo;
	}

	/** 本录制器最近保存的视频 */
	public VideoInfoBase getLastVideo() {
		return lastVideo;
	}

	/** 子类把临时文件移到 path 后调用，登记为本地视频 */
	public void onVideoSaved(String path) {
		// Needs a prior successful start, since recordingVideo is created there; lastVideo then
		// refers to the same object.
		recordingVideo.setPath(path);
		recordingVideo.save();
		lastVideo = recordingVideo;
	}

	/** 复制失败时关闭打开的流，忽略 null 与关闭时的错误 */
	public static void closeQuietly(Closeable... streams) {
		for (Closeable stream : streams) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Throwable t) {
			}
		}
	}
}
