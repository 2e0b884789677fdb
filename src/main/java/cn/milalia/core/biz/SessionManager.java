package cn.milalia.core.biz;

import android.content.Context;

import java.io.File;

/** 用户会话与本地视频的保存目录 */
public class SessionManager {
	private final Context context;

	private SessionManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static SessionManager getInstance(Context context) {
		return new SessionManager(context);
	}

	/** 录好的视频保存在应用的 files/milalia 目录 */
	public String getSavePath() {
		File dir = new File(context.getFilesDir(), "milalia");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
