package kr.co.evrezo.gw;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Opened from a push notification: shows the groupware page of the intent's division.
 */
public class SimpleWebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getString(R.string.gw_url) + getIntent().getStringExtra("division"));
	}
}
