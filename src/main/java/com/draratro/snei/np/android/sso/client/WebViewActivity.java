package com.draratro.snei.np.android.sso.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.snei.np.android.sso.share.util.NpLog;
import com.draratro.snei.np.android.sso.share.webview.AbstractVersaWebAppHandler;
import com.draratro.snei.np.android.sso.share.webview.WebViewCookieManager;

/**
 * <p>
 * Base class for an {@link Activity} that displays a sign-in page in a {@link WebView}.
 * </p>
 * 
 * <dl>
 * <dt><b>Request parameters</b>&nbsp;&nbsp;&nbsp;<dd>
 * The request is read from the intent extras under these keys.
 * 
 * <dt>Keys
 * <ul>
 * <li>{@link #KEY_CLIENT_REQUEST_URI}
 * <li>{@link #KEY_CLIENT_REDIRECT_URI}
 * </ul>
 * 
 * <li>{@link #getRequestUri()}
 * </dl>
 * 
 * 
 * <p>
 * A subclass does the followings:
 * <ol>
 * <li>Set the layout as the content view.
 * <li>Call {@link #setupWebView(int, SignInWebViewClient, SignInWebChromeClient, Bundle)} with the ID of the WebView.
 * <li>Call {@link #startWebView()}.
 * <li>A sub-class can override {@link #onOutboundUri(WebView, Uri)} to handle custom outbound URI, e.g., "mailto".
 * </ol>
 * </p>
 * 
 * 
 * <p>
 * Note that this class sets the {@link WebView} clients and settings.
 * </p>
 */
public abstract class WebViewActivity extends Activity {


	// -----------------------------------------------------------------------
	// Keys for state persistence.
	// -----------------------------------------------------------------------


	private static final String webViewStateKey = WebViewActivity.class.getCanonicalName() + ".xkm";


	private static final String requestUriKey = WebViewActivity.class.getCanonicalName() + ".y8K";


	private static final String redirectUriKey = WebViewActivity.class.getCanonicalName() + ".iN3";


	// -----------------------------------------------------------------------
	// Request state
	// -----------------------------------------------------------------------


	private Uri requestUri = null, redirectUri = null;


	/**
	 * Stays null until setupWebView finds the view; canStartLoading refuses to load while it is
	 * null.
	 */
	private WebView webView = null;


	/**
	 * WebView state saved before recreation. startWebView restores it once instead of loading the
	 * request URI, then clears it.
	 */
	private Bundle pendingState = null;


	/**
	 * Built in loadRequestState only after both URIs parse; it decides which URLs stay in the
	 * WebView, which end with a redirect and which leave it.
	 */
	private VersaWebAppHandler appHandler = null;


	/**
	 * Once true, no further result is sent and canStartLoading refuses to load. Reset to false on
	 * every onCreate.
	 */
	private boolean callbackSent = false;


	/**
	 * Created by startWebView; finish syncs it only when it exists.
	 */
	private WebViewCookieManager cookieManager = null;


	// -----------------------------------------------------------------------
	// Request parameters from a launcher.
	// -----------------------------------------------------------------------


	/**
	 * Key for the original local request {@link Uri} string in request parameters.
	 */
	public static final String KEY_CLIENT_REQUEST_URI = "GnH";


	/**
	 * Key for the remote redirect {@link Uri} string in request parameters.
	 */
	public static final String KEY_CLIENT_REDIRECT_URI = "jYf";


	// -----------------------------------------------------------------------
	// Event handlers
	// -----------------------------------------------------------------------


	/**
	 * Called for an outbound {@link Uri}. If the request {@link Uri} itself is outbound and this returns true, the
	 * activity finishes with an error instead of loading it.
	 * 
	 * @param uri
	 *            Outbound {@link Uri}.
	 * @return True when the {@link Uri} was handled outside the {@link WebView}.
	 * @see com.draratro.snei.np.android.sso.client.WebViewActivity.VersaWebAppHandler#onOutboundUri(WebView, Uri)
	 */
	protected boolean onOutboundUri(WebView view, Uri uri) {
		return true;
	}


