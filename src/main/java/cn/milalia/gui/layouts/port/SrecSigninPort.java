/*
 * Stacks a sign-in form above a sign-up form in one vertical layout, the sign-up form starting
 * GONE so only sign-in shows at first. Each form is a 16 dp padded column of single-line fields
 * with hints looked up by resource name, followed by full-width buttons. The submit and switch
 * buttons are exposed as fields and get no listeners here.
 */
package cn.milalia.gui.layouts.port;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.core.gui.DialogFactory;

import com.mob.tools.utils.R;

/** 登录与注册界面：两组表单，一次显示一组 */
public class SrecSigninPort extends LinearLayout {
	public final LinearLayout signinLayout;
	public final EditText usernameEdit;
	public final EditText passwordEdit;
	public final TextView signinButton;
	public final TextView toSignupButton;
	public final LinearLayout signupLayout;
	public final EditText nicknameEdit;
	public final EditText newPasswordEdit;
	public final EditText confirmPasswordEdit;
	public final TextView signupButton;
	public final TextView toSigninButton;

	public SrecSigninPort(Context context) {
		super(context);
		setOrientation(VERTICAL);
		signinLayout = form(context);
		usernameEdit = edit(signinLayout, "srec_username", false);
		passwordEdit = edit(signinLayout, "srec_password", true);
		signinButton = button(signinLayout, "srec_signin");
		toSignupButton = button(signinLayout, "srec_signup");
		signupLayout = form(context);
		signupLayout.setVisibility(GONE);
		nicknameEdit = edit(signupLayout, "srec_nickname", false);
		newPasswordEdit = edit(signupLayout, "srec_password", true);
		confirmPasswordEdit = edit(signupLayout, "srec_confirm_password", true);
		signupButton = button(signupLayout, "srec_signup");
		toSigninButton = button(signupLayout, "srec_signin");
	}

	private LinearLayout form(Context context) {
		LinearLayout form = new LinearLayout(context);
		form.setOrientation(VERTICAL);
		int px = DialogFactory.dp(16);
		form.setPadding(px, px, px, px);
		// Each form adds itself as it is created, so creation order puts the sign-in form above
		// the sign-up form.
		addView(form);
		return form;
	}

	private static EditText edit(LinearLayout form, String hintResName, boolean password) {
		EditText edit = new EditText(form.getContext());
		edit.setHint(R.getStringRes(form.getContext(), hintResName));
		edit.setSingleLine();
		if (password) {
			// The text class with the password variation masks typed characters; the sign-up
			// password reuses the sign-in hint name.
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		form.addView(edit);
		return edit;
	}

	private static TextView button(LinearLayout form, String textResName) {
		TextView button = DialogFactory.createButton(form.getContext(), textResName, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// 8 dp above each button separates it from the field or button before it.
		lp.topMargin = DialogFactory.dp(8);
		form.addView(button, lp);
		return button;
	}
}
