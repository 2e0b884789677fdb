/*
 * Builds a vertical settings panel with a cache row, a change-password row and a centred sign-out
 * button, separated by 1dp divider lines. The cache text is filled asynchronously: a
 * CacheSizeLoader thread measures the cache folder and counts local videos, then hands the text to
 * UIHandler. Clearing the cache deletes files on another worker thread and then starts a fresh
 * loader. The password and sign-out actions use the FakeActivity given to setActivity, so that
 * call must come before the user taps them. Both password paths also cast it to ProfileActivity.
 */
package cn.milalia.gui.layouts.land;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.milalia.biz.AccountApi;
import cn.milalia.biz.AccountManager;
import cn.milalia.biz.AccountManager.ShareItem;
import cn.milalia.biz.UploadableVideo;
import cn.milalia.core.biz.CoreLogger;
import cn.milalia.core.biz.SessionManager;
import cn.milalia.core.gui.DialogFactory;
import cn.milalia.gui.activities.ChangePasswordPage;
import cn.milalia.gui.activities.FAUser;
import cn.milalia.gui.activities.ProfileActivity;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 账号设置页面中，其他设置项的screen
 */
public class SrecProfileConfigOtherLand extends LinearLayout implements FAUser {

	// 该视图依赖的fragment activity
	private FakeActivity activity;

	public SrecProfileConfigOtherLand(Context context) {
		super(context);
		buildLayout(context);
	}

	public SrecProfileConfigOtherLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildLayout(context);
	}

	public SrecProfileConfigOtherLand(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		buildLayout(context);
	}

	/**
	 * Stores the host page used by the click handlers; until this is called, tapping
	 * change-password or sign-out fails on the null field.
	 */
	public void setActivity(FakeActivity activity) {
		this.activity = activity;
	}

	private void buildLayout(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		int px23 = DialogFactory.dp(23);
		this.setPadding(px23, 0, 0, 0);

		LinearLayout titleLayout = new LinearLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				DialogFactory.dp(68));
		lp.rightMargin = px23;
		lp.leftMargin = px23;
		addView(titleLayout, lp);

		final TextView tvCache = new TextView(context);
		tvCache.setTextColor(0xFFFFFFFF);
		int px18 = DialogFactory.dp(18);
		tvCache.setTextSize(TypedValue.COMPLEX_UNIT_PX, px18);
		tvCache.setGravity(Gravity.CENTER_VERTICAL);
		titleLayout.addView(tvCache, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		//加载缓存大小
		CacheSizeLoader cacheSizeLoader = new CacheSizeLoader();
		cacheSizeLoader.setTextView(tvCache);
		cacheSizeLoader.start();

		TextView tvClear = new TextView(context);
		tvClear.setTextColor(0xFFFFFFFF);
		tvClear.setTextSize(TypedValue.COMPLEX_UNIT_PX, px18);
		tvClear.setText(R.getStringRes(context, "srec_clear_cache"));
		tvClear.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		LinearLayout.LayoutParams lpClear = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// Weight 1 lets the clear label take the width left after the cache text, and right
		// gravity pins its text to the row's right edge.
		lpClear.weight = 1;
		titleLayout.addView(tvClear, lpClear);

		//清理缓存
		tvClear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deletion runs on a worker thread. The Toast and the reload are handed to
				// UIHandler's callback instead of being done on that thread.
				new Thread() {
					public void run() {
						try {
							//清理缓存
							String path = R.getCachePath(context, null);
							R.deleteFilesInFolder(new File(path));
							//提示用户缓存已经清理
							UIHandler.sendEmptyMessage(0, new Handler.Callback() {
								
								@Override
								public boolean handleMessage(Message msg) {
									int resId = R.getStringRes(context, "srec_cache_cleared");
									Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
									//重新加载缓存大小
									CacheSizeLoader loader = new CacheSizeLoader();
									loader.setTextView(tvCache);
									loader.start();
									return false;
								}
							});
						} catch (Throwable t) {
							// A failed deletion is only logged: no Toast is shown and the size
							// text is not refreshed.
							CoreLogger.getInstance().w(t);
						}
					}
				}.start();
			}
		});

		View cutLine = new View(context);
		cutLine.setBackgroundColor(0xFF2378D5);
		int px1 = DialogFactory.dp(1);
		addView(cutLine, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px1));

		// 修改密码
		LinearLayout changePwLayout = new LinearLayout(context);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DialogFactory.dp(68));
		lp.rightMargin = px23;
		lp.leftMargin = px23;
		addView(changePwLayout, lp);

		TextView tvPW = new TextView(context);
		tvPW.setTextColor(0xFFFFFFFF);
		tvPW.setTextSize(TypedValue.COMPLEX_UNIT_PX, px18);
		tvPW.setGravity(Gravity.CENTER_VERTICAL);
		tvPW.setText(R.getStringRes(context, "srec_change_password_title"));
		changePwLayout.addView(tvPW, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		TextView tvPWStatus = new TextView(context);
		tvPWStatus.setTextColor(0xFFFFFFFF);
		tvPWStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, px18);
		tvPWStatus.setText(R.getStringRes(context, "srec_change_psw"));
		tvPWStatus.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		lpClear = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DialogFactory.dp(68));
		lpClear.weight = 1;
		changePwLayout.addView(tvPWStatus, lpClear);
		tvPWStatus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ChangePasswordPage dlg = new ChangePasswordPage();
				// Throws ClassCastException if the host set through setActivity is not a
				// ProfileActivity.
				final ProfileActivity profileActivity = (ProfileActivity) activity;
				dlg.setProfile(profileActivity.getProfile());
				// The anonymous FakeActivity receives the password page's result. A null result is
				// ignored. Only a "signout" value whose String.valueOf is "true" passes the data
				// on and closes the profile page; that covers both Boolean true and the string
				// "true".
				dlg.showForResult(getContext(), null, new FakeActivity() {
					public void onResult(HashMap<String, Object> data) {
						if (data != null) {
							String signout = String.valueOf(data.get("signout"));
							if ("true".equals(signout)) {
								profileActivity.setResult(data);
								profileActivity.finish();
							}
						}
					}
				});
			}
		});

		View cutLine2 = new View(context);
		cutLine2.setBackgroundColor(0xFF2378D5);
		addView(cutLine2, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px1));

		RelativeLayout signoutLayout = new RelativeLayout(context);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 gives the sign-out area all the vertical space left over, and CENTER_IN_PARENT
		// centres the 162x36dp button in it.
		lp.weight = 1;
		addView(signoutLayout, lp);

		TextView tvSignout = new TextView(context);
		RelativeLayout.LayoutParams signoutParams = new RelativeLayout.LayoutParams(DialogFactory.dp(162),
				DialogFactory.dp(36));
		signoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		tvSignout.setBackgroundResource(R.getBitmapRes(context,
				"srec_signout_btn_back"));
		tvSignout.setGravity(Gravity.CENTER);
		tvSignout.setText(R.getStringRes(context, "srec_signout"));
		tvSignout.setTextColor(0xFFFFFFFF);
		tvSignout.setTextSize(TypedValue.COMPLEX_UNIT_PX, px18);
		tvSignout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				  signOut();
			}
		});
		signoutLayout.addView(tvSignout, signoutParams);
	}

	/**
	 * 执行注销
	 */
	private void signOut() {
		// An empty saved password blocks sign-out and prompts the user to set one first.
		String pw = SessionManager.getInstance(getContext()).getPassword();
		//判断是如果未保存密码，则提示修改密码
		if (pw.isEmpty()) {
			//提示修改密码
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.getStringRes(getContext(), "srec_password_is_needed"));
			builder.setPositiveButton(R.getStringRes(getContext(), "srec_yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes is the only button and the dialog is not cancelable, so it can only be
                    // closed through this branch.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        //跳转到修改密码页面
                        ChangePasswordPage dlg = new ChangePasswordPage();
                        ProfileActivity profileActivity = (ProfileActivity) activity;
                        dlg.setProfile(profileActivity.getProfile());
                        // The page is shown without a result callback, so sign-out does not
                        // continue afterwards; the user has to tap sign-out again.
                        dlg.show(getContext(), null);
                    }
                }
            });
            builder.setCancelable(false);
            builder.show();
		} else {
			// The logged-in flag is cleared before the cleanup. Any exception in the cleanup is
			// only logged, so the page still finishes with the sign-out result.
			AccountApi.setLoggedIn(false);
            try {
				//清理session和分享账号信息
                SessionManager.getInstance(getContext()).clear();
                AccountManager am = new AccountManager(getContext());
                ShareItem[] sis = am.getPlatforms();
                // getPlatforms may return null when no share accounts exist.
                if (sis != null) {
                    for (ShareItem si : sis) {
                        si.clear();
                    }
                }
            } catch (Throwable t) {
                CoreLogger.getInstance().w(t);
            }
			HashMap<String, Object> result = new HashMap<String, Object>();
			// Boolean true under "signout" is the same key the change-password callback checks via
			// String.valueOf.
			result.put("signout", true);
			activity.setResult(result);
			activity.finish();
		}
	}

	/**
	 * 异步加载缓存大小
	 */
	private static class CacheSizeLoader extends Thread {

		private TextView textView;


		public void setTextView(TextView textView) {
			this.textView = textView;
		}

		@Override
		public void run() {
			final Context context = textView.getContext();
			//获取缓存路径
			String cachePath = R.getCachePath(context, null);
			// Stays 0 if measuring throws, so the row then shows "0 B".
			long cacheSize = 0L;
			//计算cache大小
			try {
				 cacheSize = R.getFileSize(cachePath);
			} catch (Throwable t) {
				CoreLogger.getInstance().w(t);
			}
			ArrayList<UploadableVideo> videos = UploadableVideo.getAllVideos();
			// A null video list counts as zero videos.
			int count = videos == null ? 0 : videos.size();
			int resId = R.getStringRes(context, "srec_cache_size_x");
			String cacheSizeStr = "";
			// Sizes are divided by 1000 and truncated to two decimals, while the MB switch happens
			// at 1048576 bytes. For example, 123456 gives 12345 after truncation, shown as 123.45
			// KB, and 2345678 gives 234, shown as 2.34 MB.
			if (cacheSize < 1000) {
				cacheSizeStr = cacheSize + " B";
			} else if (cacheSize < 1024 * 1024) {
				cacheSizeStr = (int) (cacheSize / 10f) / 100f + " KB";
			} else {
				cacheSizeStr = (int) (cacheSize / 10000f) / 100f + " MB";
			}
			final String cacheSizeStr1 = context.getResources().getString(resId, cacheSizeStr);
			resId = R.getPluralsRes(context, "srec_there_are_x_local_videos");
			// getQuantityString picks the plural form for count, and String.format then inserts
			// the number itself.
			final String countStr = String.format(context.getResources().
					getQuantityString(resId, count), count);
			UIHandler.sendEmptyMessage(0, new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					textView.setText(String.format("%s (%s)", cacheSizeStr1, countStr));
					return false;
				}
			});
		}
	}
}
