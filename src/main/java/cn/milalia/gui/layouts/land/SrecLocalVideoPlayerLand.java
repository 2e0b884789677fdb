/*
 * Builds a landscape player for a local video from three full-size layers drawn in the order they
 * are added: the video at the bottom, an invisible tap layer, and the control layer on top. The
 * control layer stacks its rows in one column pinned to the bottom edge and sends share,
 * trim-confirm and delete-confirm clicks to one listener; the other buttons are public for the
 * owner to wire. The thumbnail bar turns touches into a start and end in milliseconds and sets the
 * outer dragging and seekPending flags, seeking the video when a drag ends.
 */
package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import cn.milalia.biz.AccountManager;
import cn.milalia.biz.AccountManager.ShareItem;
import cn.milalia.core.gui.DialogFactory;
import cn.milalia.gui.activities.HostActivity;
import cn.milalia.gui.components.port.AsyncImageView;

/** 本地视频预览界面：视频、点按层与控制层 */
public class SrecLocalVideoPlayerLand extends FrameLayout {
	public final PlayerVideoView videoView;
	public final View tapLayer;
	public final ControlLayer controlLayer;
	/** 正在拖动缩略图条上的选择 */
	public boolean dragging;
	/** 暂停时在缩略图条上选了位置，继续播放时再跳转 */
	public boolean seekPending;
	/**
	 * Must be set before ThumbnailBar.setThumbnails is called, because the redraw is posted
	 * through it.
	 */
	private HostActivity activity;

