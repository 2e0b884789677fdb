package cn.milalia.recorder;

import java.nio.ByteBuffer;

/** 编码结果的输出目标 */
public interface MediaOutput {
	/**
	 * @param data 编码后的 H.264 数据，从位置 0 起共 length 字节
	 * @param timestamp 显示时间，微秒
	 * @param pending 编码器中仍未输出的帧数
	 */
	void onVideo(ByteBuffer data, int length, long timestamp, int pending);
}
