package cn.milalia.gui.activities;

import com.mob.tools.FakeActivity;

/** 承载 ContentPage 的页面：页面以 host 调用 setResult、finish 等 */
public class HostActivity extends FakeActivity {
	private final ContentPage page;

	public HostActivity(ContentPage page) {
		this.page = page;
		page.host = this;
	}

	public void onCreate() {
		page.initPage();
	}

	public void onDestroy() {
		page.onPageClose();
	}

	public void runOnUIThread(Runnable runnable) {
		activity.runOnUiThread(runnable);
	}
}
