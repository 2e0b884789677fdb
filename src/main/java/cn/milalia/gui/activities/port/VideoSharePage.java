/*
 * Shows a recorded video before upload and sharing: cover image, duration, file size, an editable
 * title and the user's avatar. initPage asks AccountApi for title templates, and only when they
 * arrive does fillForm wire the click listeners and fill the form, so the buttons do nothing
 * before that. The page listens for the video's updates, and onUpdate moves each progress report
 * onto the UI handler to redraw the upload button and progress bar, setting uploadDone at 100.
 * Upload and share both go through the video's uploadAndShare; sharing waits for its Runnable, and
 * a completed share is reported through AccountApi.reportShare.
 */
package cn.milalia.gui.activities.port;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.milalia.biz.AccountApi;
import cn.milalia.biz.AccountManager;
import cn.milalia.biz.AccountManager.ShareItem;
import cn.milalia.biz.AccountManager.ShareListener;
import cn.milalia.biz.AccountManager.ShareParams;
import cn.milalia.biz.AccountManager.ShareRecord;
import cn.milalia.biz.PhoneBindCallback;
import cn.milalia.biz.UploadableVideo;
import cn.milalia.core.biz.CoreLogger;
import cn.milalia.core.biz.SessionManager;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.gui.DialogFactory;
import cn.milalia.gui.activities.ContentPage;
import cn.milalia.gui.activities.ProfilePage;
import cn.milalia.gui.layouts.port.SrecMainSharePort;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class VideoSharePage extends ContentPage implements View.OnClickListener, VideoInfoBase.OnUpdateListener {
	private SrecMainSharePort sharePort;
	/**
	 * Becomes true once onUpdate sees progress of 100; onPageClose releases the video only then.
	 */
	private boolean uploadDone;
	/**
	 * Cover file path set in fillForm and reused as the image of the share and of the share
	 * record; it stays null if getCoverPath throws.
	 */
	private String coverPath;

	@Override
	public void initPage() {
		sharePort = new SrecMainSharePort(host.getContext());
		setContentView(sharePort);

		// With no video the page stays empty: no listener is set and no request is made.
		if (video == null) {
			int resId = R.getStringRes(host.getContext(), "srec_load_video_failed");
			Toast.makeText(host.getContext(), resId, Toast.LENGTH_SHORT).show();
		} else {
			// The update listener is registered before the title request, so progress reports
			// arrive even while the titles load.
			video.setOnUpdateListener(this);
			final Dialog dlg = DialogFactory.createProgressDialog(host.getContext());
			dlg.show();
			final PhoneBindCallback cb = new PhoneBindCallback(host.getContext()) {
				@Override
				public void onSuccess(Object data) {
					HashMap<String, Object> res = (HashMap<String, Object>) data;
					fillForm(res);
				}
			};
			cb.setDialog(dlg);
			// fillForm is called only from this onSuccess.
			AccountApi.getShareTitles(null, cb);
		}
	}

	private void fillForm(final HashMap<String, Object> res) {
		sharePort.backButton.setOnClickListener(this);
		sharePort.avatarView.setOnClickListener(this);
		sharePort.coverView.setOnClickListener(this);
		sharePort.uploadButton.setOnClickListener(this);
		sharePort.shareButton.setOnClickListener(this);

		HashMap<String, Object> session = SessionManager.getInstance(host.getContext()).getUserInfo();
		int defaultIcon = R.getBitmapRes(host.getContext(), "srec_default_user_icon");
		String iconFid = (String) session.get("avatar");
		// With no avatar id in the session, the profile is fetched, its counts and avatar are
		// saved back into the session, and the avatar view is loaded again with the fetched id.
		// The call after this block still runs at once with the empty id and the default icon.
		if (TextUtils.isEmpty(iconFid)) {
			final Dialog dlg = DialogFactory.createProgressDialog(host.getContext());
			dlg.show();
			final PhoneBindCallback cb = new PhoneBindCallback(host.getContext()) {
				@Override
				public void onSuccess(Object data) {
					// Server keys are saved under other session keys: followingnum becomes
					// following, followernum becomes followers, videonum becomes videos.
					HashMap<String, Object> profile = SessionManager.getInstance(host.getContext()).getUserInfo();
					HashMap<String, Object> res = (HashMap<String, Object>) data;
					profile.put("phone", res.get("phone"));
					profile.put("following", res.get("followingnum"));
					profile.put("followers", res.get("followernum"));
					profile.put("videos", res.get("videonum"));
					String fid = (String) res.get("avatar");
					profile.put("avatar", res.get("avatar"));
					SessionManager.getInstance(host.getContext()).saveUserInfo(profile);
					int defaultIcon = R.getBitmapRes(host.getContext(), "srec_default_user_icon");
					sharePort.avatarView.execute(fid, defaultIcon);
				}
			};
			cb.setDialog(dlg);
			AccountApi.getUserInfo(null, cb);
		}
		sharePort.avatarView.execute((String) session.get("avatar"), defaultIcon);

		try {
			// The width comes from the laid-out view, and roundCorners reads the view's size
			// again. Any failure, including a view of zero size, is logged and leaves the cover
			// unset.
			int w = sharePort.coverView.getWidth();
			coverPath = video.getCoverPath(host.getContext(), w);
			Bitmap cover = BitmapHelper.getBitmap(coverPath);
			// View.setBackground exists from API 16; older releases use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16) {
				sharePort.coverView.setBackground(new BitmapDrawable(host.getContext().getResources(), roundCorners(cover)));
			} else {
				sharePort.coverView.setBackgroundDrawable(new BitmapDrawable(host.getContext().getResources(), roundCorners(cover)));
			}
		} catch (Throwable t) {
			CoreLogger.getInstance().w(t);
		}

		try {
			// Milliseconds become whole seconds by truncation, so a 400 ms clip gives 0 and is
			// shown as 1 second.
			int duration = (int) (video.getDuration() / 1000);
			if (duration < 1) {
				duration = 1; // at least set this to 1
			}
			sharePort.durationText.setText(AccountApi.formatDuration(duration));
		} catch (Throwable t) {
			CoreLogger.getInstance().w(t);
		}

		try {
			// Size works in KB. The MB fraction is one decimal of the KB remainder, so 1536 KB shows
			// as "1.5 MB".
			int size = (int) (video.getFileSize() / 1024);
			// Files under 1024 bytes give size 0 and are shown as 1 KB.
			if (size < 1) {
				sharePort.sizeText.setText("1 KB");
			} else if (size < 1024) {
				sharePort.sizeText.setText(size + " KB");
			} else {
				// For 2560 KB: 2560 / 1024 = 2 and (512 * 10) / 1024 = 5, giving "2.5 MB"; the
				// decimal is truncated, not rounded.
				sharePort.sizeText.setText((size / 1024) + "." + ((size % 1024) * 10 / 1024) + " MB");
			}
		} catch (Throwable t) {
			CoreLogger.getInstance().w(t);
		}

		try {
			String title = null;
			// A random template is picked and each {key} in it is replaced by the video's matching
			// title parameter. With no parameters the template is dropped; with no templates title
			// stays null. Either way the video's title is left unchanged.
			ArrayList<HashMap<String, String>> titles = (ArrayList<HashMap<String, String>>) res.get("titles");
			if (titles != null && titles.size() > 0) {
				Random r = new Random(System.currentTimeMillis());
				HashMap<String, String> titleObj = titles.get(r.nextInt(titles.size()));
				title = titleObj.get("title");
				if (video != null && video.getTitleParams() != null) {
					for (Map.Entry<String, String> entry : video.getTitleParams().entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();
						title = title.replace("{" + key + "}", value);
					}
				} else {
					title = null;
				}
			}
			if (!TextUtils.isEmpty(title)) {
				video.setTitle(title);
			}
		} catch (Throwable t) {
			CoreLogger.getInstance().w(t);
		}
		// The edit box shows whatever resolveTitle returns, whether or not a template was applied.
		sharePort.titleEdit.setText(video.resolveTitle(null));
		sharePort.titleEdit.addTextChangedListener(new TextWatcher() {
			// Limits the refill to once: the first time the box is cleared the default title is
			// put back, and later clears leave it empty. filled stays 0 while the default title is
			// empty.
			private int filled;

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (sharePort.titleEdit.getText().length() <= 0 && filled == 0) {
					if (video != null && !TextUtils.isEmpty(video.getDefaultTitle())) {
						sharePort.titleEdit.setText(video.getDefaultTitle());
						filled = 1;
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged(Editable s) {}
		});

		// The share button is hidden when no platform is returned or when reading them throws,
		// since platformCount then stays 0.
		int platformCount = 0;
		try {
			AccountManager accountMgr = new AccountManager(host.getContext());
			ShareItem[] shareItems = accountMgr.getPlatforms();
			platformCount = shareItems == null ? 0 : shareItems.length;
		} catch (Throwable t) {
			CoreLogger.getInstance().w(t);
		}
		sharePort.shareButton.setVisibility(platformCount <= 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Draws the cover on a black bitmap the size of the cover view, at the left edge and centred
	 * vertically. A 200-pixel-high source in a 300-pixel view starts at y 50, and a taller source
	 * gets a negative offset and is cut at top and bottom. The result goes to
	 * BitmapHelper.roundBitmap with radius DialogFactory.dp(5).
	 */
	public Bitmap roundCorners(Bitmap source) throws Throwable {
		final int w = sharePort.coverView.getWidth();
		final int h = sharePort.coverView.getHeight();
		Bitmap target = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(target);
		canvas.drawColor(0xFF000000);
		android.graphics.Paint paint = new android.graphics.Paint();
		paint.setAntiAlias(true);
		canvas.drawBitmap(source, 0, (h - source.getHeight()) / 2, paint);
		int radius = DialogFactory.dp(5);
		return BitmapHelper.roundBitmap(target, w, h, radius, radius, 0, 0);
	}

	public void onClick(View v) {
		if (v.equals(sharePort.backButton)) {
			host.finish();
		} else if (v.equals(sharePort.avatarView)) {
			ProfilePage p = new ProfilePage();
			p.setActivity(host.getActivity());
			p.open(AccountApi.getUserCenterUrl(), null);
		} else if (v.equals(sharePort.coverView)) {
			VideoPlayerPage p = new VideoPlayerPage();
			p.setVideoUri(Uri.parse(video.getPath()));
			p.show(host.getContext(), null);
		} else if (v.equals(sharePort.uploadButton)) {
			// Upload and share both send the current title text. The Runnable given to
			// uploadAndShare enqueues the video, and for share also calls shareVideo, so sharing
			// starts only when that Runnable runs.
			final String text = sharePort.titleEdit.getText().toString();
			video.uploadAndShare(v.getContext(), text, new Runnable() {
				public void run() {
					video.enqueue(v.getContext(), false);
				}
			});
		} else if (v.equals(sharePort.shareButton)) {
			final String text = sharePort.titleEdit.getText().toString();
			video.uploadAndShare(v.getContext(), text, new Runnable() {
				public void run() {
					video.enqueue(v.getContext(), false);
					shareVideo(text);
				}
			});
		}
	}

	private void shareVideo(final String text) {
		try {
			// Title, text, links and image are all built from the title text, the video's mp4 URL
			// and the cover path. Any exception while building or starting the share is logged and
			// shows the failure toast.
			ShareParams sp = new ShareParams();
			int resId = R.getStringRes(host.getContext(), "srec_share_a_video_clip");
			sp.setTitle(host.getContext().getString(resId));
			final String mp4Url = video.getMp4Url();
			sp.setText(text + " " + mp4Url);
			sp.setUrl(mp4Url);
			sp.setTitleUrl(mp4Url);
			sp.setVideoUrl(mp4Url);
			sp.setImagePath(coverPath);
			sp.setShareListener(new ShareListener() {
				@Override
				public void onComplete(ShareItem shareItem, int shareType, final HashMap<String, Object> result) {
					int resId = R.getStringRes(host.getContext(), "srec_share_success");
					Toast.makeText(host.getContext(), resId, Toast.LENGTH_SHORT).show();
					try {
						// The video id is the text after the last slash, so a URL ending in
						// /abc.mp4 gives abc.mp4; an empty URL or one with no slash gives null.
						int lastSeparator = TextUtils.isEmpty(mp4Url) ? -1 : mp4Url.lastIndexOf('/');
						final String videoFid = lastSeparator > -1 ? mp4Url.substring(lastSeparator + 1) : null;
						final String platform = shareItem.getPlatform().getName();
						// The record repeats the share parameters, and its string form goes to
						// reportShare. A failure while reporting is only logged, after the success
						// toast has already shown.
						ShareRecord record = new ShareRecord();
						record.setShareType(6);
						int titleResId = R.getStringRes(host.getContext(), "srec_share_a_video_clip");
						record.setTitle(host.getContext().getString(titleResId));
						record.setText(text + " " + mp4Url);
						record.setUrl(mp4Url);
						record.setTitleUrl(mp4Url);
						record.setVideoUrl(mp4Url);
						record.setImagePath(coverPath);
						final String shareParams = record.toString();
						final String accountId = new AccountManager(host.getContext()).formatAccount(shareItem.getAccount());
						AccountApi.reportShare(videoFid, platform, accountId, shareParams, null);
					} catch (Throwable t) {
						CoreLogger.getInstance().w(t);
					}
				}

				@Override
				public void onCancel(ShareItem shareItem, int shareType) {
					int resId = R.getStringRes(host.getContext(), "srec_share_cancel");
					Toast.makeText(host.getContext(), resId, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onError(ShareItem shareItem, int shareType, Throwable t) {
					super.onError(shareItem, shareType, t);
					CoreLogger.getInstance().w(t);
					int resId = R.getStringRes(host.getContext(), "srec_share_failed");
					Toast.makeText(host.getContext(), resId, Toast.LENGTH_SHORT).show();
				}
			});
			sp.share(host.getContext());
		} catch (Throwable t) {
			CoreLogger.getInstance().w(t);
			int resId = R.getStringRes(host.getContext(), "srec_share_failed");
			Toast.makeText(host.getContext(), resId, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPageClose() {
		// The video is released on close only after a finished upload; otherwise it is left as it
		// is.
		if (video != null && uploadDone) {
			video.release();
		}
	}

	public void onRemove(VideoInfoBase video) {
	}

	public void onUpdate(VideoInfoBase video) {
		// Progress and pending are read on the calling thread and captured as finals before the
		// view changes run inside the UIHandler callback.
		final int progress = video.getProgress();
		final boolean pending = ((UploadableVideo) video).isPending();
		UIHandler.sendEmptyMessage(1, new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				if (progress < 100) {
					if (pending) {
						sharePort.uploadButton.setText(R.getStringRes(host.getContext(), "srec_uploading"));
					} else {
						sharePort.uploadButton.setText(R.getStringRes(host.getContext(), "srec_upload_video"));
					}

					// Below 100 the bar width is that percentage of the screen width less
					// DialogFactory.dp(20): barW 1000 at 37 percent gives 370. At 100 or more the
					// bar fills its parent and the button shows the uploaded text.
					int barW = R.getScreenWidth(host.getContext()) - DialogFactory.dp(20);
					ViewGroup.LayoutParams lp1 = sharePort.progressBar.getLayoutParams();
					lp1.width = barW * progress / 100;
					sharePort.progressBar.setLayoutParams(lp1);
				} else {
					sharePort.uploadButton.setText(R.getStringRes(host.getContext(), "srec_video_uploaded"));
					uploadDone = true;
					ViewGroup.LayoutParams lp1 = sharePort.progressBar.getLayoutParams();
					lp1.width = ViewGroup.LayoutParams.MATCH_PARENT;
					sharePort.progressBar.setLayoutParams(lp1);
				}

				// The same width rule is applied again after either branch, giving the same width
				// the branch set.
				int barW = R.getScreenWidth(host.getContext()) - DialogFactory.dp(20);
				ViewGroup.LayoutParams lp1 = sharePort.progressBar.getLayoutParams();
				lp1.width = progress >= 100 ? ViewGroup.LayoutParams.MATCH_PARENT : (barW * progress / 100);
				sharePort.progressBar.setLayoutParams(lp1);
				return false;
			}
		});
	}

}
