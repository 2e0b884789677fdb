/*
 * Page that reads and sets screen orientation through the host activity field inherited from
 * FakeActivity, so these methods work only while the page is attached.
 */
package cn.milalia.core.gui;

import android.content.pm.ActivityInfo;

import com.mob.tools.FakeActivity;

/** 带转屏操作的页面 */
public class BasePage extends FakeActivity {

	/** Configuration.ORIENTATION_PORTRAIT 或 ORIENTATION_LANDSCAPE */
	public int getOrientation() {
		return activity.getResources().getConfiguration().orientation;
	}

	public void requestLandscapeOrientation() {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	public void requestPortraitOrientation() {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
