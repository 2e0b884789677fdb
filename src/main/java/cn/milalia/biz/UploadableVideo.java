/*
 * Adds upload state to stored video records. A static map keyed by record id holds the videos now
 * queued for upload, and the lookup methods return that queued object instead of a fresh copy, so
 * the UI and the running upload share one instance. uploadAndShare asks the server for upload
 * details (mp4Url, videoId, uploadUrl, vid) and saves them. enqueue then checks the network, may
 * ask before using mobile data, moves or copies the file into the "uploadings" cache folder named
 * by videoId, and uploads it to uploadUrl. Progress, success and failure reach the update
 * listener, and stop dequeues the video and sets a flag that the next progress callback turns into
 * a "stop" parameter.
 */
package cn.milalia.biz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.milalia.core.biz.CoreLogger;
import cn.milalia.core.biz.UploadOffsetNotFoundException;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.core.gui.DialogFactory;
import cn.milalia.gui.layouts.land.SrecLocalVideoPlayerLand;
import cn.milalia.recorder.Recorder;

import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/** 列表项 */
public class UploadableVideo extends VideoInfoBase {
	/**
	 * Static, so every lookup and instance sees the same queue; an entry lives from enqueue until
	 * success, discard or remove.
	 */
	private static final HashMap<Long, UploadableVideo> pendingVideos = new HashMap<Long, UploadableVideo>();
	private boolean uploaded;
	private boolean stopRequested;

	public static ArrayList<UploadableVideo> getAllVideos() {
		ArrayList<VideoInfoBase> localAll = VideoInfoBase.listAll();
		ArrayList<UploadableVideo> allList = new ArrayList<UploadableVideo>();
		for (VideoInfoBase vib : localAll) {
			UploadableVideo uv = new UploadableVideo();
			vib.copyTo(uv);
			// A queued id replaces the fresh copy with the queued instance, which keeps its live
			// progress and listener.
			if (pendingVideos.containsKey(uv.getId())) {
				allList.add(pendingVideos.get(uv.getId()));
			} else {
				allList.add(uv);
			}
		}
		return allList;
	}

	/**
	 * A queued instance wins; otherwise the first stored record with this id is copied, and null
	 * comes back when none matches.
	 */
	public static UploadableVideo getVideoById(long id) {
		ArrayList<VideoInfoBase> localAll = VideoInfoBase.listAll();
		if (!pendingVideos.containsKey(id)) {
			UploadableVideo uv = null;
			for (VideoInfoBase vib : localAll) {
				if (vib.getId() == id) {
					uv = new UploadableVideo();
					vib.copyTo(uv);
					break;
				}
			}
			return uv;
		} else {
			return pendingVideos.get(id);
		}
	}

	public static UploadableVideo getLatestVideo() {
		ArrayList<UploadableVideo> all = getAllVideos();
		if (all.size() <= 0) {
			return null;
		}
		// Only a strictly larger timestamp replaces the candidate, so on a tie the earlier item in
		// list order is kept; an empty list gives null.
		UploadableVideo latestVideo = all.get(0);
		for (UploadableVideo vi : all) {
			if (vi.getTimestamp() > latestVideo.getTimestamp()) {
				latestVideo = vi;
			}
		}
		return latestVideo;
	}

	@Override
	public void remove() {
		// Dequeued before the stored record is removed, so isPending is false afterwards.
		pendingVideos.remove(getId());
		super.remove();
	}

