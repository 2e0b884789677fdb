/*
 * Drives a two-pane account form: one pane signs in, the other signs up, and the click handler
 * swaps them by toggling the visibility of the two layouts. Each submit path checks the edit
 * fields, shows a progress dialog and hands a PhoneBindCallback to AccountApi. On success the
 * callback gives the host a result map with status 200 and finishes it. initPage must run first,
 * because every handler reads views held by signinPort.
 */
package cn.milalia.gui.activities.port;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import cn.milalia.biz.AccountApi;
import cn.milalia.biz.PhoneBindCallback;
import cn.milalia.core.gui.DialogFactory;
import cn.milalia.gui.activities.FormPage;
import cn.milalia.gui.layouts.port.SrecSigninPort;

import com.mob.tools.utils.R;

import java.util.HashMap;

public class LoginPage extends FormPage implements View.OnClickListener {
	private SrecSigninPort signinPort;
	/**
	 * Time in milliseconds of the last accepted sign-up click; it starts at 0, so the first click
	 * passes the 2000 ms gate.
	 */
	private long lastClickTime;

	@Override
	public void initPage() {
		signinPort = new SrecSigninPort(host.getContext());
		setContentView(signinPort);

		// All four buttons share this page as their listener, and onClick tells them apart by
		// identity.
		signinPort.toSignupButton.setOnClickListener(this);
		signinPort.signinButton.setOnClickListener(this);
		signinPort.toSigninButton.setOnClickListener(this);
		signinPort.signupButton.setOnClickListener(this);
	}

	@Override
	public void signIn() {
		// Both fields are trimmed, so input made only of spaces counts as empty and gets the same
		// failure toast.
		final String username = signinPort.usernameEdit.getText().toString().trim();
		if (username.length() <= 0) {
			int resId = R.getStringRes(host.getContext(), "srec_signin_failed");
			Toast.makeText(host.getContext(), resId, Toast.LENGTH_SHORT).show();
			return;
		}

		String password = signinPort.passwordEdit.getText().toString().trim();
		if (password.length() <= 0) {
			int resId = R.getStringRes(host.getContext(), "srec_signin_failed");
			Toast.makeText(host.getContext(), resId, Toast.LENGTH_SHORT).show();
			return;
		}

		// The dialog is shown before the request and handed to the callback through setDialog;
		// nothing in this method closes it.
		Dialog dlg = DialogFactory.createProgressDialog(host.getContext());
		dlg.show();
		final PhoneBindCallback cb = new PhoneBindCallback(host.getContext()) {
			@Override
			public void onSuccess(Object data) {
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("status", 200);
				host.setResult(res);
				host.finish();
			}
		};
		cb.setDialog(dlg);
		cb.setErrorResName("srec_signin_failed");
		AccountApi.signIn(username, password, cb);

	}

	@Override
	public void signUp() {
		String username = signinPort.nicknameEdit.getText().toString().trim();
		// The count returned by R.getTextLengthInWord must be from 3 to 14 inclusive: 2 gives the
		// too-short toast and 15 the too-long toast.
		int chWords = R.getTextLengthInWord(username);
		if (chWords < 3) {
			int resId = R.getStringRes(host.getContext(), "srec_len_of_nick_must_longer_than_2_char_or_3_word");
			Toast.makeText(host.getContext(), resId, Toast.LENGTH_SHORT).show();
			return;
		} else if (chWords > 14) {
			int resId = R.getStringRes(host.getContext(), "srec_len_of_nick_must_less_than_7_char_or_14_word");
			Toast.makeText(host.getContext(), resId, Toast.LENGTH_SHORT).show();
			return;
		}

		String password = signinPort.newPasswordEdit.getText().toString().trim();
		// At least 6 characters are needed after trimming, so "  abc12 " (5 after trimming) is
		// rejected.
		if (password.length() < 6) {
			int resId = R.getStringRes(host.getContext(), "srec_len_of_psw_must_longer_than_6");
			Toast.makeText(host.getContext(), resId, Toast.LENGTH_SHORT).show();
			return;
		}

		String pwd = signinPort.confirmPasswordEdit.getText().toString().trim();
		// The confirmation must equal the trimmed password exactly; on a mismatch no request is
		// sent.
		if (password.length() <= 0 || !password.equals(pwd)) {
			int resId = R.getStringRes(host.getContext(), "srec_psw_not_be_conf");
			Toast.makeText(host.getContext(), resId, Toast.LENGTH_SHORT).show();
			return;
		}

		Dialog dlg = DialogFactory.createProgressDialog(host.getContext());
		dlg.show();
		final PhoneBindCallback cb = new PhoneBindCallback(host.getContext()) {
			@Override
			public void onSuccess(Object data) {
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("status", 200);
				host.setResult(res);
				host.finish();
			}
		};
		cb.setDialog(dlg);
		// Sign-up failures name their own error resource, unlike sign-in.
		cb.setErrorResName("srec_signup_failed");
		AccountApi.signUp(username, password, cb);
	}

	public void onClick(View v) {
		// The pane-switch buttons only change visibility; text already typed stays in both panes.
		if (v.equals(signinPort.toSignupButton)) {
			signinPort.signinLayout.setVisibility(View.GONE);
			signinPort.signupLayout.setVisibility(View.VISIBLE);
			return;
		}

		if (v.equals(signinPort.signinButton)) {
			signIn();
			return;
		}

		if (v.equals(signinPort.toSigninButton)) {
			signinPort.signupLayout.setVisibility(View.GONE);
			signinPort.signinLayout.setVisibility(View.VISIBLE);
			return;
		}

		if (v.equals(signinPort.signupButton)) {
			// 注册防快速点击
			long currentTime = System.currentTimeMillis();
			// Clicks within 2000 ms of the last accepted one are dropped: clicks at 10000 and
			// 11500 run signUp once, and a third at 12100 runs it again. The time is recorded
			// before validation, so a click that fails validation still starts the window.
			if (currentTime - lastClickTime > 2000) {
				lastClickTime = currentTime;
			} else {
				return;
			}

			signUp();

			return;
		}

	}

}
