/*
 * Wraps the account and video server in static calls. Each asynchronous method runs its request on
 * a new thread through async. async sends the result or error back through UIHandler to a
 * PhoneBindCallback. post builds a URL-encoded form with the app key and session token, and send
 * does the HTTP exchange. parse and toJava then check the status and turn fastjson values into
 * HashMap and ArrayList. Login state is held in SessionManager and in a private srec_account
 * preferences file that keeps the logged-in and mobile-upload flags.
 */
package cn.milalia.biz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import cn.milalia.core.biz.SdkSession;
import cn.milalia.core.biz.SessionManager;
import cn.milalia.core.biz.UploadOffsetNotFoundException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 账号与视频服务器接口。请求以表单 POST 到服务器地址，应答为 {"status": 200, "res": ...}，
 * 其他 status 为失败。网络操作在后台线程进行，回调在 UI 线程
 */
public class AccountApi {
	private static final int CHUNK = 64 * 1024;
	/**
	 * Read lazily by getServer from the srec_server resource unless setServer has already set it.
	 */
	private static String server;

	private interface Call {
		Object run() throws Exception;
	}

	/** 服务器地址，默认取字符串资源 srec_server */
	public static void setServer(String url) {
		server = url;
	}

	private static String getServer() {
		if (server == null) {
			Context context = SdkSession.getContext();
			server = context.getString(R.getStringRes(context, "srec_server"));
		}
		return server;
	}

	private static SharedPreferences settings() {
		return SdkSession.getContext().getSharedPreferences("srec_account", Context.MODE_PRIVATE);
	}

	private static SessionManager session() {
		return SessionManager.getInstance(SdkSession.getContext());
	}

