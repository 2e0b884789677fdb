/*
 * Account settings page: a phone binding view above a second settings view, which is given this
 * page through setActivity. getProfile re-reads the stored user info on each call.
 */
package cn.milalia.gui.activities;

import android.widget.LinearLayout;

import cn.milalia.core.biz.SessionManager;
import cn.milalia.gui.layouts.land.SrecProfileConfigOtherLand;
import cn.milalia.gui.layouts.land.SrecProfileConfigPhoneLand;

import com.mob.tools.FakeActivity;

import java.util.HashMap;

/** 账号设置：手机绑定，缓存、修改密码与注销 */
public class ProfileActivity extends FakeActivity {

	public void onCreate() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(0xFF1B3A5C);
		layout.addView(new SrecProfileConfigPhoneLand(activity));
		SrecProfileConfigOtherLand other = new SrecProfileConfigOtherLand(activity);
		other.setActivity(this);
		// A zero height with weight 1 makes this view fill the space the phone view leaves.
		layout.addView(other, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
	}

	/** 登录用户的信息 */
	public HashMap<String, Object> getProfile() {
		// Read fresh from SharedPreferences on each call, so it reflects the latest saved info.
		return SessionManager.getInstance(activity).getUserInfo();
	}
}
