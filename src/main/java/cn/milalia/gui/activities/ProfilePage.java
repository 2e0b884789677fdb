/*
 * Page that shows a URL in a WebView.
 */
package cn.milalia.gui.activities;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mob.tools.FakeActivity;

/** 用网页显示用户中心 */
public class ProfilePage extends FakeActivity {
	private String url;

	/** 打开 url；receiver 不为 null 时在页面关闭后收到结果 */
	public void open(String url, FakeActivity receiver) {
		// Stored before the page is shown, because onCreate reads it when loading.
		this.url = url;
		showForResult(activity, null, receiver);
	}

	public void onCreate() {
		WebView web = new WebView(activity);
		// Setting a WebViewClient keeps navigation inside this WebView instead of handing links to
		// an outside browser.
		web.setWebViewClient(new WebViewClient());
		setContentView(web);
		web.loadUrl(url);
	}
}