	public boolean isPending() {
		return pendingVideos.containsKey(getId());
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public String getMp4Url() {
		return mp4Url;
	}

	public void uploadAndShare(final Context context, final String title, final Runnable callback) {
		// A set mp4Url means upload details already exist: no request is made and the callback
		// runs at once.
		if (TextUtils.isEmpty(mp4Url)) {
			final String finalTitle = resolveTitle(title);
			if (TextUtils.isEmpty(finalTitle)) {
				// A blank title only shows a toast; the callback is not run.
				Toast.makeText(context, R.getStringRes(context, "srec_share_a_video_clip"), Toast.LENGTH_SHORT).show();
			} else {
				Dialog dlg = DialogFactory.createProgressDialog(context);
				dlg.show();
				PhoneBindCallback requestCallback = new PhoneBindCallback(context) {
					public void onSuccess(Object res) {
						HashMap<String, Object> resp = (HashMap<String, Object>) res;
						mp4Url = (String) resp.get("mp4Url");
						videoId = (String) resp.get("videoid");
						uploadUrl = (String) resp.get("uploadUrl");
						vid = (String) resp.get("vid");
						setTitle(finalTitle);
						save();
						if (callback != null) {
							callback.run();
						}
					}

					public void onFailed() {
						discard();
					}
				};
				requestCallback.setDialog(dlg);
				// On success the returned fields, the title and a save come before the callback;
				// on failure the video is only dequeued.
				AccountApi.requestUpload(getPath(), finalTitle, getExtraInfo(), requestCallback);
			}
		} else {
			if (callback != null) {
				callback.run();
			}
		}
	}

	/**
	 * Fallback order is the trimmed argument, the stored title, the default title, then the string
	 * resource, else "". Example: "  " trims to empty, so a stored title "Clip" is returned.
	 */
	public String resolveTitle(String title) {
		if (title != null) {
			title = title.trim();
		}
		if (TextUtils.isEmpty(title)) {
			title = getTitle();
			if (title == null || TextUtils.isEmpty(title.trim())) {
				title = getDefaultTitle();
				if (title == null || TextUtils.isEmpty(title.trim())) {
					int resId = R.getStringRes(context, "srec_share_a_video_clip");
					String text = context.getString(resId);
					if (text == null || TextUtils.isEmpty(text.trim())) {
						title = "";
					} else {
						title = text;
					}
				}
			}
		}
		return title;
	}

	/**
	 * Only dequeues and notifies; the uploaded flag, the saved fields and the files stay as they
	 * are.
	 */
	private void discard() {
		pendingVideos.remove(getId());
		if (listener != null) {
			listener.onUpdate(this);
		}
	}

	public void enqueue(final Context context, final boolean removeOnFinish) {
		// Once uploaded is true, later calls do nothing.
		if (!uploaded) {
			pendingVideos.put(getId(), this);
			// The listener hears of the queued state before the network check, which may end in
			// discard.
			if (listener != null) {
				listener.onUpdate(this);
			}
			checkNetworkThenUpload(context, removeOnFinish);
		}
	}

	/** 判断网络状态，做相应处理。网络正常的情况下将视频文件移到上传缓存文件夹中，然后开始上传 */
	private void checkNetworkThenUpload(final Context context, final boolean removeOnFinish) {
		String networkStatus = DeviceHelper.getInstance(context).getNetworkType();
		// A null type or "none" counts as offline: a toast is shown and the video is dequeued.
		if (networkStatus == null || "none".equals(networkStatus)) {
			// 无网络
			Toast.makeText(context, R.getStringRes(context, "srec_network_disconnected"), Toast.LENGTH_SHORT).show();
			discard();
		} else if (!AccountApi.isMobileUploadAllowed() && (networkStatus.startsWith("4G")
				|| networkStatus.startsWith("3G") || networkStatus.startsWith("2G"))) {
			// 非WiFi环境下给出提示
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// Saying yes sets the shared allow flag, so later mobile uploads skip this
						// dialog.
						AccountApi.setMobileUploadAllowed(true);
						copyAndUpload(context, removeOnFinish);
					} else {
						discard();
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.getStringRes(context, "srec_you_are_not_in_wifi_envi"));
			builder.setPositiveButton(R.getStringRes(context, "srec_yes"), listener);
			builder.setNegativeButton(R.getStringRes(context, "srec_cancel"), listener);
			builder.show();
		} else {
			copyAndUpload(context, removeOnFinish);
		}
	}

