/*
 * User session storage: profile, password and token are kept in the private SharedPreferences file
 * "srec_session", and the save directory for videos is resolved under the app's files directory.
 * getInstance builds a new object on each call, but every instance reads and writes the same
 * preferences file, so they all see the same data. Writes use commit, which returns only after the
 * data is written.
 */
package cn.milalia.core.biz;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;

/** 用户会话与本地视频的保存目录 */
public class SessionManager {
	private final Context context;

	private SessionManager(Context context) {
		// Holding the application context keeps this object from pinning whichever Activity was
		// passed in.
		this.context = context.getApplicationContext();
	}

	public static SessionManager getInstance(Context context) {
		// Not cached: each call returns a fresh, cheap wrapper.
		return new SessionManager(context);
	}

	private SharedPreferences store() {
		return context.getSharedPreferences("srec_session", Context.MODE_PRIVATE);
	}

	/** 登录用户的信息（nickname、avatar、phone 等），未登录时为空表 */
	public HashMap<String, Object> getUserInfo() {
		HashMap<String, Object> info = new HashMap<String, Object>();
		// When nothing is stored, the default "{}" parses to an empty object and the method
		// returns an empty map.
		JSONObject json = JSON.parseObject(store().getString("user", "{}"));
		info.putAll(json);
		return info;
	}

	public void saveUserInfo(HashMap<String, Object> info) {
		store().edit().putString("user", JSON.toJSONString(info)).commit();
	}

	/** 没有保存密码时为空字符串 */
	public String getPassword() {
		return store().getString("password", "");
	}

	public void setPassword(String password) {
		store().edit().putString("password", password).commit();
	}

	/** 没有登录时为空字符串 */
	public String getToken() {
		return store().getString("token", "");
	}

	public void setToken(String token) {
		store().edit().putString("token", token).commit();
	}

	public void clear() {
		// Removes user, password and token together, which ends the local session.
		store().edit().clear().commit();
	}

	/** 录好的视频保存在应用的 files/milalia 目录 */
	public String getSavePath() {
		File dir = new File(context.getFilesDir(), "milalia");
		// Runs on every call. It does nothing if the directory already exists, and its result is
		// not checked.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