	/**
	 * Lets a subclass change the client request. Only the value under {@link #KEY_CLIENT_REQUEST_URI} is taken back.
	 * 
	 * @param extras
	 *            A copy of the request and redirect {@link Uri} strings passed to this {@link Activity}.
	 */
	protected void onOverrideClientRequest(Bundle extras) {
		return;
	}


	/**
	 * An event handler for an outbound {@link Uri}. If this method is not overridden, it passes outbound {@link Uri}
	 * to an external web-browser.
	 * 
	 * @param view
	 *            {@link WebView}
	 * @param uri
	 *            Outbound URI.
	 * @see com.draratro.snei.np.android.sso.client.WebViewActivity.VersaWebAppHandler#onExternalBrowserUri(WebView, Uri)
	 */
	protected void onUriForWebBrowser(WebView view, Uri uri) {
		// When no activity can view the URI, this only logs; no result is sent and the activity
		// stays open.
		openInExternalBrowser(uri);
		return;
	}


	/**
	 * Returns true when this class flags the window that hosts the {@link WebView} as secure (API 23 and later).
	 * 
	 * @return True when this class flags the main window as secure.
	 */
	protected boolean isMainScreenProtectionEnabled() {
		return true;
	}


	/**
	 * Sets {@link WebView} up for the sign-in process.
	 * 
	 * @param webViewId
	 *            ID to find the {@link WebView} view.
	 * @param webViewClient
	 *            A {@link SignInWebViewClient}, or null to use a default one.
	 * @param webChromeClient
	 *            A {@link SignInWebChromeClient}, or null to use a default one.
	 * @param savedInstanceState
	 *            Saved Instance State.
	 */
	protected void setupWebView(int webViewId, SignInWebViewClient webViewClient,
			SignInWebChromeClient webChromeClient,
			Bundle savedInstanceState) {

		// Unlike the failures in onCreate, a bad view ID throws here rather than finishing with an
		// error code.
		int err = attachWebView(webViewId, webViewClient, webChromeClient, savedInstanceState);

		if (0 != err) throw new IllegalArgumentException("Setup failed.");
	}


	/**
	 * Starts to load web contents in the {@link WebView}.
	 */
	protected void startWebView() {

		// Refuses after a result was sent, for example when onCreate already finished with an
		// error, or while a URI or the WebView is missing.
		if (!canStartLoading()) return;

		cookieManager = new WebViewCookieManager(getApplicationContext());

		if (null != pendingState) {

			// After recreation the saved page and history come back instead of a fresh load.
			// Clearing the state makes a later call load the request URI.
			webView.restoreState(pendingState);
			pendingState = null;
		}
		else {

			String uriStr = requestUri.toString();

			// A URI the handler accepts always loads; only a rejected one is offered to
			// onOutboundUri.
			boolean overrideLoading = (appHandler.validateUrl(uriStr) ? false : onOutboundUri(webView, requestUri));

			if (overrideLoading) {

				NpLog.debug("WebView", "Already handled outbound URI was not loading in WebView. uri=%s", uriStr);
				// The URI was taken outside the WebView, so nothing is left to load and the
				// activity ends with an error.
				finishWithErrorCode(-1895825153);
			}
			else {

				webView.loadUrl(uriStr);
			}
		}
	}


	/**
	 * Reloads the current page.
	 */
	protected void reloadWebView() {

		if (!canStartLoading()) return;

		webView.reload();
		return;
	}


	/**
	 * Returns {@link Uri} that a launcher sent this activity.
	 * 
	 * @return {@link Uri} that a launcher sent this activity.
	 */
	public Uri getRequestUri() {

		return requestUri;
	}


	// -----------------------------------------------------------------------
	// {@link Activity} method overrides
	// -----------------------------------------------------------------------


