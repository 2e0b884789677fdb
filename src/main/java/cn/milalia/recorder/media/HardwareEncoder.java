/*
 * Encodes frames to H.264 with the platform MediaCodec encoder. Each encode converts an RGB_565
 * frame to planar I420 in a reusable direct buffer, queues it with a clock time minus paused time,
 * then drains whatever output is ready without waiting. drain sends end of stream and waits for
 * the rest. Codec config output is held back and put in front of the next frame, so the first
 * frame given to MediaOutput carries the SPS that Mp4Muxer reads the picture size from.
 */
package cn.milalia.recorder.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import cn.milalia.recorder.MediaOutput;

import java.io.IOException;
import java.nio.ByteBuffer;

/** 硬件 H.264 编码（MediaCodec，输入 I420） */
public class HardwareEncoder extends EncoderSettings {
	private static final String MIME = "video/avc";
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	private boolean flipped;
	private MediaCodec codec;
	private ByteBuffer yuv;
	private MediaOutput output;
	private byte[] codecConfig;

	public HardwareEncoder(Context context) {
	}

	/** 设备上有 H.264 编码器时返回 true */
	public static boolean isSupported(Context context) {
		for (MediaCodecInfo ci : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (ci.isEncoder()) {
				for (String type : ci.getSupportedTypes()) {
					if (MIME.equalsIgnoreCase(type)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** 所用编码器的名称，prepare 之后可用 */
	public String getName() {
		return codec.getName();
	}

	public void enableFlip() {
		flipped = true;
	}

	public void prepare() throws IOException {
		MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
		// Planar YUV 4:2:0 matches the layout YUVConverter writes: the Y plane, then U, then V.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		// One key frame per second.
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		format.setInteger(MediaFormat.KEY_BITRATE_MODE, mode);
		codec = MediaCodec.createEncoderByType(MIME);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();
		// I420 needs 1.5 bytes per pixel, so 1248x688 gives 1,287,936 bytes.
		yuv = ByteBuffer.allocateDirect(width * height * 3 / 2);
	}

	/** 编码一帧 RGB_565 图像，时间戳去掉暂停的总时长（微秒），结果交给 output */
	public void encode(ByteBuffer frame, long pausedTotal, MediaOutput output) {
		this.output = output;
		// A negative height makes YUVConverter flip the image vertically.
		YUVConverter.convert(frame, yuv, width, flipped ? -height : height);
		// Waits up to 10 ms for an input buffer; if none is free the frame is dropped, but output
		// is still drained.
		int index = codec.dequeueInputBuffer(10000);
		if (index >= 0) {
			ByteBuffer input = codec.getInputBuffer(index);
			input.clear();
			// The converter writes by absolute index and leaves position at 0, and clear makes
			// sure the whole frame is copied.
			yuv.clear();
			input.put(yuv);
			// Microseconds from the monotonic clock minus the total paused time, so a pause leaves
			// no gap in the timeline.
			codec.queueInputBuffer(index, 0, yuv.capacity(), System.nanoTime() / 1000 - pausedTotal, 0);
		}
		drainOutput(false);
	}

	/** 结束输入并取完剩余的帧 */
	public void drain() {
		int index = codec.dequeueInputBuffer(10000);
		if (index >= 0) {
			// An empty buffer flagged end of stream; output is then drained with 10 ms waits until
			// the end flag comes back or nothing arrives in time.
			codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			drainOutput(true);
		}
	}

	/** 编码器的参数集（SPS/PPS）放在下一帧的前面交出 */
	private void drainOutput(boolean untilEnd) {
		while (true) {
			// No wait while encoding, 10 ms waits while draining to the end.
			int index = codec.dequeueOutputBuffer(info, untilEnd ? 10000 : 0);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				return;
			} else if (index < 0) {
				// Other negative codes, such as an output format change, carry no data, so the
				// loop asks again.
				continue;
			}
			ByteBuffer out = codec.getOutputBuffer(index);
			byte[] bytes = new byte[info.size];
			out.position(info.offset);
			out.get(bytes);
			codec.releaseOutputBuffer(index, false);
			if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				// Held for the next frame; a second config buffer replaces one not yet sent.
				codecConfig = bytes;
			} else if (bytes.length > 0 && output != null) {
				int configLength = codecConfig == null ? 0 : codecConfig.length;
				ByteBuffer frame = ByteBuffer.allocate(configLength + bytes.length);
				if (codecConfig != null) {
					frame.put(codecConfig);
					codecConfig = null;
				}
				frame.put(bytes);
				output.onVideo(frame, frame.capacity(), info.presentationTimeUs, 0);
			}
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				return;
			}
		}
	}

	public void release() {
		codec.stop();
		codec.release();
	}
}
