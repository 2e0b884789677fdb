/*
 * Builds the vertical share screen from top to bottom: a row with the back button and a 40 dp
 * avatar, a 168 dp cover area, duration and size labels, the title field, a progress track, then
 * the upload and share buttons. It only lays views out; every part is a public field for the owner
 * to fill and wire.
 */
package cn.milalia.gui.layouts.port;

import android.content.Context;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.core.gui.DialogFactory;
import cn.milalia.gui.components.port.AsyncImageView;

/** 视频分享界面：封面、时长、大小、标题，上传进度与上传、分享按钮 */
public class SrecMainSharePort extends LinearLayout {
	public final TextView backButton;
	public final AsyncImageView avatarView;
	public final FrameLayout coverView;
	public final TextView durationText;
	public final TextView sizeText;
	public final EditText titleEdit;
	public final FrameLayout progressBar;
	public final TextView uploadButton;
	public final TextView shareButton;

	public SrecMainSharePort(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LinearLayout top = new LinearLayout(context);
		addView(top);
		backButton = DialogFactory.createButton(context, "srec_close", null);
		top.addView(backButton);
		avatarView = new AsyncImageView(context);
		top.addView(avatarView, new LayoutParams(DialogFactory.dp(40), DialogFactory.dp(40)));
		coverView = new FrameLayout(context);
		addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, DialogFactory.dp(168)));
		durationText = new TextView(context);
		addView(durationText);
		sizeText = new TextView(context);
		addView(sizeText);
		titleEdit = new EditText(context);
		addView(titleEdit);
		// The 4 dp grey track holds progressBar, which starts at width 0, so nothing is filled;
		// the filled part is whatever width progressBar is given.
		FrameLayout track = new FrameLayout(context);
		track.setBackgroundColor(0xFFDDDDDD);
		addView(track, new LayoutParams(LayoutParams.MATCH_PARENT, DialogFactory.dp(4)));
		progressBar = new FrameLayout(context);
		progressBar.setBackgroundColor(0xFF2378D5);
		track.addView(progressBar, new FrameLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
		uploadButton = DialogFactory.createButton(context, "srec_upload_video", null);
		addView(uploadButton);
		shareButton = DialogFactory.createButton(context, "srec_share", null);
		addView(shareButton);
		int px = DialogFactory.dp(8);
		// Runs after every addView so each direct child, not the views inside the top row, gets an
		// 8 dp top margin; the cast holds because children added without params get LinearLayout
		// defaults.
		for (int i = 0; i < getChildCount(); i++) {
			((LayoutParams) getChildAt(i).getLayoutParams()).topMargin = px;
		}
	}
}
