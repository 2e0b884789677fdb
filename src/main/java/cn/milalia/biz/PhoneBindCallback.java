/*
 * Callback that an account request reports back to, carrying the wait dialog and the name of the
 * string resource used for the failure message. Subclasses override onSuccess, onProgress or
 * onFailed. onError logs the throwable as a warning, shows a toast when the resource name resolves
 * to an id, then calls onFailed.
 */
package cn.milalia.biz;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import cn.milalia.core.biz.CoreLogger;

import com.mob.tools.utils.R;

/** AccountApi 的回调，都在 UI 线程上执行；调用结束时先关闭 setDialog 给出的等待框 */
public class PhoneBindCallback {
	protected final Context context;
	private Dialog dialog;
	private String errorResName;

	public PhoneBindCallback(Context context) {
		this.context = context;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	/** 失败时提示的文字资源名 */
	public void setErrorResName(String errorResName) {
		this.errorResName = errorResName;
	}

	/**
	 * Guards against a null dialog and against one that is already hidden, so calling this twice
	 * is harmless.
	 */
	void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void onSuccess(Object res) {
	}

	/** 上传进度，百分比 */
	public void onProgress(int progress) {
	}

	/** 默认的失败处理：给出 setErrorResName 指定的提示，再调用 onFailed */
	public void onError(Throwable t) {
		CoreLogger.getInstance().w(t);
		// A null name skips the lookup and leaves resId at 0, so no toast is shown.
		int resId = errorResName == null ? 0 : R.getStringRes(context, errorResName);
		if (resId > 0) {
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		}
		// Called whether or not a toast was shown, so subclasses get onFailed on every error that
		// reaches this default.
		onFailed();
	}

	public void onFailed() {
	}
}