	/** 将视频文件移到上传缓存文件夹中，然后开始上传 */
	private void copyAndUpload(final Context context, final boolean removeOnFinish) {
		File fsrc = new File(getPath());
		String toPath = R.getCachePath(context, "uploadings");
		// The cache name uses videoId from the upload request; if the file is already there,
		// nothing moves and nothing is saved.
		File fdest = new File(toPath, videoId + ".mp4");
		File upload = null;
		if (!fdest.getAbsolutePath().equals(getPath())) {
			if (fsrc.renameTo(fdest)) {
				// 重命名成功，可以认为是同一个分区，视频文件已经缓存了
				upload = fdest;
			} else {
				// 重命名失败，开始复制文件
				FileOutputStream dos = null;
				FileInputStream sis = null;
				try {
					dos = new FileOutputStream(fdest);
					sis = new FileInputStream(fsrc);
					// The fallback copy runs in 1 KB chunks until read returns -1.
					byte[] b = new byte[1024];
					for (int len = sis.read(b); len != -1; len = sis.read(b)) {
						dos.write(b, 0, len);
					}
					dos.flush();
					dos.close();
					sis.close();
					// The source is deleted only after a full copy. If the copy throws, the streams
					// are closed, the partial copy is removed and the kept source is uploaded.
					fsrc.delete();
				} catch (Throwable t) {
					t.printStackTrace();
					Recorder.closeQuietly(dos, sis);
					fdest.delete();
				}
				// After a full copy the source is gone, so the copy is chosen; after a failed
				// copy, or a failed delete, the source still exists and is uploaded instead.
				upload = fsrc.exists() ? fsrc : fdest;
			}
			// The new path is saved so later lookups and retries read the file from its new place.
			setPath(upload.getAbsolutePath());
			save();
		}

		// This same map goes to upload, and onProgress can add a "stop" entry to it later.
		final HashMap<String, Object> params = new HashMap<String, Object>();
		PhoneBindCallback uploadHandler = new PhoneBindCallback(context) {
			public void onSuccess(Object res) {
				// remove also dequeues and deletes the record; otherwise the video is only
				// dequeued.
				if (removeOnFinish) {
					remove();
				} else {
					pendingVideos.remove(getId());
				}
				// Set after the queue change, so a later enqueue does nothing.
				uploaded = true;
				int resId = R.getStringRes(context, "srec_video_uploaded");
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
				if (listener != null) {
					listener.onUpdate(UploadableVideo.this);
				}
			}

			@Override
			public void onProgress(int percent) {
				// Only rising values are saved and reported; e.g. at 40, a callback of 35 changes
				// nothing.
				if (progress < percent) {
					progress = percent;
					save();
					if (listener != null) {
						listener.onUpdate(UploadableVideo.this);
					}
				}

				if (stopRequested) {
					// The flag is cleared so the request is added only once.
					stopRequested = false;
					params.put("stop", true);
				}
			}

			public void onError(Throwable t) {
				CoreLogger.getInstance().w(t);
				handleUploadError(context, t, removeOnFinish);
			}
		};
		AccountApi.upload(getPath(), uploadUrl, params, uploadHandler);
	}

	/** 处理上传失败的情况 */
	private void handleUploadError(final Context context, Throwable t, final boolean removeOnFinish) {
		if (t instanceof UploadOffsetNotFoundException) {
			// 上传偏移已失效，询问用户是否重新上传，然后需要重新获取上传信息，重新上传
			UIHandler.sendEmptyMessage(1, new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								PhoneBindCallback callback = new PhoneBindCallback(context) {
									public void onFailed() {
										int resId = R.getStringRes(context, "srec_upload_failed");
										Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
										discard();
									}

									public void onSuccess(Object res) {
										HashMap<String, Object> resp = (HashMap<String, Object>) res;
										uploadUrl = (String) resp.get("uploadUrl");
										vid = (String) resp.get("vid");
										save();
										checkNetworkThenUpload(context, removeOnFinish);
									}
								};
								// The same path, title and videoId fetch a new uploadUrl and vid,
								// then the whole check-and-upload path runs again.
								AccountApi.requestUpload(getPath(), getTitle(), videoId, callback);
							} else {
								int resId = R.getStringRes(context, "srec_upload_failed");
								Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
								discard();
							}
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(R.getStringRes(context, "srec_need_to_reupload"));
					builder.setPositiveButton(R.getStringRes(context, "srec_yes"), listener);
					builder.setNegativeButton(R.getStringRes(context, "srec_cancel"), listener);
					// Not cancelable, so the user must choose yes (retry) or cancel (toast and
					// discard).
					builder.setCancelable(false);
					builder.show();
					return false;
				}
			});
		} else if (!"network is stopped".equals(t.getMessage())) {
			Toast.makeText(context, R.getStringRes(context, "srec_upload_failed"), Toast.LENGTH_SHORT).show();
			discard();
		}
	}

	/** 预览页的控制层显示视频时长与上传进度 */
	public void setControlLayer(final SrecLocalVideoPlayerLand.ControlLayer controlLayer) {
		try {
			// A failure to set the duration is logged and does not stop the listener setup.
			controlLayer.thumbnailBar.setDuration((int) getDuration());
		} catch (Throwable t) {
			CoreLogger.getInstance().w(t);
		}
		// Replaces any earlier listener; progress is read into a local and posted so the text is
		// set through the control layer's post.
		setOnUpdateListener(new OnUpdateListener() {
			public void onUpdate(VideoInfoBase video) {
				final int progress = video.getProgress();
				controlLayer.post(new Runnable() {
					public void run() {
						controlLayer.progressText.setText(progress + "%");
					}
				});
			}

			public void onRemove(VideoInfoBase video) {
			}
		});
	}

	public void stop() {
		// Dequeues at once; the flag is acted on at the next progress callback of a running
		// upload.
		discard();
		stopRequested = true;
	}
}
