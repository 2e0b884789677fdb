/*
 * Password change page. setProfile must be called before onCreate, which reads "nickname" from the
 * profile; a missing nickname shows as "null". The button sends the trimmed old and new passwords
 * through AccountApi.changePassword, with a PhoneBindCallback whose success path logs out locally
 * and returns a signout result.
 */
package cn.milalia.gui.activities;

import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.biz.AccountApi;
import cn.milalia.biz.PhoneBindCallback;
import cn.milalia.core.biz.SessionManager;
import cn.milalia.core.gui.DialogFactory;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.R;

import java.util.HashMap;

/** 修改密码 */
public class ChangePasswordPage extends FakeActivity implements View.OnClickListener {
	private HashMap<String, Object> profile;
	private EditText oldPassword;
	private EditText newPassword;

	public void setProfile(HashMap<String, Object> profile) {
		this.profile = profile;
	}

	public void onCreate() {
		LinearLayout form = new LinearLayout(activity);
		form.setOrientation(LinearLayout.VERTICAL);
		TextView name = new TextView(activity);
		name.setText(String.valueOf(profile.get("nickname")));
		form.addView(name);
		oldPassword = edit(form, "srec_old_password");
		newPassword = edit(form, "srec_new_password");
		form.addView(DialogFactory.createButton(activity, "srec_change_psw", this));
		setContentView(form);
	}

	private static EditText edit(LinearLayout form, String hintResName) {
		EditText edit = new EditText(form.getContext());
		edit.setHint(R.getStringRes(form.getContext(), hintResName));
		// Text input with the password variation, so the characters are masked.
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		form.addView(edit);
		return edit;
	}

	/**
	 * 修改成功后服务器收回所有登录 token，会话随之结束：页面清除本地会话并以 signout 为 true
	 * 的结果关闭，调用者据此关闭账号设置页
	 */
	public void onClick(View v) {
		// Only onSuccess is overridden, so failures take the default onError: a toast from the
		// resource name, then an empty onFailed.
		PhoneBindCallback callback = new PhoneBindCallback(activity) {
			public void onSuccess(Object res) {
				AccountApi.setLoggedIn(false);
				SessionManager.getInstance(activity).clear();
				HashMap<String, Object> result = new HashMap<String, Object>();
				result.put("signout", true);
				setResult(result);
				finish();
			}
		};
		Dialog dialog = DialogFactory.createProgressDialog(activity);
		// Shown before the request starts and handed to the callback so it can close it later.
		dialog.show();
		callback.setDialog(dialog);
		callback.setErrorResName("srec_change_password_failed");
		// Both values are trimmed, so leading or trailing spaces are never sent.
		AccountApi.changePassword(oldPassword.getText().toString().trim(), newPassword.getText().toString().trim(), callback);
	}
}