	@Override
	public void finish() {

		// Only sent if no response was delivered before.
		deliverErrorCode(-2146500607);

		if (null != cookieManager) cookieManager.sync();

		super.finish();
		return;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int err = applyScreenProtection(savedInstanceState);

		if (0 != err) {

			// finishWithErrorCode sets callbackSent, so a subclass that goes on to call
			// setupWebView and startWebView loads nothing.
			finishWithErrorCode(err);
			return;
		}

		// Reads the saved instance state when present, otherwise the intent extras.
		err = loadRequestState(savedInstanceState);

		if (0 != err) {

			finishWithErrorCode(err);
			return;
		}

		return;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The URIs are saved under their own keys so recreation reads them back instead of the
		// intent. The request URI saved here already includes any subclass override, which is not
		// applied again.
		if (null != requestUri) outState.putString(requestUriKey, requestUri.toString());
		if (null != redirectUri) outState.putString(redirectUriKey, redirectUri.toString());
		if (null != webView) {

			Bundle webViewState = new Bundle();
			webView.saveState(webViewState);
			outState.putBundle(webViewStateKey, webViewState);
		}

		return;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		// Sends the default error if the activity is finishing without a result. After finish()
		// this does nothing because callbackSent is already true.
		if (isFinishing()) deliverErrorCode(-2146500607);

		super.onDestroy();
	}


	// -----------------------------------------------------------------------
	// Private methods
	// -----------------------------------------------------------------------


	private int applyScreenProtection(Bundle savedInstanceState) {

		// Each new instance starts with no result sent.
		callbackSent = false;
		// FLAG_SECURE is only added on API 23 and later, and only when the subclass hook allows
		// it.
		if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT && isMainScreenProtectionEnabled()) {

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}


