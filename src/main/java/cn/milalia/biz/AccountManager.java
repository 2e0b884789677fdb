/*
 * Lists the share platforms named in the srec_share_platforms array resource as ShareItems that
 * wrap SocialPlatform. Share content is carried as a ShareRecord, a JSON object whose string form
 * is what a platform receives. ShareParams adds a chooser: share shows an AlertDialog of platform
 * names, and the picked item gets the listener and shares the record. Results come back through
 * ShareListener.
 */
package cn.milalia.biz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import standin.social.SocialPlatform;

/** 分享平台与其账号；平台列表在字符串数组资源 srec_share_platforms 中 */
public class AccountManager {
	private final Context context;

	public AccountManager(Context context) {
		this.context = context;
	}

	public ShareItem[] getPlatforms() {
		int id = context.getResources().getIdentifier("srec_share_platforms", "array", context.getPackageName());
		// getIdentifier returns 0 when the resource is missing, which gives no platforms and an
		// empty chooser.
		String[] names = id == 0 ? new String[0] : context.getResources().getStringArray(id);
		ShareItem[] items = new ShareItem[names.length];
		for (int i = 0; i < names.length; i++) {
			items[i] = new ShareItem(new SocialPlatform(context, names[i]));
		}
		return items;
	}

	/** 报告给服务器的账号；没有账号时为空字符串 */
	public String formatAccount(String account) {
		return account == null ? "" : account;
	}

	public static abstract class ShareListener {
		public abstract void onComplete(ShareItem item, int shareType, HashMap<String, Object> result);

		public void onError(ShareItem item, int shareType, Throwable t) {
		}

		public abstract void onCancel(ShareItem item, int shareType);
	}

	/** 一个分享平台 */
	public static class ShareItem {
		private final SocialPlatform platform;
		private ShareListener listener;

		ShareItem(SocialPlatform platform) {
			this.platform = platform;
		}

		public SocialPlatform getPlatform() {
			return platform;
		}

		public String getAccount() {
			return platform.getAccount();
		}

		public void setShareListener(ShareListener listener) {
			this.listener = listener;
		}

		public void share(final ShareRecord record) {
			// The platform gets its own JSONObject, parsed from the record's string. Its callback
			// has no cancel, so onCancel is reached only from the chooser.
			platform.share(JSON.parseObject(record.toString()), new SocialPlatform.Callback() {
				public void onComplete(HashMap<String, Object> result) {
					if (listener != null) {
						listener.onComplete(ShareItem.this, record.shareType, result);
					}
				}

				public void onError(Throwable t) {
					if (listener != null) {
						listener.onError(ShareItem.this, record.shareType, t);
					}
				}
			});
		}

		/** 删除此平台上的账号 */
		public void clear() {
			platform.removeAccount();
		}
	}

	/** 分享的内容；toString 为报告给服务器的 JSON */
	public static class ShareRecord {
		/**
		 * The true flag keeps fastjson fields in insertion order, so toString lists them in the
		 * order they were set.
		 */
		private final JSONObject fields = new JSONObject(true);
		/**
		 * shareType is also kept as a plain int so listeners can be told it without parsing the
		 * JSON.
		 */
		int shareType;

		public void setShareType(int shareType) {
			this.shareType = shareType;
			fields.put("shareType", shareType);
		}

		public void setTitle(String title) {
			fields.put("title", title);
		}

		public void setText(String text) {
			fields.put("text", text);
		}

		public void setUrl(String url) {
			fields.put("url", url);
		}

		public void setTitleUrl(String titleUrl) {
			fields.put("titleUrl", titleUrl);
		}

		public void setVideoUrl(String videoUrl) {
			fields.put("videoUrl", videoUrl);
		}

		public void setSiteUrl(String siteUrl) {
			fields.put("siteUrl", siteUrl);
		}

		public void setImagePath(String imagePath) {
			fields.put("imagePath", imagePath);
		}

		@Override
		public String toString() {
			return fields.toJSONString();
		}
	}

	/** 由用户选择平台的分享 */
	public static class ShareParams extends ShareRecord {
		private ShareListener listener;

		public void setShareListener(ShareListener listener) {
			this.listener = listener;
		}

		/** 列出分享平台；选中后分享到该平台，取消选择时回调 onCancel */
		public void share(Context context) {
			final ShareItem[] items = new AccountManager(context).getPlatforms();
			String[] names = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				names[i] = items[i].getPlatform().getName();
			}
			new AlertDialog.Builder(context).setItems(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The listener is attached before sharing so the platform's result reaches it.
					items[which].setShareListener(listener);
					items[which].share(ShareParams.this);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// No platform was picked, so the item passed is null.
					listener.onCancel(null, shareType);
				}
			}).show();
		}
	}
}
