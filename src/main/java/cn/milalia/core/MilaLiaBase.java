/*
 * Static entry points for the video features. initialize sets up the logger, tries to create the
 * optional subclass cn.milalia.MilaLia by reflection and configures SdkSession. The share and list
 * calls forward to that instance's hooks when it exists, or else open the built-in preview and
 * video-list dialogs on the session context. Other static methods look up and remove stored video
 * records, and native libraries load when the class is first initialized.
 */
package cn.milalia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import cn.milalia.core.biz.CoreLogger;
import cn.milalia.core.biz.SdkSession;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.gui.DialogFactory;
import cn.milalia.core.gui.preview.ImagePreviewDialog;
import cn.milalia.core.gui.videolist.VideoListDialog;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.R;
import com.mob.tools.utils.ReflectHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MilaLiaBase {
	/**
	 * Stays null unless cn.milalia.MilaLia can be loaded and created. When null, every entry
	 * point falls back to the built-in dialogs.
	 */
	protected static MilaLiaBase instance;

	public static void clearCache() {
		try {
			// Failures are logged, not thrown.
			R.clearCache(SdkSession.getContext());
		} catch(Throwable t) {
			CoreLogger.getInstance().w(t);
		}
	}

	public static void initialize(final Context context, final String appKey, String appSecret,
			final String descr) {
		CoreLogger.init(context, 13, appKey);
		// 若存在 cn.milalia.MilaLia，则由其实例接管各项操作
		try {
			// Any failure loading or creating the class is swallowed and leaves instance null.
			ReflectHelper.importClass("cn.milalia.MilaLia");
			instance = (MilaLiaBase) ReflectHelper.newInstance("MilaLia");
		} catch(Throwable t) {}
		// The instance must exist before this line, so its callback can go to the session.
		SdkSession.init(context, instance != null ? instance.createCallback() : null);
		// Keys are trimmed; a null key or secret stays null.
		SdkSession.setAppKeyAndSecret(appKey == null ? null : appKey.trim(), appSecret != null ? appSecret.trim() : null);
		SdkSession.setDescription(descr);
	}

	public SdkSession createCallback() {
		// Subclasses may supply a session callback; the base gives none.
		return null;
	}

// --------------------逻辑分割线--------------------
	public static void shareFrame(long videoId, Bitmap previewImage) {
		shareFrameWithCallback(videoId, previewImage, null);
	}

	public static void shareFrameWithCallback(long videoId, Bitmap previewImage, Runnable callback) {
		if(instance != null) {
			instance.onShareFrame(videoId, previewImage, callback);
		} else {
			previewFrame(videoId, previewImage, callback);
		}
	}

	/**
	 * Empty in the base; a subclass overriding it decides whether callback runs.
	 */
	protected void onShareFrame(long videoId, Bitmap previewImage, Runnable callback) {}

	/** 预览并编辑一张分享的图片 */
	public static void previewFrame(long videoId, Bitmap previewImage, final Runnable callback) {
		// The current orientation is set before the dialog is built.
		ImagePreviewDialog.setOrientation(SdkSession.getContext().getResources().getConfiguration().orientation);
		ImagePreviewDialog idlg = new ImagePreviewDialog();
		idlg.setPreviewImage(DialogFactory.toPreviewImage(SdkSession.getContext(), previewImage));
		idlg.setVideoId(videoId);
		idlg.showForResult(SdkSession.getContext(), null, new FakeActivity() {
			// The callback runs whatever result data comes back.
			public void onResult(HashMap<String, Object> data) {
				if(callback != null) {
					callback.run();
				}
			}
		});
	}

// --------------------逻辑分割线--------------------
	public static void shareImage(Bitmap previewImage) {
		shareImageWithCallback(previewImage, null);
	}

	public static void shareImageWithCallback(Bitmap previewImage, Runnable callback) {
		if(instance != null) {
			instance.onShareImage(previewImage, callback);
		} else {
			// Without an instance, sharing an image opens the same video list as showVideoList.
			openVideoList(previewImage, callback);
		}
	}

	protected void onShareImage(Bitmap previewImage, Runnable callback) {}

// --------------------逻辑分割线--------------------
	public static void showVideoList(Bitmap previewImage) {
		showVideoListWithCallback(previewImage, null);
	}

	public static void showVideoListWithCallback(Bitmap previewImage, Runnable callback) {
		if(instance != null) {
			instance.onShowVideoList(previewImage, callback);
		} else {
			openVideoList(previewImage, callback);
		}
	}

	protected void onShowVideoList(Bitmap previewImage, Runnable callback) {}

// --------------------逻辑分割线--------------------
	/** 拉起小视频页面 */
	public static void openVideoList(Bitmap preview, final Runnable callback) {
		VideoListDialog.setOrientation(SdkSession.getContext().getResources().getConfiguration().orientation);
		VideoListDialog videoList = new VideoListDialog();
		videoList.setPreviewImage(DialogFactory.toPreviewImage(SdkSession.getContext(), preview));
		videoList.showForResult(SdkSession.getContext(), null, new FakeActivity() {
			public void onResult(HashMap<String, Object> data) {
				if(callback != null) {
					callback.run();
				}
			}
		});
	}

// --------------------逻辑分割线--------------------
	public static long[] getExistingVideoIds() {
		// Only records whose path is non-empty and whose file exists are returned, in listAll
		// order; none gives an empty array, not null.
		ArrayList<VideoInfoBase> localAll = VideoInfoBase.listAll();
		if(localAll == null || localAll.size() == 0) {
			return new long[0];
		}

		ArrayList<Long> ids = new ArrayList<Long>();
		for(VideoInfoBase vib : localAll) {
			String path = vib.getPath();
			if(!TextUtils.isEmpty(path)) {
				File video = new File(path);
				if(video.exists()) {
					ids.add(vib.getId());
				}
			}
		}

		// Unboxes the collected ids into a plain array of the same length.
		long[] result = new long[ids.size()];
		for(int i = 0, size = result.length; i < size; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

// --------------------逻辑分割线--------------------
	public static String getVideoPath(long id) {
		ArrayList<VideoInfoBase> localAll = VideoInfoBase.listAll();
		if(localAll == null || localAll.size() == 0) {
			return null;
		}

		for(VideoInfoBase vib : localAll) {
			// A matching record whose file is missing is skipped and the scan goes on; null means
			// no match has an existing file.
			if(vib.getId() == id) {
				String path = vib.getPath();
				if(!TextUtils.isEmpty(path) && new File(path).exists()) {
					return path;
				}
			}
		}

		return null;
	}

// --------------------逻辑分割线--------------------
	/** 删除一个视频 */
	public static void removeVideo(long id) {
		ArrayList<VideoInfoBase> localAll = VideoInfoBase.listAll();
		if(localAll == null || localAll.size() == 0) {
			return;
		}

		for(VideoInfoBase vib : localAll) {
			long vid = vib.getId();
			// Only the first matching record is removed; no match does nothing.
			if(vid == id) {
				vib.remove();
				break;
			}
		}
	}

// --------------------逻辑分割线--------------------
	static {
		// Loaded on first use of the class; if a library cannot be loaded, initialization throws
		// and the class is unusable.
		System.loadLibrary("recapturer");
		if (Build.VERSION.SDK_INT < 24) {
			// This extra library is loaded only below API level 24.
			System.loadLibrary("recapturer16");
		}
		System.loadLibrary("recmedia");
	}
}
