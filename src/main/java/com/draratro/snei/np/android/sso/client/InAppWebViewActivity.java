package com.draratro.snei.np.android.sso.client;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/**
 * The sign-on client's in-app web view screen: the sign-in page in a full-screen {@link WebView}.
 */
public class InAppWebViewActivity extends WebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		webView.setId(View.generateViewId());
		setContentView(webView);
		setupWebView(webView.getId(), null, null, savedInstanceState);
		startWebView();
	}
}
