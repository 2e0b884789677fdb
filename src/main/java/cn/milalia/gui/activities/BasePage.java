/*
 * Video page contract driven by HostActivity. Its constructor sets activity. onCreate calls
 * onVideoInfo and then onInit. Resume, pause, finish and destroy map to showControls,
 * pausePlayback, onBack and releasePlayer.
 */
package cn.milalia.gui.activities;

import android.view.View;

import cn.milalia.biz.UploadableVideo;

/** 在 HostActivity 中展示一段本地视频的页面，HostActivity 按自己的生命周期调用这些方法 */
public abstract class BasePage {
	protected HostActivity activity;
	protected UploadableVideo video;

	/** 页面创建时先给出要展示的视频 */
	public void onVideoInfo(UploadableVideo video) {
		this.video = video;
	}

	/** 随后建立界面 */
	public abstract void onInit();

	/** 页面将要关闭；返回 true 则不关闭 */
	public abstract boolean onBack();

	/** 页面销毁时释放播放器 */
	public abstract void releasePlayer();

	/** 页面转入后台 */
	public abstract void pausePlayback();

	/** 页面回到前台 */
	public abstract void showControls();

	/**
	 * Works only after HostActivity has set activity.
	 */
	protected void setContentView(View view) {
		activity.setContentView(view);
	}
}
