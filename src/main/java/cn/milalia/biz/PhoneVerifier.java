/*
 * Phone number verification by SMS. Builder.start first checks that SMS is available, then shows a
 * dialog with country, phone and code fields and two buttons. The get-code button runs the
 * Validator on a background thread and sends a code only when the Validator returns false. The
 * submit button checks the code on the UI thread and reports the outcome through ResultCallback.
 * setValidator and setResultCallback must be called before the buttons are pressed, because both
 * handlers call them without a null check.
 */
package cn.milalia.biz;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.milalia.core.biz.CoreLogger;
import cn.milalia.core.gui.DialogFactory;

import com.mob.tools.utils.R;

import java.util.HashMap;

import standin.sms.SmsCheck;

/** 短信验证手机号：输入号码，经 Validator 检查后发送验证码，输入验证码后回调结果 */
public class PhoneVerifier {
	/** 提交验证码 */
	public static final int ACTION_SUBMIT = 3;

	public interface Validator {
		/** 返回 true 表示号码不能使用，不发送验证码 */
		boolean validate(String country, String phone);
	}

	public static abstract class ResultCallback {
		/** status 为 -1 时验证成功，res 为含 "country" 与 "phone" 的 HashMap；否则 res 为错误 */
		public void onResult(int action, int status, Object res) {
			// The default only logs, and CoreLogger.d prints nothing until debugging is enabled.
			CoreLogger.getInstance().d("phone verify " + action + ": " + status + " " + res);
		}
	}

	public static class Builder {
		private Validator validator;
		private ResultCallback callback;

		public Builder setValidator(Validator validator) {
			this.validator = validator;
			return this;
		}

		public Builder setResultCallback(ResultCallback callback) {
			this.callback = callback;
			return this;
		}

		/** 短信服务不可用时抛出 IllegalStateException */
		public void start(Context context) {
			// Checked before any view is built, so no dialog appears when this throws.
			if (!SmsCheck.isAvailable()) {
				throw new IllegalStateException("SMS verification is not available");
			}
			final Dialog dialog = new Dialog(context);
			LinearLayout form = new LinearLayout(context);
			form.setOrientation(LinearLayout.VERTICAL);
			final EditText country = edit(form, "srec_country");
			// The country code field starts out filled with 86.
			country.setText("86");
			final EditText phone = edit(form, "srec_phone");
			final EditText code = edit(form, "srec_verification_code");
			form.addView(DialogFactory.createButton(context, "srec_get_code", new View.OnClickListener() {
				public void onClick(View v) {
					// The fields are read here on the UI thread, and only the resulting strings
					// are handed to the worker thread.
					final String c = country.getText().toString().trim();
					final String p = phone.getText().toString().trim();
					new Thread() {
						public void run() {
							// Both the validation and the send run off the UI thread. Nothing is
							// reported back from this path.
							if (!validator.validate(c, p)) {
								SmsCheck.sendCode(c, p);
							}
						}
					}.start();
				}
			}));
			form.addView(DialogFactory.createButton(context, "srec_submit", new View.OnClickListener() {
				public void onClick(View v) {
					String c = country.getText().toString().trim();
					String p = phone.getText().toString().trim();
					// The verification runs synchronously in the click handler, on the UI thread.
					if (SmsCheck.verify(c, p, code.getText().toString().trim())) {
						// The dialog closes only on success, so a wrong code leaves the form open
						// for another try.
						dialog.dismiss();
						HashMap<String, Object> res = new HashMap<String, Object>();
						res.put("country", c);
						res.put("phone", p);
						callback.onResult(ACTION_SUBMIT, -1, res);
					} else {
						// Failure is reported with status 0 and an exception as res, unlike the -1
						// and map used for success.
						callback.onResult(ACTION_SUBMIT, 0, new IllegalArgumentException("wrong verification code"));
					}
				}
			}));
			dialog.setContentView(form);
			dialog.show();
		}

		private static EditText edit(LinearLayout form, String hintResName) {
			EditText edit = new EditText(form.getContext());
			edit.setHint(R.getStringRes(form.getContext(), hintResName));
			// Every field built here uses the phone keypad, including the code field.
			edit.setInputType(InputType.TYPE_CLASS_PHONE);
			form.addView(edit);
			return edit;
		}
	}
}
