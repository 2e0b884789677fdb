/*
 * Page that hosts exactly one of two page kinds, chosen by its constructor. Each constructor
 * stores the page and gives it a back reference to this host. Each lifecycle callback then
 * branches on which field is set: ContentPage gets initPage and onPageClose, and BasePage gets the
 * full sequence including the video handed to its constructor.
 */
package cn.milalia.gui.activities;

import cn.milalia.biz.UploadableVideo;

import com.mob.tools.FakeActivity;

/** 承载 ContentPage 或 BasePage 的页面：页面以它调用 setResult、finish 等 */
public class HostActivity extends FakeActivity {
	private ContentPage page;
	private BasePage videoPage;
	private UploadableVideo video;

	public HostActivity(ContentPage page) {
		this.page = page;
		page.host = this;
	}

	public HostActivity(BasePage page, UploadableVideo video) {
		this.videoPage = page;
		this.video = video;
		page.activity = this;
	}

	public void onCreate() {
		if (page != null) {
			page.initPage();
		} else {
			// The video must be supplied before onInit builds the interface.
			videoPage.onVideoInfo(video);
			videoPage.onInit();
		}
	}

	public void onResume() {
		if (videoPage != null) {
			videoPage.showControls();
		}
	}

	public void onPause() {
		if (videoPage != null) {
			videoPage.pausePlayback();
		}
	}

	public boolean onFinish() {
		// A true result keeps the page open, and that happens only when a video page's onBack asks
		// for it.
		return videoPage != null && videoPage.onBack();
	}

	public void onDestroy() {
		if (page != null) {
			page.onPageClose();
		} else {
			videoPage.releasePlayer();
		}
	}

	public void runOnUIThread(Runnable runnable) {
		// Posts to the underlying Android Activity's UI thread.
		activity.runOnUiThread(runnable);
	}
}
