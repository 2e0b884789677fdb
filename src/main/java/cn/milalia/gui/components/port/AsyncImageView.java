/*
 * Shows the default image at once, then fetches the URL's picture on a new thread and hands the
 * decoded bitmap back to the view's own thread with post. A null or empty URL keeps the default
 * image.
 */
package cn.milalia.gui.components.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.milalia.core.biz.CoreLogger;

import java.io.InputStream;
import java.net.URL;

/** 后台下载并显示网络图片，下载完成前（或失败时）显示默认图 */
public class AsyncImageView extends ImageView {
	private String url;

	public AsyncImageView(Context context) {
		super(context);
	}

	public void execute(final String url, int defaultRes) {
		this.url = url;
		setImageResource(defaultRes);
		if (TextUtils.isEmpty(url)) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					InputStream is = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();
					post(new Runnable() {
						public void run() {
							// A download started by an earlier call is dropped once url has
							// changed, so a slow reply never covers a newer picture; a stream that
							// does not decode gives null and keeps the default.
							if (bitmap != null && url.equals(AsyncImageView.this.url)) {
								setImageBitmap(bitmap);
							}
						}
					});
				} catch (Throwable t) {
					CoreLogger.getInstance().w(t);
				}
			}
		}.start();
	}
}
