/*
 * Previews a recorded local video full-screen and lets the user play, pause, retitle, trim, delete
 * or upload-and-share it. setupPlayerView builds the player layout, wires every button to onClick
 * and starts generateThumbnails, which extracts frames off the UI thread and then starts playback.
 * Message 1 on the handler hides the control layer after 3 seconds of inactivity; most
 * interactions cancel it and post it again. Trimming rewrites the file in place and rebuilds the
 * view through setupPlayerView. The flags uploading and deleteRequested carry state between click
 * handling, onBack and releasePlayer.
 */
package cn.milalia.gui.activities.localvideo;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.milalia.biz.AccountManager;
import cn.milalia.biz.AccountManager.ShareItem;
import cn.milalia.biz.AccountManager.ShareListener;
import cn.milalia.biz.AccountManager.ShareRecord;
import cn.milalia.biz.PhoneBindCallback;
import cn.milalia.biz.UploadableVideo;
import cn.milalia.biz.AccountApi;
import cn.milalia.core.biz.CoreLogger;
import cn.milalia.core.biz.SessionManager;
import cn.milalia.core.gui.DialogFactory;
import cn.milalia.gui.activities.BasePage;
import cn.milalia.gui.layouts.land.SrecLocalVideoNarratorLand;
import cn.milalia.gui.layouts.land.SrecLocalVideoPlayerLand;
import cn.milalia.recorder.media.MediaEditor;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.R;

import java.io.File;
import java.util.HashMap;

