/*
 * Captures microphone audio as mono 16-bit PCM and passes each chunk it reads to the given
 * Recorder until the recorder's state becomes 7 or 0. run checks the RECORD_AUDIO permission
 * first. If the permission is held, the loop runs on this thread. If not, on API 23 and later a
 * permission page starts the loop on a new thread once both requested permissions are granted. The
 * sample rate is chosen once and cached per instance, so a caller that reads findValidSampleRate
 * before start gets the same rate the loop records at.
 */
package cn.milalia.recorder.impl;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import cn.milalia.core.biz.CoreLogger;
import cn.milalia.recorder.Recorder;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.DeviceHelper;

import java.util.ArrayList;

/** 通过AudioRecord来捕捉人们说话的声音的线程类 */
public class AudioRecordThread extends Thread {
	private Recorder recorder;

	public AudioRecordThread(Recorder recorder) {
		this.recorder = recorder;
	}

	public void run() {
		boolean hasRecordPermission = false;
		try {
			DeviceHelper dh = DeviceHelper.getInstance(recorder.getContext());
			hasRecordPermission = dh.checkPermission("android.permission.RECORD_AUDIO");
		} catch(Throwable t) {
			CoreLogger.getInstance().w(t);
		}

		if (hasRecordPermission) {
			recordLoop();
		} else {
			// Runtime permission requests exist only from API 23, so older devices just log the
			// error and record nothing.
			if(Build.VERSION.SDK_INT >= 23) {
				requestAudioPermission();
			} else {
				Log.e("MilaLia", "can not access RECORD_AUDIO permission!");
			}
		}
	}

	private void recordLoop() {
		int audioSource = MediaRecorder.AudioSource.MIC;
		int rate = findValidSampleRate();
		CoreLogger.getInstance().d("============ found valid sample rate: " + rate);

		int channelConfig = AudioFormat.CHANNEL_IN_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		int bufferSize = AudioRecord.getMinBufferSize(rate,
				channelConfig,
				audioFormat);

		AudioRecord audioRecord = new AudioRecord(
				audioSource,
				rate,
				channelConfig,
				audioFormat,
				bufferSize);

		audioRecord.startRecording();
		byte[] sample = new byte[bufferSize];
		int len = audioRecord.read(sample, 0, bufferSize);
		int state = recorder.getState();
		// 录制器进入状态7或0时停止录音
		while ((state != 7) && (state != 0)) {
			// Only positive read lengths are passed on, and the same array is reused for every
			// read, so offerSample must take the bytes before the next read overwrites them.
			if (len > 0) {
				recorder.offerSample(sample, 0, len);
			}
			len = audioRecord.read(sample, 0, bufferSize);
			state = recorder.getState();
		}
		audioRecord.stop();
		audioRecord.release();
	}

	private int sampleRate;

	/** 查找兼容的音频采样率，每个手机返回的最好支持的音频采样率是不一样的 */
	public int findValidSampleRate() {
		if(sampleRate != 0) {
			return sampleRate;
		}

		int[] availableRates = new int[]{
				8000, 11025, 16000, 22050, 32000,
				37800, 44056, 44100, 47250, 48000, 50000,
				50400, 88200, 96000, 176400, 192000,
				352800, 2822400, 5644800};
		final ArrayList<Integer> array = new ArrayList<Integer>();

		for (int rate : availableRates) {
			if (AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT) > 0) {
				array.add(rate);
			}
		}

		// 优先使用44100
		if(array.indexOf(44100) >= 0) {
			sampleRate = 44100;
		} else {
			// 44100未找到，则从高到低查找低于44100的兼容sampleRate
			for(int i = array.size() - 1; i >= 0; i--) {
				// Example: with 8000, 22050 and 48000 supported, the walk from the end skips 48000
				// and picks 22050; if nothing below 44100 is supported, sampleRate stays 0.
				int rate = array.get(i);
				if(rate < 44100) {
					sampleRate = rate;
					break;
				}
			}
			return sampleRate;
		}

		return sampleRate;
	}

	/** 启动权限申请页面 */
	private void requestAudioPermission(){
		new FakeActivity() {
			public void onCreate() {
				String[] permissions = {"android.permission.RECORD_AUDIO",
						"android.permission.WRITE_EXTERNAL_STORAGE"};
				requestPermissions(permissions, 1);
			}

			@Override
			public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
				if (grantResults == null || grantResults.length < 2 || grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED) {
					Log.e("MilaLia", "can not access RECORD_AUDIO or WRITE_EXTERNAL_STORAGE permission!");
				} else{
					// recordLoop blocks until the recorder's state reaches 7 or 0, so it gets its
					// own thread instead of holding up this callback.
					new Thread() {
						public void run() {
							recordLoop();
						}
					}.start();
				}
				finish();
			}
		}.show(this.recorder.getContext(), null);
	}
}