	/**
	 * Any Throwable from the call, Errors included, is passed to onError. dismissDialog runs
	 * before either result callback. With a null callback the result is dropped.
	 */
	private static void async(final PhoneBindCallback callback, final Call call) {
		new Thread() {
			public void run() {
				Object res = null;
				Throwable error = null;
				try {
					res = call.run();
				} catch (Throwable t) {
					error = t;
				}
				final Object result = res;
				final Throwable failure = error;
				UIHandler.sendEmptyMessage(0, new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						if (callback != null) {
							callback.dismissDialog();
							if (failure == null) {
								callback.onSuccess(result);
							} else {
								callback.onError(failure);
							}
						}
						return false;
					}
				});
			}
		}.start();
	}

	private static byte[] send(String url, String method, String type, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod(method);
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", type);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
		}
		// For status 400 and above the error stream is read, so JSON error bodies still reach
		// parse. A null stream gives an empty array.
		InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int len = is == null ? -1 : is.read(buf); len != -1; len = is.read(buf)) {
			bos.write(buf, 0, len);
		}
		conn.disconnect();
		return bos.toByteArray();
	}

	/** 解析应答，status 不是 200 时抛出异常（404 表示上传已失效） */
	private static Object parse(byte[] response) throws IOException {
		JSONObject json = JSON.parseObject(new String(response, "UTF-8"));
		// A missing status reads as 0 and so counts as a failure.
		int status = json.getIntValue("status");
		if (status == 404) {
			throw new UploadOffsetNotFoundException(json.getString("error"));
		} else if (status != 200) {
			throw new IOException("status " + status + ": " + json.getString("error"));
		}
		return toJava(json.get("res"));
	}

	/** 页面按 HashMap 与 ArrayList 读取应答 */
	private static Object toJava(Object value) {
		// Converts recursively. For example, {"a":[{"b":1}]} becomes a HashMap whose "a" is an
		// ArrayList holding a HashMap.
		if (value instanceof JSONObject) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
				map.put(e.getKey(), toJava(e.getValue()));
			}
			return map;
		} else if (value instanceof JSONArray) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (Object item : (JSONArray) value) {
				list.add(toJava(item));
			}
			return list;
		}
		return value;
	}

	/** 表单请求，附带 appkey 与登录 token；fields 为 名, 值, 名, 值… */
	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> post(String path, String... fields) throws IOException {
		StringBuilder form = new StringBuilder("appkey=").append(URLEncoder.encode(String.valueOf(SdkSession.getAppKey()), "UTF-8"));
		form.append("&token=").append(URLEncoder.encode(session().getToken(), "UTF-8"));
		// Fields come in name and value pairs. A null value is sent as empty, so getUserInfo(null)
		// posts "userid=".
		for (int i = 0; i < fields.length; i += 2) {
			String value = fields[i + 1] == null ? "" : fields[i + 1];
			form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		Object res = parse(send(getServer() + path, "POST", "application/x-www-form-urlencoded; charset=UTF-8",
				form.toString().getBytes("UTF-8")));
		// An answer whose res is not an object, such as null or a list, gives an empty map, so
		// callers can read keys without a type check.
		return res instanceof HashMap ? (HashMap<String, Object>) res : new HashMap<String, Object>();
	}

	/** 登录或注册成功：保存 token、用户信息与密码 */
	private static HashMap<String, Object> startSession(HashMap<String, Object> res, String password) {
		SessionManager sm = session();
		// The token is removed from res, so it is neither saved in the user info nor returned.
		sm.setToken((String) res.remove("token"));
		sm.setPassword(password);
		sm.saveUserInfo(res);
		// The logged-in flag is set last, so isLoggedIn turns true only once the token, password
		// and user info are stored.
		setLoggedIn(true);
		return res;
	}

	public static void signIn(final String username, final String password, PhoneBindCallback callback) {
		async(callback, new Call() {
			public Object run() throws Exception {
				return startSession(post("/user/signin", "username", username, "password", password), password);
			}
		});
	}

	public static void signUp(final String nickname, final String password, PhoneBindCallback callback) {
		async(callback, new Call() {
			public Object run() throws Exception {
				return startSession(post("/user/signup", "nickname", nickname, "password", password), password);
			}
		});
	}

	/** userId 为 null 时是当前用户 */
	public static void getUserInfo(final String userId, PhoneBindCallback callback) {
		async(callback, new Call() {
			public Object run() throws Exception {
				return post("/user/info", "userid", userId);
			}
		});
	}

	/** 服务器给出的分享标题，{key} 由视频的自定义属性替换 */
	public static void getShareTitles(final String language, PhoneBindCallback callback) {
		async(callback, new Call() {
			public Object run() throws Exception {
				return post("/share/titles", "language", language);
			}
		});
	}

	/**
	 * 申请上传：应答含 videoid、vid、uploadUrl、mp4Url。extra 是已有视频的 videoid 时为该视频重新申请上传地址
	 */
	public static void requestUpload(final String path, final String title, final String extra, PhoneBindCallback callback) {
		async(callback, new Call() {
			public Object run() throws Exception {
				return post("/video/request", "title", title, "extra", extra,
						"size", String.valueOf(new File(path).length()));
			}
		});
	}

	/**
	 * 从服务器已收到的位置起分块上传文件。每块之后在 UI 线程报告进度，等它执行完再检查 params 中的 "stop"：
	 * 有则以 "network is stopped" 失败
	 */
	public static void upload(final String path, final String uploadUrl, final HashMap<String, Object> params,
			final PhoneBindCallback callback) {
		async(callback, new Call() {
			public Object run() throws Exception {
				// A GET on the upload URL returns the offset the server already holds, so an
				// interrupted upload resumes from there.
				HashMap<?, ?> state = (HashMap<?, ?>) parse(send(uploadUrl, "GET", null, null));
				long offset = ((Number) state.get("offset")).longValue();
				RandomAccessFile file = new RandomAccessFile(path, "r");
				try {
					long size = file.length();
					byte[] chunk = new byte[CHUNK];
					// The offset comes from each answer rather than being added locally. For
					// example, a 153,600-byte file is sent from 0, 65,536 and 131,072, and the
					// last chunk of 22,528 bytes is copied to its exact length. Progress reads 42,
					// 85 and 100.
					while (offset < size) {
						file.seek(offset);
						int len = file.read(chunk);
						byte[] body = len == CHUNK ? chunk : Arrays.copyOf(chunk, len);
						HashMap<?, ?> res = (HashMap<?, ?>) parse(send(uploadUrl + "?offset=" + offset, "POST",
								"application/octet-stream", body));
						offset = ((Number) res.get("offset")).longValue();
						// The offset is multiplied as a long, so large files do not overflow
						// before the division.
						reportProgress(callback, (int) (offset * 100 / size));
						if (params.containsKey("stop")) {
							throw new IOException("network is stopped");
						}
					}
				} finally {
					file.close();
				}
				return null;
			}
		});
	}

	/**
	 * Blocks the upload thread until onProgress has run, so a "stop" added inside onProgress is
	 * seen before the next chunk.
	 */
	private static void reportProgress(final PhoneBindCallback callback, final int progress) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		UIHandler.sendEmptyMessage(0, new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				callback.onProgress(progress);
				done.countDown();
				return false;
			}
		});
		done.await();
	}

	/** 向服务器报告一次分享 */
	public static void reportShare(final String videoId, final String platform, final String account,
			final String content, PhoneBindCallback callback) {
		async(callback, new Call() {
			public Object run() throws Exception {
				return post("/share/report", "videoid", videoId, "platform", platform, "account", account, "content", content);
			}
		});
	}

	/** 同步查询：号码已被其他账号使用时返回 true */
	public static boolean verifyCode(String phone) throws IOException {
		// Runs the request on the calling thread, so it must not be called from the UI thread.
		return Boolean.TRUE.equals(post("/phone/check", "phone", phone).get("exists"));
	}

	public static void bindPhone(final String country, final String phone, PhoneBindCallback callback) {
		async(callback, new Call() {
			public Object run() throws Exception {
				HashMap<String, Object> res = post("/phone/bind", "country", country, "phone", phone);
				// Reached only after the server accepts the number, because post throws on any
				// other status. The number is then merged into the stored user info.
				HashMap<String, Object> user = session().getUserInfo();
				user.put("phone", phone);
				session().saveUserInfo(user);
				return res;
			}
		});
	}

	public static void changePassword(final String oldPassword, final String newPassword, PhoneBindCallback callback) {
		async(callback, new Call() {
			public Object run() throws Exception {
				return post("/user/password", "old", oldPassword, "new", newPassword);
			}
		});
	}

	public static void setLoggedIn(boolean loggedIn) {
		// commit writes at once, so an isLoggedIn call right after sees the new value.
		settings().edit().putBoolean("logged_in", loggedIn).commit();
	}

	public static boolean isLoggedIn() {
		return settings().getBoolean("logged_in", false);
	}

	/** 用户同意后，非 WiFi 网络也上传，此选择一直保留 */
	public static boolean isMobileUploadAllowed() {
		return settings().getBoolean("mobile_upload", false);
	}

	public static void setMobileUploadAllowed(boolean allowed) {
		settings().edit().putBoolean("mobile_upload", allowed).commit();
	}

	/** 秒数显示为 分:秒，如 75 为 "01:15" */
	public static String formatDuration(int seconds) {
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	public static String getUserCenterUrl() {
		try {
			// UTF-8 is always supported, so the wrapped exception is not expected in practice.
			return getServer() + "/usercenter?token=" + URLEncoder.encode(session().getToken(), "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
