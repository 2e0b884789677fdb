/*
 * Dialog page listing local videos under a preview image, with account and close buttons. refresh
 * rebuilds the list from VideoInfoBase.listAll and is run again whenever a page opened from here
 * returns. A video row opens its preview page in a HostActivity. When that page returns with
 * deleteOnFinish true, the video is removed before the list is rebuilt.
 */
package cn.milalia.core.gui.videolist;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.milalia.biz.AccountApi;
import cn.milalia.biz.UploadableVideo;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.gui.DialogFactory;
import cn.milalia.gui.activities.HostActivity;
import cn.milalia.gui.activities.ProfileActivity;
import cn.milalia.gui.activities.localvideo.LocalVideoPreviewActivity;
import cn.milalia.gui.activities.port.LoginPage;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.R;

import java.io.File;
import java.util.HashMap;

/** 本地视频列表：点击一个视频打开它的预览页 */
public class VideoListDialog extends FakeActivity implements View.OnClickListener {
	/**
	 * Static and shared by every instance. It must be set before onCreate.
	 */
	private static int orientation;
	private Bitmap previewImage;
	private LinearLayout list;
	private TextView closeButton;
	private TextView accountButton;

	public static void setOrientation(int orientation) {
		VideoListDialog.orientation = orientation;
	}

	public void setPreviewImage(Bitmap previewImage) {
		this.previewImage = previewImage;
	}

	public void onCreate() {
		LinearLayout layout = DialogFactory.createPreviewLayout(activity, orientation, previewImage);
		accountButton = DialogFactory.createButton(activity, "srec_signin", this);
		layout.addView(accountButton);
		closeButton = DialogFactory.createButton(activity, "srec_close", this);
		layout.addView(closeButton);
		ScrollView scroll = new ScrollView(activity);
		list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);
		layout.addView(scroll);
		setContentView(layout);
		// Must come after the buttons and the list container exist, because refresh writes into
		// both.
		refresh();
	}

	/** 账号按钮：未登录时登录，已登录时进入账号设置；每个文件还在的本地视频一行：标题（没有时为录制时间） */
	private void refresh() {
		accountButton.setText(R.getStringRes(activity, AccountApi.isLoggedIn() ? "srec_account" : "srec_signin"));
		// Clearing first keeps rows from stacking up over repeated refreshes.
		list.removeAllViews();
		for (VideoInfoBase video : VideoInfoBase.listAll()) {
			// Rows whose file is missing are skipped but left in storage.
			if (video.getPath() == null || !new File(video.getPath()).exists()) {
				continue;
			}
			TextView item = new TextView(activity);
			String title = video.getTitle();
			item.setText(TextUtils.isEmpty(title) ? DateFormat.format("yyyy-MM-dd kk:mm:ss", video.getTimestamp()) : title);
			item.setPadding(DialogFactory.dp(12), DialogFactory.dp(12), DialogFactory.dp(12), DialogFactory.dp(12));
			// The tag carries the record to onClick. A row is identified by its tag, not by a
			// field.
			item.setTag(video);
			item.setOnClickListener(this);
			list.addView(item);
		}
	}

	public void onClick(View v) {
		if (v.equals(closeButton)) {
			finish();
		} else if (v.getTag() instanceof VideoInfoBase) {
			// Reloaded by id as an UploadableVideo, so the preview works on its own object rather
			// than on the row's record.
			final UploadableVideo video = UploadableVideo.getVideoById(((VideoInfoBase) v.getTag()).getId());
			new HostActivity(new LocalVideoPreviewActivity(), video).showForResult(activity, null, new FakeActivity() {
				public void onResult(HashMap<String, Object> data) {
					// Boolean.TRUE.equals covers both a missing key and a null value.
					if (data != null && Boolean.TRUE.equals(data.get("deleteOnFinish"))) {
						video.remove();
					}
					refresh();
				}
			});
		} else if (v.equals(accountButton)) {
			// Login state is checked at click time, which may differ from the button label if it
			// changed since the last refresh.
			FakeActivity page = AccountApi.isLoggedIn() ? new ProfileActivity() : new HostActivity(new LoginPage());
			page.showForResult(activity, null, new FakeActivity() {
				public void onResult(HashMap<String, Object> data) {
					refresh();
				}
			});
		}
	}
}
