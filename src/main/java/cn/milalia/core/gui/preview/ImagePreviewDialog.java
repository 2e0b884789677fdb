/*
 * Dialog page that shows a preview image with share and close buttons, laid out by
 * DialogFactory.createPreviewLayout. The share button loads the video by the id given to
 * setVideoId and opens its VideoSharePage in a HostActivity.
 */
package cn.milalia.core.gui.preview;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.biz.UploadableVideo;
import cn.milalia.core.gui.DialogFactory;
import cn.milalia.gui.activities.HostActivity;
import cn.milalia.gui.activities.port.VideoSharePage;

import com.mob.tools.FakeActivity;

/** 展示分享时截取的画面，分享按钮进入该视频的分享页 */
public class ImagePreviewDialog extends FakeActivity implements View.OnClickListener {
	/**
	 * Static, so one value applies to every instance. It must be set before onCreate, which passes
	 * it to createPreviewLayout.
	 */
	private static int orientation;
	private Bitmap previewImage;
	private long videoId;
	private TextView shareButton;
	private TextView closeButton;

	public static void setOrientation(int orientation) {
		ImagePreviewDialog.orientation = orientation;
	}

	public void setPreviewImage(Bitmap previewImage) {
		this.previewImage = previewImage;
	}

	public void setVideoId(long videoId) {
		this.videoId = videoId;
	}

	public void onCreate() {
		LinearLayout layout = DialogFactory.createPreviewLayout(activity, orientation, previewImage);
		shareButton = DialogFactory.createButton(activity, "srec_share", this);
		layout.addView(shareButton);
		closeButton = DialogFactory.createButton(activity, "srec_close", this);
		layout.addView(closeButton);
		setContentView(layout);
	}

	public void onClick(View v) {
		// The clicked view is compared against the two buttons kept in fields.
		if (v.equals(closeButton)) {
			finish();
		} else if (v.equals(shareButton)) {
			VideoSharePage page = new VideoSharePage();
			page.setVideo(UploadableVideo.getVideoById(videoId));
			// The share page opens on top of this one, and this dialog stays open.
			new HostActivity(page).show(activity, null);
		}
	}
}
