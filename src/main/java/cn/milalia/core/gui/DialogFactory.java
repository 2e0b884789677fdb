/*
 * Static helpers that build views and dialogs from string resources found by name, convert dp to
 * pixels, and scale preview images.
 */
package cn.milalia.core.gui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mob.tools.utils.R;

/** 对话框与尺寸工具 */
public class DialogFactory {

	/** 不可取消的等待框 */
	public static Dialog createProgressDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.getStringRes(context, "srec_loading")));
		// Back cannot close this dialog, so whoever shows it must dismiss it, as
		// PhoneBindCallback.dismissDialog does.
		dialog.setCancelable(false);
		return dialog;
	}

	/** 预览类对话框的竖排布局：先按 orientation 转屏，第一项是预览图 */
	public static LinearLayout createPreviewLayout(Activity activity, int orientation, Bitmap previewImage) {
		// Only ORIENTATION_LANDSCAPE asks for landscape. Any other value, undefined included, asks
		// for portrait.
		activity.setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(activity);
		image.setImageBitmap(previewImage);
		// The image is the first child. Callers add their buttons and lists below it.
		layout.addView(image);
		return layout;
	}

	/** 文字按钮：蓝底白字 */
	public static TextView createButton(Context context, String textResName, View.OnClickListener listener) {
		TextView button = new TextView(context);
		button.setText(R.getStringRes(context, textResName));
		button.setTextColor(0xFFFFFFFF);
		button.setBackgroundColor(0xFF2378D5);
		button.setGravity(Gravity.CENTER);
		button.setPadding(dp(12), dp(8), dp(12), dp(8));
		button.setOnClickListener(listener);
		return button;
	}

	public static int dp(int dp) {
		// Uses the system display density and rounds to the nearest pixel: 12 dp at density 1.5
		// gives 18.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	/** 预览图：宽度不超过屏幕宽度的一半，保持比例 */
	public static Bitmap toPreviewImage(Context context, Bitmap image) {
		int max = R.getScreenWidth(context) / 2;
		// Null input comes back unchanged, and so does an image already no wider than half the
		// screen.
		if (image == null || image.getWidth() <= max) {
			return image;
		}
		// On a 1080-pixel-wide screen, a 1920×1080 image becomes 540×303 (1080 × 540 / 1920 =
		// 303.75, rounded down).
		return Bitmap.createScaledBitmap(image, max, image.getHeight() * max / image.getWidth(), true);
	}
}
