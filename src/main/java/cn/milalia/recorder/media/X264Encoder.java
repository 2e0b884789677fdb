/*
 * Software H.264 encoding with JCodec's H264Encoder. open sets up fixed per-macroblock rate
 * control, and prepare allocates the picture and the output buffer. encode copies an I420 frame
 * into the picture and encodes it at once, and readEncoded copies the result out. pause and close
 * both make encode return 0.
 */
package cn.milalia.recorder.media;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * 软件 H.264 编码（JCodec）。JCodec 每帧即时输出，不保留延迟帧，因此 getPending、flush
 * 与 readEncoded 的剩余量总是 0；它只有按宏块定额的码率控制，码率模式不起作用
 */
public class X264Encoder extends EncoderSettings {
	private H264Encoder encoder;
	private Picture picture;
	private ByteBuffer output;
	private ByteBuffer encoded;
	private long timestamp;
	private boolean paused;

	/** 按码率给每个宏块分配比特数，每秒一个关键帧 */
	public void open() {
		// Example: 1280x720 is 80x45 = 3,600 macroblocks; at 4,000,000 bps and 30 fps that is
		// 133,333 bits per frame, or 37 per macroblock, with 16 as the floor. frameRate and the
		// size must be nonzero.
		int macroblocks = ((width + 15) / 16) * ((height + 15) / 16);
		encoder = new H264Encoder(new H264FixedRateControl(Math.max(bitrate / frameRate / macroblocks, 16)));
		encoder.setKeyInterval(frameRate);
	}

	public void prepare() {
		picture = Picture.create(width, height, ColorSpace.YUV420J);
		// Three bytes per pixel of room for one encoded frame.
		output = ByteBuffer.allocate(width * height * 3);
	}

	/** 编码一帧 I420 图像，返回编码结果的字节数；暂停或关闭后返回 0 */
	public int encode(ByteBuffer yuv, long timestamp) {
		if (paused || encoder == null) {
			return 0;
		}
		byte[][] planes = picture.getData();
		int index = 0;
		for (byte[] plane : planes) {
			for (int i = 0; i < plane.length; i++) {
				// Planes are filled in order from consecutive bytes of yuv, read by absolute
				// index; each unsigned sample is shifted by 128 into the signed range the picture
				// stores.
				plane[i] = (byte) ((yuv.get(index++) & 0xff) - 128);
			}
		}
		output.clear();
		encoded = encoder.encodeFrame(picture, output).getData();
		this.timestamp = timestamp;
		return encoded.remaining();
	}

	public int getPending() {
		return 0;
	}

	/** 把最近一帧的 length 字节复制到 dst 的开头，返回其后仍未读出的字节数 */
	public int readEncoded(ByteBuffer dst, int length) {
		for (int i = 0; i < length; i++) {
			// Reads from the current position of the encoded data and writes dst by absolute
			// index, so neither position moves; length must not exceed what encode returned.
			dst.put(i, encoded.get(encoded.position() + i));
		}
		return 0;
	}

	/** 最近一帧的显示时间，微秒 */
	public long getTimestamp() {
		return timestamp;
	}

	public void pause() {
		paused = true;
	}

	/** 取出一帧剩余结果，返回其字节数 */
	public int flush() {
		return 0;
	}

	public void close() {
		encoder = null;
	}
}
