/*
 * Base for pages hosted in HostActivity. HostActivity(ContentPage) sets host, which setContentView
 * needs, and calls initPage in its onCreate and onPageClose in its onDestroy.
 */
package cn.milalia.gui.activities;

import android.view.View;

import cn.milalia.biz.UploadableVideo;

/** 在 HostActivity 中显示的页面内容 */
public abstract class ContentPage {
	protected HostActivity host;
	protected UploadableVideo video;

	/** 页面要展示的视频 */
	public void setVideo(UploadableVideo video) {
		this.video = video;
	}

	/** 页面显示时调用，用 setContentView 给出界面 */
	public abstract void initPage();

	/** 页面关闭时调用 */
	public void onPageClose() {
	}

	protected void setContentView(View view) {
		host.setContentView(view);
	}
}
