package com.draratro.snei.np.android.sso.share.webview;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Keeps the sign-in page's cookies: sync writes them to storage.
 */
public class WebViewCookieManager {

	public WebViewCookieManager(Context context) {
		CookieManager.getInstance().setAcceptCookie(true);
	}

	public void sync() {
		CookieManager.getInstance().flush();
	}
}
