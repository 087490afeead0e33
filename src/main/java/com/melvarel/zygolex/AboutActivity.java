package com.melvarel.zygolex;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * The About page, a plain HTML asset; HowToPlayActivity shows its own page the same way.
 */
public class AboutActivity extends Activity {
	public static final String LOGTAG = "ZYGOLEX";

	private final int _layout;
	private final int _webView;
	private final String _page;

	public AboutActivity() {
		this(R.layout.about_activity, R.id.webViewAbout, "file:///android_asset/about.html");
	}

	protected AboutActivity(int layout, int webView, String page) {
		_layout = layout;
		_webView = webView;
		_page = page;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(_layout);

		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		WebView browser = (WebView) findViewById(_webView);
		browser.loadUrl(_page);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the Action Bar.
			this.finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
}
