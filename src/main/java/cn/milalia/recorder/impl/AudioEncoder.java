/*
 * Records sound with AudioRecord on its own thread and pushes the raw PCM chunks to a Recorder
 * until the recorder reports state 7 or 0; the constructor only stores the AudioRecord parameters,
 * and attach does all the work.
 */
package cn.milalia.recorder.impl;

import android.media.AudioRecord;

import cn.milalia.recorder.Recorder;

import com.unity3d.player.UnityPlayer;

/** 以 AudioRecord 的参数（来源、采样率、声道掩码、编码、缓冲大小）加声道数录取游戏声音，交给录制器；声道数以 AudioRecord 实际给出的为准 */
public class AudioEncoder {
	private final int source;
	private final int sampleRate;
	private final int channelMask;
	private final int encoding;
	private final int bufferSize;

	public AudioEncoder(int source, int sampleRate, int channelMask, int encoding, int bufferSize, int channelCount) {
		this.source = source;
		this.sampleRate = sampleRate;
		this.channelMask = channelMask;
		this.encoding = encoding;
		this.bufferSize = bufferSize;
	}

	/**
	 * 告诉录制器采样率与 AudioRecord 实际给出的声道数（声道掩码 3 给交错的双声道），然后在新线程中录音，直到录制器进入状态 7 或 0。
	 * AudioRecord 不能初始化时（如来源 3 需要游戏没有的 CAPTURE_AUDIO_OUTPUT 权限）不录声音，只录画面
	 */
	public void attach(final Recorder recorder, UnityPlayer player) {
		// The buffer is never smaller than what AudioRecord requires for these parameters, so a
		// configured size that is too small is raised.
		final int size = Math.max(bufferSize, AudioRecord.getMinBufferSize(sampleRate, channelMask, encoding));
		final AudioRecord audioRecord = new AudioRecord(source, sampleRate, channelMask, encoding, size);
		// Rate and channel count are reported before the state check, so the recorder has them
		// even when no audio will follow.
		recorder.setSampleRate(sampleRate);
		recorder.setChannelCount(audioRecord.getChannelCount());
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			audioRecord.release();
			return;
		}
		new Thread() {
			public void run() {
				audioRecord.startRecording();
				byte[] sample = new byte[size];
				// One read is made before the first state check, and each result is offered only
				// on the next pass, after the state has been checked again; zero or negative
				// counts are skipped.
				int len = audioRecord.read(sample, 0, size);
				int state = recorder.getState();
				while (state != 7 && state != 0) {
					if (len > 0) {
						recorder.offerSample(sample, 0, len);
					}
					len = audioRecord.read(sample, 0, size);
					state = recorder.getState();
				}
				audioRecord.stop();
				audioRecord.release();
			}
		}.start();
	}
}
