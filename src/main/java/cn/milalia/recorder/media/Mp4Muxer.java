/*
 * Writes an MP4 with JCodec from H.264 packets and 16-bit little-endian PCM, serving as the
 * MediaOutput for HardwareEncoder and MediaEditor. Each video packet is held as pending until the
 * next one arrives and sets its duration. finish writes the last packet with a fixed duration,
 * names the video track and closes the file. The public writing methods are synchronized and do
 * nothing after finish.
 */
package cn.milalia.recorder.media;

import cn.milalia.recorder.MediaOutput;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.AbstractMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 把 H.264 视频与 16 位 PCM 音频（小端）写成 MP4（JCodec）。视频轨在收到第一帧时加入，尺寸取自其中的 SPS；
 * 音轨在收到第一段声音时加入，没有声音的录制只有视频轨
 */
public class Mp4Muxer implements MediaOutput {
	/**
	 * Timestamps are in microseconds.
	 */
	private static final int TIMESCALE = 1000000;
	private final SeekableByteChannel channel;
	private final MP4Muxer muxer;
	private MuxerTrack video;
	private final int sampleRate;
	private final int channelCount;
	private PCMMP4MuxerTrack audio;
	private String encoderName;
	/**
	 * The latest video packet, not yet written because its duration is unknown.
	 */
	private Packet pending;
	private long firstTimestamp;
	private long frameNo;
	private boolean finished;

	public Mp4Muxer(String path, int sampleRate, int channelCount) throws IOException {
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
		channel = NIOUtils.writableChannel(new File(path));
		muxer = MP4Muxer.createMP4MuxerToChannel(channel);
	}

	/** 写入 MP4 视频轨的名称 */
	public void setEncoderName(String encoderName) {
		this.encoderName = encoderName;
	}

	/** 每帧的时长是到下一帧的间隔，所以一帧要等下一帧到来才写出 */
	public synchronized void onVideo(ByteBuffer data, int length, long timestamp, int pending) {
		if (finished) {
			return;
		}
		ByteBuffer frame = ByteBuffer.allocate(length);
		// Absolute reads and writes from index 0 ignore data's position and leave frame at
		// position 0, so the packet holds all length bytes.
		for (int i = 0; i < length; i++) {
			frame.put(i, data.get(i));
		}
		if (video == null) {
			// The first frame must carry an SPS; its picture size defines the track, and its
			// timestamp becomes zero.
			Size size = H264Utils.getPicSize(H264Utils.readSPS(H264Utils.getRawSPS(frame.duplicate()).get(0)));
			video = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420J));
			firstTimestamp = timestamp;
		}
		// Keeps times strictly increasing: first at 5,000,000 µs gives pts 0, and the next at
		// 5,033,333 gives 33,333; a repeated or earlier time gets the pending pts plus 1, so every
		// duration is at least 1.
		long pts = Math.max(timestamp - firstTimestamp, this.pending == null ? 0 : this.pending.getPts() + 1);
		try {
			writePending(pts);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		this.pending = Packet.createPacket(frame, pts, TIMESCALE, 0, frameNo++, Packet.FrameType.UNKNOWN, null);
	}

	private void writePending(long nextPts) throws IOException {
		if (pending != null) {
			pending.setDuration(nextPts - pending.getPts());
			video.addFrame(pending);
			pending = null;
		}
	}

	/** 追加一段 PCM 声音，不足一个采样帧的尾部丢弃 */
	public synchronized void onAudio(byte[] data, int offset, int length) throws IOException {
		if (finished) {
			return;
		}
		if (audio == null) {
			// Signed 16-bit little-endian samples; the track is added only when sound arrives.
			audio = muxer.addPCMAudioTrack(new AudioFormat(sampleRate, 16, channelCount, true, false));
		}
		int frameSize = 2 * channelCount;
		// Drops a partial sample frame: 1001 bytes of stereo, with 4-byte frames, keep 1000.
		audio.addSamples(ByteBuffer.wrap(data, offset, length - length % frameSize));
	}

	/** 写出最后一帧（时长按 1/30 秒）并写完文件 */
	public synchronized void finish() throws IOException {
		if (finished) {
			return;
		}
		finished = true;
		try {
			if (pending != null) {
				// TIMESCALE / 30 is 33,333 µs.
				writePending(pending.getPts() + TIMESCALE / 30);
			}
			if (encoderName != null && video != null) {
				((AbstractMP4MuxerTrack) video).setName(encoderName);
			}
			muxer.finish();
		} finally {
			// The channel is closed even when writing the file index fails.
			channel.close();
		}
	}
}