	public SrecLocalVideoPlayerLand(Context context) {
		super(context);
		setBackgroundColor(0xFF000000);
		videoView = new PlayerVideoView(context);
		addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		tapLayer = new View(context);
		tapLayer.setVisibility(INVISIBLE);
		addView(tapLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		controlLayer = new ControlLayer(context);
		addView(controlLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setActivity(HostActivity activity) {
		this.activity = activity;
	}

	/** 可停止与释放的 VideoView */
	public static class PlayerVideoView extends VideoView {
		public PlayerVideoView(Context context) {
			super(context);
		}

		public void stop() {
			stopPlayback();
		}

		public void release() {
			suspend();
		}
	}

	/** 控制层：标题、按钮、缩略图条，以及分享面板与剪辑、删除的确认；点击都交给 setOnClickListener 给出的监听者 */
	public class ControlLayer extends FrameLayout {
		public final EditText titleEdit;
		public final TextView backButton;
		public final View playButton;
		public final TextView editButton;
		public final TextView trimButton;
		public final TextView deleteButton;
		public final TextView narratorButton;
		public final AsyncImageView avatarView;
		public final TextView authorText;
		public final TextView progressText;
		public final ThumbnailBar thumbnailBar;
		public final LinearLayout sharePanel;
		/**
		 * One button per platform from getPlatforms, each tagged with its ShareItem so the shared
		 * click listener can tell which platform was picked.
		 */
		public final View[] shareButtons;
		private final TextView trimConfirm;
		private final TextView deleteConfirm;

		ControlLayer(Context context) {
			super(context);
			LinearLayout column = new LinearLayout(context);
			column.setOrientation(LinearLayout.VERTICAL);
			// Rows go into this column top to bottom in creation order: title row, author row,
			// thumbnail bar, button row, share panel, then the trim and delete confirmations.
			addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			LinearLayout top = row(column);
			backButton = button(top, "srec_close");
			titleEdit = new EditText(context);
			titleEdit.setInputType(InputType.TYPE_NULL);
			titleEdit.setTextColor(0xFF000000);
			top.addView(titleEdit, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			editButton = button(top, "srec_edit");
			LinearLayout author = row(column);
			avatarView = new AsyncImageView(context);
			author.addView(avatarView, new LinearLayout.LayoutParams(DialogFactory.dp(32), DialogFactory.dp(32)));
			authorText = text(author);
			progressText = text(author);
			thumbnailBar = new ThumbnailBar(context);
			column.addView(thumbnailBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DialogFactory.dp(48)));
			LinearLayout buttons = row(column);
			playButton = new View(context);
			buttons.addView(playButton, new LinearLayout.LayoutParams(DialogFactory.dp(40), DialogFactory.dp(40)));
			trimButton = button(buttons, "srec_trim_video");
			deleteButton = button(buttons, "srec_delete_video");
			narratorButton = button(buttons, "srec_narrator");
			sharePanel = row(column);
			sharePanel.setVisibility(GONE);
			button(buttons, "srec_share").setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Visibility is read before hidePopups, which hides the panel; read afterwards
					// it would always be GONE and the button could never close the panel.
					boolean open = sharePanel.getVisibility() == VISIBLE;
					hidePopups();
					sharePanel.setVisibility(open ? GONE : VISIBLE);
				}
			});
			ShareItem[] items = new AccountManager(context).getPlatforms();
			shareButtons = new View[items.length];
			for (int i = 0; i < items.length; i++) {
				TextView platform = DialogFactory.createButton(context, "srec_share", null);
				platform.setText(items[i].getPlatform().getName());
				platform.setTag(items[i]);
				sharePanel.addView(platform);
				shareButtons[i] = platform;
			}
			trimConfirm = confirm(column, "srec_trim");
			deleteConfirm = confirm(column, "srec_delete");
		}

		private LinearLayout row(LinearLayout column) {
			LinearLayout row = new LinearLayout(getContext());
			row.setGravity(Gravity.CENTER_VERTICAL);
			column.addView(row);
			return row;
		}

		private TextView button(LinearLayout row, String textResName) {
			TextView button = DialogFactory.createButton(getContext(), textResName, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = DialogFactory.dp(4);
			row.addView(button, lp);
			return button;
		}

		private TextView text(LinearLayout row) {
			TextView text = new TextView(getContext());
			text.setTextColor(0xFFFFFFFF);
			text.setPadding(DialogFactory.dp(8), 0, 0, 0);
			row.addView(text);
			return text;
		}

		private TextView confirm(LinearLayout column, String tag) {
			TextView confirm = DialogFactory.createButton(getContext(), tag, null);
			confirm.setTag(tag);
			confirm.setVisibility(GONE);
			column.addView(confirm);
			return confirm;
		}

		/**
		 * One listener gets the layer, both confirmations and every share button; it tells them
		 * apart by tag, the confirmations carrying the Strings "srec_trim" and "srec_delete" and
		 * the share buttons a ShareItem.
		 */
		@Override
		public void setOnClickListener(OnClickListener listener) {
			super.setOnClickListener(listener);
			trimConfirm.setOnClickListener(listener);
			deleteConfirm.setOnClickListener(listener);
			for (View share : shareButtons) {
				share.setOnClickListener(listener);
			}
		}

		public void showTrimConfirm() {
			hidePopups();
			trimConfirm.setVisibility(VISIBLE);
		}

		public void showDeleteConfirm() {
			hidePopups();
			deleteConfirm.setVisibility(VISIBLE);
		}

		/**
		 * The show methods and the share toggle call this first, so at most one popup is visible
		 * at a time.
		 */
		public void hidePopups() {
			sharePanel.setVisibility(GONE);
			trimConfirm.setVisibility(GONE);
			deleteConfirm.setVisibility(GONE);
		}
	}

	/** 缩略图条：并排显示缩略图，拖动选出开始与结束的位置（毫秒） */
	public class ThumbnailBar extends View {
		/**
		 * Shared by the bitmaps and the shading; onDraw sets it back to opaque white so the next
		 * frame's bitmaps are not drawn with the shade's alpha.
		 */
		private final Paint paint = new Paint();
		private Bitmap[] thumbnails;
		private int duration;
		private int start;
		private int end;
		/**
		 * Chosen on ACTION_DOWN and kept for the whole drag: true moves end, false moves start.
		 */
		private boolean movingEnd;

		ThumbnailBar(Context context) {
			super(context);
		}

		/** 可在任何线程调用 */
		public void setThumbnails(Bitmap[] thumbnails) {
			// The array is assigned before the redraw is posted, so the redraw sees the new
			// thumbnails.
			this.thumbnails = thumbnails;
			activity.runOnUIThread(new Runnable() {
				public void run() {
					invalidate();
				}
			});
		}

		/** 视频时长（毫秒），选择重置为整段 */
		public void setDuration(int duration) {
			this.duration = duration;
			// After this start is 0 and end is duration; the touch handler then keeps start no
			// greater than end.
			start = 0;
			end = duration;
		}

		public int getDuration() {
			return duration;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}

		protected void onDraw(Canvas canvas) {
			int w = getWidth();
			int h = getHeight();
			// Slot i spans i*w/n to (i+1)*w/n with integer division, e.g. w = 300 and n = 4 give
			// 0–75, 75–150, 150–225, 225–300; a null bitmap leaves its slot unpainted.
			for (int i = 0; thumbnails != null && i < thumbnails.length; i++) {
				if (thumbnails[i] != null) {
					canvas.drawBitmap(thumbnails[i], null, new Rect(i * w / thumbnails.length, 0, (i + 1) * w / thumbnails.length, h), paint);
				}
			}
			// Darkens what lies outside the selection: w = 600, duration = 60000, start = 15000
			// and end = 45000 shade x 0–150 and 450–600. Skipped while duration is 0, which would
			// be a divisor.
			if (duration > 0) {
				paint.setColor(0xAA000000);
				canvas.drawRect(0, 0, (float) w * start / duration, h, paint);
				canvas.drawRect((float) w * end / duration, 0, w, h, paint);
				paint.setColor(0xFFFFFFFF);
			}
		}

		/** 拖动离按下位置较近的一端；松开时，播放中立即跳到开始位置，暂停中则等继续播放时跳转 */
		public boolean onTouchEvent(MotionEvent event) {
			// Long arithmetic because duration times x can pass the int range (3600000 ms × 1080
			// px is about 3.9e9); the width floor of 1 avoids dividing by zero before layout, and
			// the clamp covers a finger dragged past either edge.
			int ms = (int) Math.max(0, Math.min(duration, (long) duration * (long) event.getX() / Math.max(1, getWidth())));
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					dragging = true;
					// On an exact tie the strict comparison picks start.
					movingEnd = Math.abs(ms - end) < Math.abs(ms - start);
					// 按下的位置也算一次移动
				case MotionEvent.ACTION_MOVE:
					if (movingEnd) {
						// Each end is held on its own side of the other, so the two can meet but
						// never cross.
						end = Math.max(ms, start);
					} else {
						start = Math.min(ms, end);
					}
					invalidate();
					break;
				// Any other action, such as up or cancel, ends the drag and applies the chosen
				// start.
				default:
					dragging = false;
					if (videoView.isPlaying()) {
						videoView.seekTo(start);
					} else {
						seekPending = true;
					}
			}
			return true;
		}
	}
}
