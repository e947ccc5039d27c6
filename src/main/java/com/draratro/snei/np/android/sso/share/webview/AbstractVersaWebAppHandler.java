package com.draratro.snei.np.android.sso.share.webview;

import android.net.Uri;
import android.webkit.WebView;

/**
 * Sorts the URLs a sign-in page opens: pages of the local side (the request's scheme and host) stay in the
 * WebView, the remote side (the redirect URI) ends the sign-in, other web pages go to a browser and other
 * schemes are outbound.
 */
public abstract class AbstractVersaWebAppHandler {

	private final Uri local, remote;

	public AbstractVersaWebAppHandler(Uri local, Uri remote) {
		this.local = local;
		this.remote = remote;
	}

	public boolean validateUrl(String url) {
		Uri uri = Uri.parse(url);
		return isWeb(uri) && equal(uri.getScheme(), local.getScheme()) && equal(uri.getHost(), local.getHost());
	}

	public boolean dispatchShouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (equal(uri.getScheme(), remote.getScheme()) && equal(uri.getHost(), remote.getHost())) {
			onRedirect(view, uri);
			return true;
		}
		if (validateUrl(url)) return false;
		if (isWeb(uri)) {
			onExternalBrowserUri(view, uri);
		}
		else if (!onOutboundUri(view, uri)) {
			onError(view, uri, -1895825153);
		}
		return true;
	}

	private static boolean isWeb(Uri uri) {
		return "https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme());
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	protected abstract boolean onOutboundUri(WebView view, Uri uri);

	protected abstract void onRedirect(WebView view, Uri uri);

	protected abstract void onExternalBrowserUri(WebView view, Uri uri);

	protected abstract void onError(WebView view, Uri uri, int errorCode);
}
