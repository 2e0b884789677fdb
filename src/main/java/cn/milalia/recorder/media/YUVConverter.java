/*
 * Converts a little-endian RGB_565 image to I420: a full-size Y plane followed by quarter-size U
 * and V planes, with chroma taken from the top-left pixel of each 2x2 block rather than averaged.
 */
package cn.milalia.recorder.media;

import java.nio.ByteBuffer;

/** RGB_565 转 I420（BT.601 全范围） */
public class YUVConverter {

	/**
	 * 按绝对位置读写，不改变两个缓冲区的 position。height 为负数时上下翻转：源图第一行成为结果的最后一行
	 */
	public static void convert(ByteBuffer rgb565, ByteBuffer yuv, int width, int height) {
		boolean flip = height < 0;
		int h = Math.abs(height);
		int ySize = width * h;
		int uStart = ySize;
		// yuv must hold width*h*3/2 bytes.
		int vStart = ySize + ySize / 4;
		for (int row = 0; row < h; row++) {
			int srcRow = flip ? h - 1 - row : row;
			for (int col = 0; col < width; col++) {
				int i = (srcRow * width + col) * 2;
				int pixel = (rgb565.get(i) & 0xff) | (rgb565.get(i + 1) & 0xff) << 8;
				int r5 = pixel >> 11 & 0x1f;
				int g6 = pixel >> 5 & 0x3f;
				int b5 = pixel & 0x1f;
				// Widens to 8 bits by repeating the top bits: 31 becomes 255, and 16 becomes 132.
				int r = r5 << 3 | r5 >> 2;
				int g = g6 << 2 | g6 >> 4;
				int b = b5 << 3 | b5 >> 2;
				// The weights sum to 256, so white gives Y 255; the U and V weights below each sum
				// to 0, so any gray gives 128.
				yuv.put(row * width + col, (byte) ((77 * r + 150 * g + 29 * b) >> 8));
				if ((row & 1) == 0 && (col & 1) == 0) {
					int c = (row / 2) * (width / 2) + col / 2;
					yuv.put(uStart + c, (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128));
					yuv.put(vStart + c, (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128));
				}
			}
		}
	}
}
