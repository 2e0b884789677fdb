/*
 * Shows a scrollable settings row with the user's bound phone number, read once from
 * SessionManager user info when the view is built. Tapping the row starts a PhoneVerifier flow.
 * Its validator checks the entered number through AccountApi.verifyCode. Its result callback binds
 * the verified country and phone through AccountApi.bindPhone with a progress dialog, and on
 * success rewrites the row text with the new number. If creating or starting the verifier throws,
 * the error is logged and a Toast is shown.
 */
package cn.milalia.gui.layouts.land;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.milalia.biz.AccountApi;
import cn.milalia.biz.PhoneBindCallback;
import cn.milalia.biz.PhoneVerifier;
import cn.milalia.core.biz.CoreLogger;
import cn.milalia.core.biz.SessionManager;
import cn.milalia.core.gui.DialogFactory;

import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.util.HashMap;

/**
 * 账号设置页面中，手机设置项的screen
 */
public class SrecProfileConfigPhoneLand extends ScrollView {

	// 显示绑定手机状态的文本视图
	private TextView phoneView;

	public SrecProfileConfigPhoneLand(Context context) {
		super(context);
		buildLayout(context);
	}

	public SrecProfileConfigPhoneLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildLayout(context);
	}

	public SrecProfileConfigPhoneLand(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		buildLayout(context);
	}

	private void buildLayout(Context context) {
		LinearLayout llayout = new LinearLayout(context);
		llayout.setOrientation(LinearLayout.VERTICAL);
		int px23 = DialogFactory.dp(23);
		llayout.setPadding(px23, 0, 0, 0);
		// A ScrollView can host only one direct child, so all rows go into this vertical layout.
		addView(llayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		phoneView = new TextView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, DialogFactory.dp(68));
		lp.rightMargin = px23;
		lp.leftMargin = px23;
		phoneView.setGravity(Gravity.CENTER_VERTICAL);
		phoneView.setSingleLine();
		phoneView.setTextColor(0xFFFFFFFF);
		phoneView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogFactory.dp(18));
		llayout.addView(phoneView, lp);

		//设置绑定手机状态
		String phone = (String) SessionManager.getInstance(context).getUserInfo().get("phone");
		// TextUtils.isEmpty treats both a missing and an empty phone as unbound and shows the bind
		// prompt; otherwise the number is formatted into the "bound" string.
		if (TextUtils.isEmpty(phone)) {
			// 未绑定
			phoneView.setText(R.getStringRes(context, "srec_bine_phone"));
		} else {
			// 已绑定
			String sphone = context.getString(R.getStringRes(context, "srec_bine_phone_x"), phone);
			phoneView.setText(sphone);
		}
		phoneView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bindPhone();
			}
		});

		// 分割线
		View cutLine = new View(context);
		cutLine.setBackgroundColor(0xFF2378D5);
		int px1 = DialogFactory.dp(1);
		llayout.addView(cutLine, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px1));
	}

	/**
	 * 绑定手机
	 */
	private void bindPhone() {
		try {
			PhoneVerifier.Builder builder = new PhoneVerifier.Builder();
			builder.setValidator(new PhoneVerifier.Validator() {
				public boolean validate(String country, String phone) {
					boolean smsValid = false;
					try {
						// An exception from verifyCode is logged and treated as false.
						smsValid = AccountApi.verifyCode(phone);
					} catch (Throwable t) {
						CoreLogger.getInstance().w(t);
					}
					// When verifyCode returns true, the "srec_error_desc_422" message is queued
					// through UIHandler as a Toast, and true is still returned to the verifier.
					if (smsValid) {
						UIHandler.sendEmptyMessage(1, new Handler.Callback() {
							public boolean handleMessage(Message msg) {
								int resId = R.getStringRes(getContext(), "srec_error_desc_422");
								Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
								return false;
							}
						});
					}
					return smsValid;
				}
			});
			builder.setResultCallback(new PhoneVerifier.ResultCallback() {
				public void onResult(int action, int status, Object res) {
					super.onResult(action, status, res);
					// Only status -1 continues to binding. res is then expected to be a HashMap
					// holding "country" and "phone" strings.
					if (status == -1) {
						HashMap<String, Object> result = (HashMap<String, Object>) res;
						String country = (String) result.get("country");
						// phone is final so the success callback can put the newly bound number
						// into the row text.
						final String phone = (String) result.get("phone");
						Dialog dialog = DialogFactory.createProgressDialog(SrecProfileConfigPhoneLand.this.getContext());
						PhoneBindCallback callback = new PhoneBindCallback(SrecProfileConfigPhoneLand.this.getContext()) {
							public void onSuccess(Object obj) {
								int resId = R.getStringRes(SrecProfileConfigPhoneLand.this.getContext(), "srec_bine_phone_x");
								String sPhone = SrecProfileConfigPhoneLand.this.getContext().getString(resId, phone);
								phoneView.setText(sPhone);
							}
						};
						// The progress dialog is handed to the bind callback, which receives the
						// outcome of AccountApi.bindPhone.
						callback.setDialog(dialog);
						AccountApi.bindPhone(country, phone, callback);
					}
				}
			});
			builder.start(getContext());
		} catch (Throwable t) {
			CoreLogger.getInstance().w(t);
			int resId = R.getStringRes(getContext(), "srec_can_not_find_smssdk");
			Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
		}
	}

}