		return 0;
	}


	private int loadRequestState(Bundle savedInstanceState) {

		// Check whether we are restored from a saved instance state or not.

		final Bundle savedState;
		final String savedRequestUri, savedRedirectUri;

		if (null != savedInstanceState) {

			// Null when the WebView did not exist at save time; startWebView then loads the
			// request URI.
			savedState = savedInstanceState.getBundle(webViewStateKey);

			savedRequestUri = savedInstanceState.getString(requestUriKey);
			savedRedirectUri = savedInstanceState.getString(redirectUriKey);
		}
		else {

			Bundle extras = getIntent().getExtras();

			if (null == extras) {

				NpLog.debug("WebView", "Extras bundle is null.");
				return -1895825153;
			}

			// Runs only on first creation, before the URIs are read.
			applyClientRequestOverride(extras);

			savedState = null;
			savedRequestUri = extras.getString(KEY_CLIENT_REQUEST_URI);
			savedRedirectUri = extras.getString(KEY_CLIENT_REDIRECT_URI);
		}

		// savedRequestUri

		if (TextUtils.isEmpty(savedRequestUri)) {

			NpLog.debug("WebView", "requestUriString is null.");
			return -1895825153;
		}

		// Both URIs must be non-empty; every failure in this method returns the same error code.
		requestUri = Uri.parse(savedRequestUri);

		if (null == requestUri) {

			NpLog.debug("WebView", "Failed to parse. requestUriString=%s", savedRequestUri);
			return -1895825153;
		}

		// savedRedirectUri

		if (TextUtils.isEmpty(savedRedirectUri)) {

			NpLog.debug("WebView", "redirectUriString is null.");
			return -1895825153;
		}

		redirectUri = Uri.parse(savedRedirectUri);

		if (null == redirectUri) {

			NpLog.debug("WebView", "Failed to parse. redirectUriString=%s", savedRedirectUri);
			return -1895825153;
		}

		// Set only after both URIs check out, so a failed restore leaves no WebView state to
		// apply.
		pendingState = savedState;

		appHandler = new VersaWebAppHandler(requestUri, redirectUri);

		return 0;
	}


	@SuppressLint("SetJavaScriptEnabled")
	private int attachWebView(int webViewId, SignInWebViewClient webViewClient,
			SignInWebChromeClient webChromeClient,
			Bundle savedInstanceState) {


		View v = findViewById(webViewId);

		if (!(v instanceof WebView)) {

			NpLog.debug("WebView", "WebView is not found.");
			return -1895825153;
		}

		webView = (WebView)v;

		// A client passed in by a subclass is attached the same way as the default one.
		if (null == webViewClient) webViewClient = new SignInWebViewClient();

		// Without the owner, shouldOverrideUrlLoading skips the handler and leaves every URL to
		// the subclass hook.
		webViewClient.attachActivity(this);
		webView.setWebViewClient(webViewClient);

		if (null == webChromeClient) webChromeClient = new SignInWebChromeClient();

		webView.setWebChromeClient(webChromeClient);

		WebSettings settings = webView.getSettings();
		// File and content access are turned off while JavaScript is on for the sign-in page.
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setJavaScriptEnabled(true);

		// Lays the page out at its own viewport width, zoomed out to fit the screen.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		return 0;
	}


	private boolean canStartLoading() {

		if (callbackSent) {

			NpLog.debug("WebView", "mCallbackSent is true.");
			return false;
		}

		if (null == requestUri) {

			NpLog.debug("WebView", "mRequestUri is null.");
			return false;
		}

		if (null == redirectUri) {

			NpLog.debug("WebView", "mRedirectUri is null.");
			return false;
		}

		if (null == webView) {

			NpLog.debug("WebView", "mWebView is null.");
			return false;
		}

		return true;
	}


	private void finishWithErrorCode(int errorCode) {

		deliverErrorCode(errorCode);
		finish();
	}


	private void finishWithRedirect(String uriStr) {

		// The success response goes out first, so the default error sent by finish is ignored.
		deliverResponse(buildAuthorizationResponse(uriStr));
		finish();
	}


	private void deliverErrorCode(int errorCode) {

		// The first result wins; later calls do nothing.
		if (!callbackSent) {

			callbackSent = true;
			sendResultToLibrary(buildErrorResponse(errorCode));
		}
	}


	private void deliverResponse(Bundle response) {

		if (!callbackSent) {

			callbackSent = true;
			// A null response is sent as an error instead.
			if (null == response) response = buildErrorResponse(-1895825153);
			sendResultToLibrary(response);
		}
	}


	private void sendResultToLibrary(Bundle response) {

		com.draratro.snei.np.android.sso.client.internal.callback.ResponseDispatcher dispatcher =
				com.draratro.snei.np.android.sso.client.internal.callback.ResponseDispatcher.getInstance();

		if (dispatcher.hasReceiver()) {

			// Success and error share the key "pD3". A missing value or 0 means success, so an
			// authorization response, which has no such key, goes to sendSuccess.
			final int errorCode = response.getInt("pD3", 0);

			if (0 == errorCode) {

				dispatcher.sendSuccess(response);
			}
			else {

				dispatcher.sendError(response);
			}

			callbackSent = true;
		}
		else {
			// With no receiver the result is dropped. The caller has already set callbackSent, so
			// the result is not sent again.
			NpLog.debug("WebView", "LibraryGlobal is null)");
		}

		return;
	}


	private Bundle buildAuthorizationResponse(String uriStr) {

		Bundle response = new Bundle();
		response.putString("MPc", uriStr);

		NpLog.trace("WebView", "newAuthorizationResponse, redirectUri=%s", uriStr);

		return response;
	}


	private Bundle buildErrorResponse(int errorCode) {

		Bundle error = new Bundle();
		error.putInt("pD3", errorCode);

		// The code is traced as eight hex digits.
		NpLog.trace("WebView", "newErrorResponse, reasonCode=0x%08x)", errorCode);

		return error;
	}


	private void openInExternalBrowser(Uri uri) {

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			NpLog.debug("WebView", "%s: %s", e.getClass().getSimpleName(), e.getMessage());
		}

		return;
	}


	private void applyClientRequestOverride(Bundle request) {

		// The subclass works on a copy holding only the two URI strings, so it cannot change other
		// extras.
		Bundle bundle = new Bundle();
		bundle.putString(KEY_CLIENT_REQUEST_URI, request.getString(KEY_CLIENT_REQUEST_URI));
		bundle.putString(KEY_CLIENT_REDIRECT_URI, request.getString(KEY_CLIENT_REDIRECT_URI));

		onOverrideClientRequest(bundle);

		// Written back even when the subclass sets null or removes it; loadRequestState then fails
		// with an error.
		request.putString(KEY_CLIENT_REQUEST_URI,
				bundle.getString(KEY_CLIENT_REQUEST_URI));
	}


	// -----------------------------------------------------------------------
	// Classes
	// -----------------------------------------------------------------------


	/**
	 * An {@link AbstractVersaWebAppHandler} that forwards its events to this activity.
	 * 
	 * @see #onCreate(Bundle)
	 */
	private class VersaWebAppHandler extends AbstractVersaWebAppHandler {


		/**
		 * Creates a handler for the given local and redirect {@link Uri}.
		 * 
		 * @param uriForLocal
		 *            the LOCAL side of the VersaWeb application
		 * @param uriForRemote
		 *            the REMOTE side of the VersaWeb application
		 */
		public VersaWebAppHandler(Uri uriForLocal, Uri uriForRemote) {

			super(uriForLocal, uriForRemote);
			return;
		}


		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.draratro.snei.np.android.sso.share.webview.AbstractVersaWebAppHandler#onOutboundUri(android.webkit.WebView,
		 * android.net.Uri)
		 */
		@Override
		protected boolean onOutboundUri(WebView view, Uri uri) {

			return WebViewActivity.this.onOutboundUri(view, uri);
		}


		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.draratro.snei.np.android.sso.share.webview.AbstractVersaWebAppHandler#onRedirect(android.webkit.WebView,
		 * android.net.Uri)
		 */
		@Override
		protected void onRedirect(WebView view, Uri uri) {

			// A redirect ends the activity with a success response carrying the redirect URI.
			finishWithRedirect(uri.toString());
		}


		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.draratro.snei.np.android.sso.share.webview.AbstractVersaWebAppHandler#onExternalBrowserUri(android.webkit.WebView
		 * , android.net.Uri)
		 */
		@Override
		protected void onExternalBrowserUri(WebView view, Uri uri) {

			onUriForWebBrowser(view, uri);
		}


		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.draratro.snei.np.android.sso.share.webview.AbstractVersaWebAppHandler#onError(android.webkit.WebView,
		 * android.net.Uri, int)
		 */
		@Override
		protected void onError(WebView view, Uri uri, int errorCode) {

			finishWithErrorCode(errorCode);
		}

	}


	/**
	 * A {@link WebViewClient} that passes URL loading to the owning {@link WebViewActivity} first. Subclasses can
	 * handle the remaining URLs in {@link #onAppShouldOverrideUrlLoading(WebView, String)}.
	 */
	public static class SignInWebViewClient extends WebViewClient {


		private WebViewActivity owner = null;


		private void attachActivity(WebViewActivity activity) {

			owner = activity;
		}


		// -----------------------------------------------------------------------
		// Event handlers
		// -----------------------------------------------------------------------


		/*
		 * (non-Javadoc)
		 * 
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String uriString) {

			NpLog.trace("WebView", "url=%s", uriString);

			if (null != owner) {

				if (!TextUtils.isEmpty(uriString)) {

					// Returns true only when the handler took the URL. Everything else, including
					// empty URLs, reaches onAppShouldOverrideUrlLoading.
					if (owner.appHandler.dispatchShouldOverrideUrlLoading(view, uriString)) return true;
				}
			}

			return onAppShouldOverrideUrlLoading(view, uriString);
		}


		/**
		 * Called for URLs that the activity did not handle.
		 * 
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		protected boolean onAppShouldOverrideUrlLoading(WebView view, String uriString) {

			// The default leaves loading to the WebView.
			return super.shouldOverrideUrlLoading(view, uriString);
		}

	}


	/**
	 * A {@link WebChromeClient} that subclasses may extend. It adds no behavior.
	 */
	public static class SignInWebChromeClient extends WebChromeClient {}


}
