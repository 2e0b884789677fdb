/*
 * Holds the bitrate, frame rate, size and rate mode that HardwareEncoder and X264Encoder read when
 * they set up; the setters only store values, so they must be called before prepare or open.
 */
package cn.milalia.recorder.media;

/** 两种 H.264 编码器共同的参数 */
public abstract class EncoderSettings {
	protected int bitrate;
	protected int frameRate;
	protected int width;
	protected int height;
	/** 码率模式，取值同 MediaCodecInfo.EncoderCapabilities 的 BITRATE_MODE，1 为 VBR */
	protected int mode;

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