/** 本地视频预览 */
public class LocalVideoPreviewActivity extends BasePage 
		implements Handler.Callback, View.OnClickListener, SrecLocalVideoNarratorLand.OnNarratorStopListener {
	/**
	 * Static, so trims from every instance of this page in the process run one at a time and never
	 * write the same ".tmp" file at once.
	 */
	private static Object trimLock = new Object();
	/**
	 * Built in onInit with this page as its callback; message 1 is the only one handled and means
	 * "hide the controls".
	 */
	private Handler handler;
	private SrecLocalVideoPlayerLand playerLayout;
	/**
	 * Set from onVideoInfo when the video is queued or has upload progress, and set to true once a
	 * share starts; while true the title cannot be edited.
	 */
	private boolean uploading;
	/**
	 * Read by onBack to flag deletion in the result, and by releasePlayer to remove the video.
	 */
	private boolean deleteRequested; // 用户请求删除视频
	
	@Override
	public void onVideoInfo(UploadableVideo video) {
		super.onVideoInfo(video);
		// A progress above zero counts as uploading even if the video is no longer pending.
		uploading = video.isPending() || video.getProgress() > 0;
	}
	
	@Override
	public void onInit() {
		handler = new Handler(this);
		// setupPlayerView is also called again after each trim, so everything it creates is
		// replaced at that point.
		setupPlayerView();
	}
	
	private void setupPlayerView() {
		playerLayout = new SrecLocalVideoPlayerLand(activity.getContext());
		playerLayout.setActivity(activity);
		
		setContentView(playerLayout);
		// Hands the control layer to the video object before any listeners are attached.
		video.setControlLayer(playerLayout.controlLayer);
		
		// 事件处理
		playerLayout.controlLayer.setOnClickListener(this);
		playerLayout.tapLayer.setOnClickListener(this);
		
		// 视频标题
		playerLayout.controlLayer.titleEdit.setText(video.getTitle());
		playerLayout.controlLayer.backButton.setOnClickListener(this);
		
		// 播放按钮
		playerLayout.controlLayer.playButton.setOnClickListener(this);
		int resId = R.getBitmapRes(activity.getContext(), "srec_pause_video_icon_base");
		playerLayout.controlLayer.playButton.setBackgroundResource(resId);
		
		// The edit button keeps no click listener while uploading, so a title edit cannot start
		// from it.
		if (uploading) {
			playerLayout.controlLayer.editButton.setVisibility(View.INVISIBLE);
		} else {
			playerLayout.controlLayer.editButton.setVisibility(View.VISIBLE);
			playerLayout.controlLayer.editButton.setOnClickListener(this);
		}
		
		playerLayout.controlLayer.trimButton.setOnClickListener(this);
		playerLayout.controlLayer.deleteButton.setOnClickListener(this);
		
		// 用户头像与昵称
		HashMap<String, Object> userObject = SessionManager.getInstance(activity.getContext()).getUserInfo();
		int defId = R.getBitmapRes(activity.getContext(), "srec_default_user_icon");
		// With no cached avatar, the profile is fetched; the callback stores phone, follow counts,
		// video count and avatar in the session, then loads the new avatar.
		if (TextUtils.isEmpty((String) userObject.get("avatar"))) {
			final Dialog dialog = DialogFactory.createProgressDialog(activity.getContext());
			dialog.show();
			PhoneBindCallback callback = new PhoneBindCallback(activity.getContext()) {
				@Override
				public void onSuccess(Object result) {
					HashMap<String, Object> userObject = SessionManager
							.getInstance(activity.getContext())
							.getUserInfo();
					
					HashMap<String, Object> data = (HashMap<String, Object>) result;
					userObject.put("phone", data.get("phone"));
					userObject.put("following", data.get("followingnum"));
					userObject.put("followers", data.get("followernum"));
					userObject.put("videos", data.get("videonum"));
					
					String icon = (String) data.get("avatar");
					userObject.put("avatar", data.get("avatar"));
					SessionManager.getInstance(activity.getContext()).saveUserInfo(userObject);
					
					int defId = R.getBitmapRes(
							activity.getContext(), 
							"srec_default_user_icon");
					playerLayout.controlLayer.avatarView.execute(icon, defId);
				}
			};
			callback.setDialog(dialog);
			AccountApi.getUserInfo(null, callback);
		}
		// Runs at once even when the fetch above is in flight, so the default icon shows until the
		// callback supplies a URL.
		playerLayout.controlLayer.avatarView.execute((String) userObject.get("avatar"), defId);
		int strId = R.getStringRes(activity.getContext(), "srec_by_x");
		playerLayout.controlLayer.authorText.setText(
				activity.getContext().getString(strId, userObject.get("nickname")));

		// 生成缩略图
		generateThumbnails(new Bitmap[15], video);
	}
	
	/**
	 * Each slot of the array is filled from a frame at an even fraction of the video, then
	 * playback starts on the UI thread and the dialog closes. Frames that fail or come back null
	 * or recycled leave their slot null.
	 */
	private void generateThumbnails(final Bitmap[] thumbnails, final UploadableVideo video) {
		final Dialog dialog = DialogFactory.createProgressDialog(activity.getContext());
		dialog.show();
		
		new Thread() {
			@Override
			public void run() {
				for (int i = 0; i < thumbnails.length; i++) {
					float frameSeq = i + 1f;
					try {
						// The length plus one splits the video into equal steps that skip both
						// ends; with 15 slots, i=0 gives 1/16 = 0.0625 and i=14 gives 15/16.
						float position = frameSeq / (thumbnails.length + 1f);
						Bitmap bitmap = video.getFrameAt(position);
						if (bitmap != null && (!bitmap.isRecycled())) {
							// The target height is one eighth of the frame width, so a 1280-wide
							// frame becomes 160 pixels high.
							thumbnails[i] = BitmapHelper.scaleBitmapByHeight(
									bitmap, 
									bitmap.getWidth() / 8);
						}
					} catch (Throwable e) {
						CoreLogger.getInstance().w(e);
					}
				}

				playerLayout.controlLayer.thumbnailBar.setThumbnails(thumbnails);
				activity.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						playerLayout.videoView.setVideoURI(Uri.parse(video.getPath()));
						try {
							playerLayout.videoView.start();
						} catch (Throwable th) {
							CoreLogger.getInstance().w(th);
						}
						playerLayout.controlLayer.setVisibility(View.VISIBLE);
						playerLayout.tapLayer.setVisibility(View.INVISIBLE);
						// Starts the auto-hide timer only after playback begins and the controls
						// are shown.
						handler.sendEmptyMessageDelayed(1, 3000);
						
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void pausePlayback() {
		if (playerLayout.videoView.isPlaying()) {
			try {
				playerLayout.videoView.pause();
				int id = R.getBitmapRes(activity.getContext(), "srec_play_video_icon_base");
				playerLayout.controlLayer.playButton.setBackgroundResource(id);
			} catch (Throwable t) {
				CoreLogger.getInstance().w(t);
			}
		}
	}
	
	@Override
	public boolean onBack() {
		HashMap<String, Object> result = new HashMap<String, Object>();
		// Only sets a flag for the caller; the file itself is removed in releasePlayer.
		if (video != null && (deleteRequested || video.shouldDelete())) {
			result.put("deleteOnFinish", Boolean.TRUE);
		}
		activity.setResult(result);
		return false;
	}
	
	@Override
	public void releasePlayer() {
		DeviceHelper dh = DeviceHelper.getInstance(activity.getContext());
		// Hides the keyboard first, in case the title was being edited.
		dh.hideSoftInput(playerLayout.controlLayer.titleEdit);
		// Pause, stop and release share one try, so if one throws, the later steps are skipped and
		// only a warning is logged.
		try {
			if (playerLayout.videoView.isPlaying()) {
				playerLayout.videoView.pause();
			}
			playerLayout.videoView.stop();
			playerLayout.videoView.release();
		} catch (Throwable e) {
			CoreLogger.getInstance().w(e);
		}
		
		if (video != null) {
			if (deleteRequested || video.shouldDelete()) {
				video.remove();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Views are matched in order; the tag checks for the trim and delete confirm buttons come
		// after the fixed buttons, and share buttons are tried last.
		if (v.equals(playerLayout.tapLayer)) {
			playerLayout.controlLayer.setVisibility(View.VISIBLE);
			playerLayout.tapLayer.setVisibility(View.INVISIBLE);
			// Clears any pending hide so the 3-second countdown restarts from this tap.
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 3000);
		} else if (v.equals(playerLayout.controlLayer)) {
			playerLayout.controlLayer.setVisibility(View.INVISIBLE);
			playerLayout.tapLayer.setVisibility(View.VISIBLE);
		} else if (v.equals(playerLayout.controlLayer.backButton)) {
			activity.finish();
		} else if(v.equals(playerLayout.controlLayer.playButton)) {
			if (playerLayout.videoView.isPlaying()) {
				try {
					playerLayout.videoView.pause();
				} catch (Throwable th) {
					CoreLogger.getInstance().w(th);
				}
				int id = R.getBitmapRes(activity.getContext(), "srec_play_video_icon_base");
				playerLayout.controlLayer.playButton.setBackgroundResource(id);
			} else {
				// A seek flagged by the layout is applied to the thumbnail bar's start before
				// resuming, and the flag is cleared only if the seek succeeds.
				if (playerLayout.seekPending) {
					try {
						playerLayout.videoView.seekTo(playerLayout.controlLayer.thumbnailBar.getStart());
						playerLayout.seekPending = false;
					} catch (Throwable t) {
						CoreLogger.getInstance().w(t);
					}
				}
				
				int id = R.getBitmapRes(activity.getContext(), "srec_pause_video_icon_base");
				playerLayout.controlLayer.playButton.setBackgroundResource(id);
				try {
					playerLayout.videoView.resume();
				} catch (Throwable t) {
					CoreLogger.getInstance().w(t);
				}
			}
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 3000);
		} else if (v.equals(playerLayout.controlLayer.editButton)) {
			if (uploading) {
				int resId = R.getStringRes(activity.getContext(), "srec_content_can_not_be_changed_on_uploading");
				Toast.makeText(activity.getContext(), resId, Toast.LENGTH_SHORT).show();
			} else {
				// TYPE_NULL marks the title as read-only, so a second tap while editing does
				// nothing; the caret is placed at the end of the text.
				if (playerLayout.controlLayer.titleEdit.getInputType() == InputType.TYPE_NULL) {
					playerLayout.controlLayer.titleEdit.setInputType(
							InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					playerLayout.controlLayer.titleEdit.requestFocus();
					DeviceHelper.getInstance(activity.getContext()).showSoftInput(playerLayout.controlLayer.titleEdit);
					playerLayout.controlLayer.titleEdit.setSelection(playerLayout.controlLayer.titleEdit.length());
				}
			}
		} else if (v.equals(playerLayout.controlLayer.trimButton)) {
			playerLayout.controlLayer.showTrimConfirm();
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 3000);
		} else if (v.equals(playerLayout.controlLayer.narratorButton)) {
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 3000);
		} else if (v.equals(playerLayout.controlLayer.deleteButton)) {
			playerLayout.controlLayer.showDeleteConfirm();
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 3000);
		} else if ("srec_trim".equals(v.getTag())) {
			int from = playerLayout.controlLayer.thumbnailBar.getStart();
			int to = playerLayout.controlLayer.thumbnailBar.getEnd();
			int duration = playerLayout.controlLayer.thumbnailBar.getDuration();
			// Whole seconds are compared after integer division, so a range covering the full
			// length is rejected. Example: from=0, to=10500, duration=10999 gives 10-0 == 10, an
			// error; from=1500 gives 10-1 = 9, so the trim runs.
			if (to / 1000 - from / 1000 == duration / 1000) {
				int resId = R.getStringRes(activity.getContext(), "srec_trim_range_error");
				Toast.makeText(activity.getContext(), resId, Toast.LENGTH_SHORT).show();
			} else {
				trimVideo(from, to);
			}
			playerLayout.controlLayer.hidePopups();
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 3000);
		} else if ("srec_delete".equals(v.getTag())) {
			// Set before finish so onBack and releasePlayer can see it.
			deleteRequested = true;
			activity.finish();
			playerLayout.controlLayer.hidePopups();
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 3000);
		} else if (playerLayout.controlLayer.shareButtons != null) {
			for (int i = 0; i < playerLayout.controlLayer.shareButtons.length; i++) {
				if (v.equals(playerLayout.controlLayer.shareButtons[i])) {
					// Each share button carries its ShareItem as its tag. The typed title is read
					// now, before the upload runs.
					final ShareItem item = (ShareItem) v.getTag();
					final String videoTitle = playerLayout.controlLayer.titleEdit.getText().toString();
					video.uploadAndShare(v.getContext(), videoTitle, new Runnable() {
						@Override
						public void run() {
							// Runs after the upload step completes, queuing the video and then
							// sharing it with the title captured at click time.
							video.enqueue(v.getContext(), false);
							shareVideo(item, videoTitle);
						}
					});
					// Set at once rather than when the upload finishes, so the title is locked
					// from this click on.
					uploading = true;
					playerLayout.controlLayer.editButton.setVisibility(View.INVISIBLE);
					playerLayout.controlLayer.hidePopups();
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, 3000);
					// Returns after the first matching button, so at most one share starts per
					// click.
					return;
				}
				
			}
		}
	}
	
	private void shareVideo(ShareItem item, final String title) {
		try {
			ShareRecord record = new ShareRecord();
			// Share type 6 is set both here and in the report record built in onComplete.
			record.setShareType(6);
			int resId = R.getStringRes(activity.getContext(), "srec_share_a_video_clip");
			record.setTitle(activity.getContext().getString(resId));
			
			final String path = video.getMp4Url();
			// Uses the uploaded MP4 address, not the local path, for the text, the links and the
			// later report.
			record.setText(title + " " + path);
			record.setUrl(path);
			record.setTitleUrl(path);
			record.setSiteUrl(path);
			int coverLength = DialogFactory.dp(168);
			final String cover = video.getCoverPath(activity.getContext(), coverLength);
			record.setImagePath(cover);
			
			item.setShareListener(new ShareListener() {
				
				@Override
				public void onError(ShareItem item, int shareType, Throwable t) {
					super.onError(item, shareType, t);
					CoreLogger.getInstance().w(t);
					
					int resId = R.getStringRes(activity.getContext(), "srec_share_failed");
					Toast.makeText(activity.getContext(), resId, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onComplete(ShareItem item, int shareType, HashMap<String, Object> data) {
					int resId = R.getStringRes(activity.getContext(), "srec_share_success");
					Toast.makeText(activity.getContext(), resId, Toast.LENGTH_SHORT).show();

					try {
						// The video id is the text after the last '/', so "a/b/xyz" gives "xyz";
						// an empty path or one with no '/' gives null.
						int index = TextUtils.isEmpty(path) ? -1 : path.lastIndexOf('/');
						String videoId = index > -1 ? path.substring(index + 1) : null;
						String accountType = item.getPlatform().getName();
						
						// Rebuilds the same record as the outer one and sends its string form with
						// the share report.
						ShareRecord record = new ShareRecord();
						record.setShareType(6);
						resId = R.getStringRes(activity.getContext(), "srec_share_a_video_clip");
						record.setTitle(activity.getContext().getString(resId));
						record.setText(title + " " + path);
						record.setUrl(path);
						record.setTitleUrl(path);
						record.setSiteUrl(path);
						record.setImagePath(cover);
						String content = record.toString();
						AccountApi.reportShare(videoId, accountType,
								new AccountManager(activity.getContext()).formatAccount(item.getAccount()),
								content, null);
					} catch (Throwable t) {
						CoreLogger.getInstance().w(t);
					}
				}
				
				@Override
				public void onCancel(ShareItem item, int shareType) {
					int resId = R.getStringRes(activity.getContext(), "srec_share_cancel");
					Toast.makeText(activity.getContext(), resId, Toast.LENGTH_SHORT).show();
				}
			});
			item.share(record);
		} catch (Throwable t) {
			CoreLogger.getInstance().w(t);
			int resId = R.getStringRes(activity.getContext(), "srec_share_failed");
			Toast.makeText(activity.getContext(), resId, Toast.LENGTH_SHORT).show();
		}
	} 

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 1: {
				int inputType = playerLayout.controlLayer.titleEdit.getInputType();
				boolean shareVisible = playerLayout.controlLayer.sharePanel.getVisibility() == View.VISIBLE;
				// Dragging, editing the title (input type not TYPE_NULL) or an open share panel
				// each postpone the hide by another 3 seconds instead of hiding.
				if (playerLayout.dragging 
						|| inputType != InputType.TYPE_NULL 
						|| shareVisible) {
					handler.sendEmptyMessageDelayed(1, 3000);
				} else {
					playerLayout.controlLayer.setVisibility(View.INVISIBLE);
					playerLayout.tapLayer.setVisibility(View.VISIBLE);
				}
			} 
			break;
		}
		return false;
	}
	
	@Override
	public void showControls() {
		playerLayout.controlLayer.setVisibility(View.VISIBLE);
		playerLayout.tapLayer.setVisibility(View.INVISIBLE);
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 3000);
	}

	private void trimVideo(final int from, final int to) {
		final Dialog dialog = DialogFactory.createProgressDialog(activity.getContext());
		dialog.show();
		
		new Thread() {
			@Override
			public void run() {
				synchronized (trimLock) {
					try {
						// The trimmed output goes to a sibling ".tmp" file, and any stale one is
						// deleted first.
						File fromPath = new File(video.getPath());
						if (fromPath.exists()) {
							File toPath = new File(video.getPath() + ".tmp");
							if (toPath.exists()) {
								toPath.delete();
							}
							new MediaEditor().trimVideo(
									fromPath.getAbsolutePath(), 
									toPath.getAbsolutePath(), 
									from, 
									to);
							// The original is replaced only if the editor produced output;
							// otherwise it is left as it was.
							if (toPath.exists()) {
								fromPath.delete();
								toPath.renameTo(fromPath);
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					// Runs after a trim, a failed trim or a missing source alike, so the dialog
					// always closes and the player shows the file as it now is.
					activity.runOnUIThread(new Runnable() {
						@Override
						public void run() {
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							// Rebuilding the view reloads the trimmed file, makes fresh thumbnails
							// and restarts playback.
							setupPlayerView();
						}
					});
				}
			}
		}.start();
	}
	
	@Override
	public void onNarratorStop() {
		String cacheDir = R.getCachePath(activity.getContext(), "videoes");
		// The narrator file is "<video id>.n" in the "videoes" cache directory; once it exists,
		// the narrator button is removed from the layout.
		File narrator = new File(cacheDir, video.getId() + ".n");
		if (narrator.exists()) {
			playerLayout.controlLayer.narratorButton.setVisibility(View.GONE);
		}
	}
	
}
