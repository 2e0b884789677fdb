/*
 * Shows a VideoView in a black full-screen frame with a close button in the top-right corner,
 * added after the video so it stays on top. init must run before the other methods, since it
 * creates the VideoView they all use. Looping and scaling settings are stored and reach the
 * MediaPlayer only when it reports prepared, so they must be set before the video is prepared to
 * take effect.
 */
package cn.milalia.gui.layouts.port;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import cn.milalia.core.gui.DialogFactory;
import cn.milalia.gui.components.port.OnCloseListener;

/** 全屏视频播放：视频居中，右上角一个关闭按钮 */
public class SimpleVideoViewPort extends FrameLayout implements MediaPlayer.OnPreparedListener {
	private VideoView videoView;
	private Uri videoUri;
	private boolean looping;
	private int scalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
	private OnCloseListener closeListener;

	public SimpleVideoViewPort(Context context) {
		super(context);
	}

	public void init() {
		setBackgroundColor(0xFF000000);
		videoView = new VideoView(getContext());
		videoView.setOnPreparedListener(this);
		addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		TextView close = DialogFactory.createButton(getContext(), "srec_close", new OnClickListener() {
			public void onClick(View v) {
				// A tap with no listener set does nothing.
				if (closeListener != null) {
					closeListener.onClose(SimpleVideoViewPort.this);
				}
			}
		});
		addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	/** 视频准备好时设置循环与缩放方式 */
	public void onPrepared(MediaPlayer mp) {
		mp.setLooping(looping);
		mp.setVideoScalingMode(scalingMode);
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	public void setScalingMode(int scalingMode) {
		this.scalingMode = scalingMode;
	}

	public void setOnCloseListener(OnCloseListener closeListener) {
		this.closeListener = closeListener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		videoView.setOnErrorListener(listener);
	}

	/**
	 * The Uri is kept so getVideoUri can return what was last set.
	 */
	public void setVideoUri(Uri videoUri) {
		this.videoUri = videoUri;
		videoView.setVideoURI(videoUri);
	}

	public Uri getVideoUri() {
		return videoUri;
	}

	public void start() {
		videoView.start();
	}

	public boolean isPlaying() {
		return videoView.isPlaying();
	}

	public void pause() {
		videoView.pause();
	}

	public void release() {
		videoView.stopPlayback();
	}

	/** 按新的屏幕尺寸重新布局 */
	public void resize(int width, int height) {
		// Replaces the VideoView's layout params with the given size, still centred in the frame.
		videoView.setLayoutParams(new LayoutParams(width, height, Gravity.CENTER));
	}
}
