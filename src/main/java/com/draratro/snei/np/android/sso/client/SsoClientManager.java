/*
 * Picks a sign-on type and obtains tokens or an authorization code, either from the account app's
 * authenticator through AccountManager or from the server's own OAuth endpoints. Server requests
 * return a Request future. The page path launches an activity and waits for the redirect through
 * the ResponseDispatcher receiver, then, for a sign-in, exchanges the code on a shared background
 * executor. The no-display path reuses the session kept in SessionStore instead. Results and
 * callbacks arrive on the handler, and setActivity must be called before any request that shows a
 * page.
 */
package com.draratro.snei.np.android.sso.client;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.draratro.snei.np.android.sso.client.internal.callback.ResponseDispatcher;
import com.draratro.snei.np.android.sso.client.internal.secure.SessionStore;
import com.draratro.snei.np.android.sso.client.internal.util.ActivityResponseReceiver;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Runs the sign-on requests. The sign-in page of the server is opened with the request and redirect URIs in the
 * external web browser (through the app's {@link BrowserActivity}, the activity its manifest routes the redirect
 * URI to) or in the {@link InAppWebViewActivity}; the redirect comes back through {@link ResponseDispatcher}.
 * A sign-in exchanges the redirect's code for tokens and keeps the session ({@link SessionStore}, encrypted) so a
 * later sign-in without display needs no page; an authorization returns the code itself. When the account app of
 * {@link SsoClientAttribute} is installed and signed with a trusted certificate, the sign-on service type asks its
 * authenticator instead.
 * </p>
 * <p>
 * Results are bundles with the {@link AccountManager} keys plus "9qz" (reason), "ndb" (HTTP status), "Lqz" (error
 * code), "RhP" (error), "pob" (description), "V4e" (id token), "SRQ" (expiry, epoch ms) and "pl1" (account digest).
 * </p>
 */
public class SsoClientManager {

	public enum SsoEventType {
		INSTANCE_INVALIDATED, ACCOUNT_SIGNED_OUT
	}

	private static final String TAG = "SsoClientManager";

	/**
	 * Reasons put under "9qz"; the sign-in screens send the same two values under "pD3".
	 */
	private static final int REASON_CANCELED = -2146500607, REASON_FAILED = -1895825153;

	private final Context context;

	private final OnExternalSsoEventListener listener;

	private final Handler handler;

	private final Uri server;

	/**
	 * Read once here, so a later SsoClientConfiguration.setAttribute leaves this manager
	 * unchanged.
	 */
	private final SsoClientAttribute attribute = SsoClientConfiguration.getAttribute();

	/**
	 * Static, so every manager shares one pool; token exchanges and token-based authorizations run
	 * here, since Android forbids network calls on the main thread.
	 */
	private static final Executor executor = Executors.newCachedThreadPool();

	/**
	 * Preference order for getSsoType; it must hold at least one type.
	 */
	private SsoType[] ssoTypes;

	/**
	 * Weak, so the manager does not keep the activity alive; openPage and askAccountApp read it
	 * when a request starts.
	 */
	private WeakReference<Activity> activity = new WeakReference<Activity>(null);

	/**
	 * The latest server-side request, the one cancel() stops; requests answered by the account app
	 * are never stored here.
	 */
	private Request pending = null;

	public SsoClientManager(Context context, OnExternalSsoEventListener listener, Handler handler, String server,
			SsoType... ssoTypes) {
		// Only the application context is kept, so a passed activity is not retained.
		this.context = context.getApplicationContext();
		this.listener = listener;
		// Without a handler, results and events are delivered on the main thread.
		this.handler = (handler != null) ? handler : new Handler(Looper.getMainLooper());
		this.server = Uri.parse(server);
		this.ssoTypes = ssoTypes;
	}

	public void setSsoTypes(SsoType... ssoTypes) {
		this.ssoTypes = ssoTypes;
	}

	/**
	 * The first of the types that can run here: the types relying on the account app need it installed and trusted.
	 */
	public SsoType getSsoType() {
		// Example: types {SSO_SERVICE, WEB_BROWSER} with the account app missing or untrusted skip
		// SSO_SERVICE and return WEB_BROWSER; with it trusted, SSO_SERVICE is returned.
		for (SsoType type : ssoTypes) {
			if (!needsAccountApp(type) || isAccountAppTrusted()) return type;
		}
		// When no type qualifies, the last one is returned anyway, even one needing the account
		// app; an empty array makes the index -1 and throws.
		return ssoTypes[ssoTypes.length - 1];
	}

	public void setActivity(Activity activity) {
		this.activity = new WeakReference<Activity>(activity);
	}

	public Set<String> getRequiredRuntimePermissions() {
		// GET_ACCOUNTS is asked for only below API 26 (Android 8.0) and only when the chosen type
		// uses the account app.
		if (needsAccountApp(getSsoType()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return Collections.singleton(Manifest.permission.GET_ACCOUNTS);
		}
		return Collections.emptySet();
	}

	/**
	 * The account app declares its capability version in its meta-data "capability_version"; the client's own pages
	 * support every version.
	 */
	public boolean isSupportedCapabilityVersion(int version) {
		// The other types load the server page, so any version passes.
		if (!needsAccountApp(getSsoType())) return true;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(attribute.getPackageName(),
					PackageManager.GET_META_DATA);
			// A missing meta-data block fails, and a missing key counts as 0. Example: declared 3
			// passes a request for 2 but fails one for 4.
			return info.metaData != null && info.metaData.getInt("capability_version", 0) >= version;
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void cancel() {
		// With the receiver dropped, a redirect that arrives later reaches nobody. The cancelled
		// future makes getResult throw OperationCanceledException, and its callback is not run.
		ResponseDispatcher.getInstance().clearReceiver();
		if (pending != null) pending.cancel(true);
		pending = null;
	}

	/**
	 * Signs in the client of the request (keys client_id, client_secret, redirect_uri, scope).
	 */
	public AccountManagerFuture<Bundle> signin(final Bundle request, boolean anotherUser, boolean noDisplay,
			AccountManagerCallback<Bundle> callback) {
		final SessionStore store = new SessionStore(context, getSsoType());
		// Another user starts without the kept session.
		if (anotherUser) store.clearSession();
		// The account-app path creates no Request, so cancel() cannot stop it.
		if (needsAccountApp(getSsoType())) return askAccountApp(request, noDisplay, callback);

		// Becomes pending, replacing any earlier request as the target of cancel().
		final Request result = newRequest(callback);
		if (noDisplay) {
			// The kept user id keys the session; the refresh token is stored under this client's
			// id, the access token under an empty client id (see exchange).
			String userId = store.readCachedValue(context.getPackageName());
			final String refreshToken = (userId == null) ? null
					: store.readSession(context.getPackageName(), userId, request.getString("client_id"), userId, "");
			if (refreshToken == null) {
				// Nothing is kept, so the caller gets a KEY_INTENT result and must retry with
				// display.
				result.set(needsDisplay());
			}
			else {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						result.set(exchange(store, request, "refresh_token", refreshToken));
					}
				});
			}
		}
		else {
			// The code arrives on the handler thread; exchange does network I/O, so it is moved to
			// the executor.
			openPage(result, request, anotherUser, new CodeHandler() {
				@Override
				public void onCode(final String code) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							result.set(exchange(store, request, "authorization_code", code));
						}
					});
				}
			});
		}
		return result;
	}

	/**
	 * Gets an authorization code for the client of the request (keys client_id, redirect_uri, scope). Without
	 * display the kept session's access token stands for the page.
	 */
	public AccountManagerFuture<Bundle> authorize(final Bundle request, boolean anotherUser, boolean noDisplay,
			AccountManagerCallback<Bundle> callback) {
		SessionStore store = new SessionStore(context, getSsoType());
		if (anotherUser) store.clearSession();
		if (needsAccountApp(getSsoType())) return askAccountApp(request, noDisplay, callback);

		String userId = store.readCachedValue(context.getPackageName());
		// Computed from the kept user id before any page opens and returned with the code; without
		// a kept user it is empty.
		final String digest = digest(userId);
		// The access token exchange stored under the empty client id.
		final String accessToken = (userId == null) ? null
				: store.readSession(context.getPackageName(), userId, "", userId, "");
		final Request result = newRequest(callback);
		if (noDisplay) {
			if (accessToken == null) {
				result.set(needsDisplay());
			}
			else {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						// Sends the kept token as a Bearer header to the authorize URL and reads
						// the code from the redirect.
						result.set(authorizeWithToken(request, accessToken, digest));
					}
				});
			}
		}
		else {
			openPage(result, request, anotherUser, new CodeHandler() {
				@Override
				public void onCode(String code) {
					// No exchange here: the code itself is the result, set directly on the handler
					// thread.
					result.set(codeResult(code, digest));
				}
			});
		}
		return result;
	}

	// -----------------------------------------------------------------------
	// The sign-in page
	// -----------------------------------------------------------------------

	private interface CodeHandler {
		void onCode(String code);
	}

	private Uri pageUri(Bundle request, boolean anotherUser) {
		// Example: client_id c, redirect_uri r, scope s give the server path plus
		// oauth/authorize?response_type=code&client_id=c&redirect_uri=r&scope=s, each value
		// percent-encoded, with &prompt=login added for another user.
		Uri.Builder builder = server.buildUpon().appendEncodedPath("oauth/authorize")
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("client_id", request.getString("client_id"))
				.appendQueryParameter("redirect_uri", request.getString("redirect_uri"))
				.appendQueryParameter("scope", request.getString("scope"));
		if (anotherUser) builder.appendQueryParameter("prompt", "login");
		return builder.build();
	}

	private void openPage(final Request result, Bundle request, boolean anotherUser, final CodeHandler codeHandler) {
		// Both page types dereference launcher, so a request without setActivity throws.
		Activity launcher = activity.get();
		String redirectUri = request.getString("redirect_uri");
		Intent intent;
		if (getSsoType() == SsoType.INAPP_WEBVIEW) {
			intent = new Intent(launcher, InAppWebViewActivity.class);
		}
		else {
			// Looks in this app only for the activity that handles the redirect URI as a browsable
			// link, then starts it by explicit component.
			Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUri))
					.addCategory(Intent.CATEGORY_BROWSABLE).setPackage(launcher.getPackageName());
			ResolveInfo info = launcher.getPackageManager().resolveActivity(redirect, 0);
			// Thrown before any receiver is set or activity started.
			if (info == null) throw new ActivityNotFoundException("no activity for " + redirectUri);
			intent = new Intent().setClassName(info.activityInfo.packageName, info.activityInfo.name);
		}
		intent.putExtra(WebViewActivity.KEY_CLIENT_REQUEST_URI, pageUri(request, anotherUser).toString());
		intent.putExtra(WebViewActivity.KEY_CLIENT_REDIRECT_URI, redirectUri);

		// Replaces any earlier receiver, so only the latest page's result is delivered; it runs on
		// the handler.
		ResponseDispatcher.getInstance().setReceiver(new ActivityResponseReceiver(handler) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle response) {
				String redirect = response.getString("MPc");
				// Example: a redirect r?code=abc gives abc.
				String code = (redirect == null) ? null : Uri.parse(redirect).getQueryParameter("code");
				if (resultCode == Activity.RESULT_OK && code != null) {
					codeHandler.onCode(code);
				}
				else {
					// Without a "pD3" code, a missing redirect means REASON_CANCELED and a
					// redirect without a code means REASON_FAILED.
					result.set(reason(response.getInt("pD3", (redirect == null) ? REASON_CANCELED : REASON_FAILED)));
				}
			}
		});
		launcher.startActivity(intent);
	}

	// -----------------------------------------------------------------------
	// The server
	// -----------------------------------------------------------------------

	private HttpURLConnection open(Uri uri, String authorization) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
		// Redirects are not followed, so authorizeWithToken can read the 3xx Location itself.
		conn.setInstanceFollowRedirects(false);
		// 30 s each for connecting and reading; a timeout is an IOException and gives
		// REASON_FAILED.
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("Authorization", authorization);
		return conn;
	}

	/**
	 * Exchanges a code or the kept refresh token for tokens and keeps the new session.
	 */
	private Bundle exchange(SessionStore store, Bundle request, String grantType, String grant) {
		String clientId = request.getString("client_id");
		// Basic credentials are client_id:client_secret, Base64-encoded without line breaks.
		String credentials = clientId + ":" + request.getString("client_secret");
		try {
			HttpURLConnection conn = open(server.buildUpon().appendEncodedPath("oauth/token").build(),
					"Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The grant's field is "code" for an authorization code and otherwise the grant type's
			// name, so a refresh sends
			// grant_type=refresh_token&refresh_token=<token>&redirect_uri=<uri>.
			String form = new Uri.Builder().appendQueryParameter("grant_type", grantType)
					.appendQueryParameter("authorization_code".equals(grantType) ? "code" : grantType, grant)
					.appendQueryParameter("redirect_uri", request.getString("redirect_uri")).build().getEncodedQuery();
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// Only a refused refresh (below 500, e.g. 400 or 401) drops the session; 5xx
				// responses and failed code exchanges return the error and keep it.
				if ("refresh_token".equals(grantType) && status < 500) {
					// The kept session was refused, the account is signed out: the page is needed again.
					store.clearSession();
					notifyEvent(SsoEventType.ACCOUNT_SIGNED_OUT);
					return needsDisplay();
				}
				// read returns an empty body when there is no error stream.
				return httpError(status, read(conn.getErrorStream()));
			}
			JSONObject json = new JSONObject(read(conn.getInputStream()));
			// user_id, access_token and refresh_token are required; if one is missing,
			// JSONException gives REASON_FAILED.
			String userId = json.getString("user_id");
			String accessToken = json.getString("access_token");
			// Refresh token keyed by client id, access token by an empty client id; signin and
			// authorize read them back with the same keys.
			store.storeSession(context.getPackageName(), userId, clientId, userId, "", json.getString("refresh_token"));
			store.storeSession(context.getPackageName(), userId, "", userId, "", accessToken);

			Bundle result = new Bundle();
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
			result.putString(AccountManager.KEY_AUTHTOKEN, accessToken);
			result.putString(AccountManager.KEY_ACCOUNT_NAME, userId);
			result.putString("V4e", json.optString("id_token", null));
			// Epoch ms: expires_in 1800 gives now + 1,800,000; without expires_in, one hour is
			// assumed.
			result.putLong("SRQ", System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000L);
			result.putString("pl1", digest(userId));
			return result;
		}
		catch (IOException | JSONException e) {
			NpLog.debug(TAG, "%s: %s", e.getClass().getSimpleName(), e.getMessage());
			return reason(REASON_FAILED);
		}
	}

	private Bundle authorizeWithToken(Bundle request, String accessToken, String digest) {
		try {
			HttpURLConnection conn = open(pageUri(request, false), "Bearer " + accessToken);
			int status = conn.getResponseCode();
			String location = conn.getHeaderField("Location");
			String code = (location == null) ? null : Uri.parse(location).getQueryParameter("code");
			// Only a 3xx carrying a code counts (302 / 100 gives 3); a 200 page or a redirect
			// without a code becomes an HTTP error.
			if (status / 100 != 3 || code == null) return httpError(status, read(conn.getErrorStream()));
			return codeResult(code, digest);
		}
		catch (IOException e) {
			NpLog.debug(TAG, "%s: %s", e.getClass().getSimpleName(), e.getMessage());
			return reason(REASON_FAILED);
		}
	}

	private void notifyEvent(final SsoEventType type) {
		if (listener != null) {
			// Posted, so the listener runs on the handler thread; the bundle is always a new empty
			// one.
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onExternalSsoEvent(type, new Bundle());
				}
			});
		}
	}

	private static String read(InputStream in) throws IOException {
		// A null stream, which getErrorStream gives when there is no error body, reads as empty.
		if (in == null) return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Loops until read returns -1 at end of stream, then closes the stream.
		for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	// -----------------------------------------------------------------------
	// Results
	// -----------------------------------------------------------------------

	private Bundle codeResult(String code, String digest) {
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
		// The code goes under KEY_AUTHTOKEN, the key a sign-in uses for the access token.
		result.putString(AccountManager.KEY_AUTHTOKEN, code);
		result.putString("pl1", digest);
		return result;
	}

	private static Bundle reason(int reason) {
		Bundle result = new Bundle();
		result.putInt("9qz", reason);
		return result;
	}

	private Bundle needsDisplay() {
		Bundle result = new Bundle();
		// By AccountManager convention, KEY_INTENT means user interaction is needed; this intent
		// views only the server address, not the sign-in page.
		result.putParcelable(AccountManager.KEY_INTENT, new Intent(Intent.ACTION_VIEW, server));
		return result;
	}

	/**
	 * An error body of the server: {"error": ..., "error_description": ..., "error_code": int}.
	 */
	private static Bundle httpError(int status, String body) {
		Bundle result = new Bundle();
		// Example: 401 gives ERROR_CODE_BAD_REQUEST and 503 ERROR_CODE_REMOTE_EXCEPTION; "ndb"
		// keeps the exact status.
		result.putInt(AccountManager.KEY_ERROR_CODE, (status >= 500) ? AccountManager.ERROR_CODE_REMOTE_EXCEPTION
				: AccountManager.ERROR_CODE_BAD_REQUEST);
		result.putString(AccountManager.KEY_ERROR_MESSAGE, body);
		result.putInt("ndb", status);
		try {
			JSONObject json = new JSONObject(body);
			// Missing fields give -1 for error_code and empty strings for the others; a body that
			// is not JSON leaves all three keys out.
			result.putInt("Lqz", json.optInt("error_code", -1));
			result.putString("RhP", json.optString("error"));
			result.putString("pob", json.optString("error_description"));
		}
		catch (JSONException e) {
			NpLog.debug(TAG, "error body: %s", body);
		}
		return result;
	}

	/**
	 * The account digest: SHA-256 of the user id in upper-case hex, empty without a user.
	 */
	private static String digest(String userId) {
		try {
			// Any id gives 64 upper-case hex characters; a null id or a failing digest gives an
			// empty string.
			return (userId == null) ? "" : hex(MessageDigest.getInstance("SHA-256").digest(userId.getBytes("UTF-8")));
		}
		catch (NoSuchAlgorithmException | IOException e) {
			return "";
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		// %02X formats a Byte as unsigned two digits, so -1 gives FF and 10 gives 0A.
		for (byte b : bytes) sb.append(String.format("%02X", b));
		return sb.toString();
	}

	// -----------------------------------------------------------------------
	// The account app
	// -----------------------------------------------------------------------

	private static boolean needsAccountApp(SsoType type) {
		// INAPP_WEBVIEW and WEB_BROWSER use the server pages instead.
		return type == SsoType.SSO_SERVICE || type == SsoType.ACCOUNT_MANAGER;
	}

	@SuppressWarnings("deprecation")
	private boolean isAccountAppTrusted() {
		try {
			// If the app is not installed, NameNotFoundException gives false.
			PackageInfo info = context.getPackageManager().getPackageInfo(attribute.getPackageName(),
					PackageManager.GET_SIGNATURES);
			Set<String> trusted = attribute.getSignatureFingerprintSet();
			for (Signature signature : info.signatures) {
				// Each signing certificate's SHA-1 in upper-case hex, so trusted fingerprints must
				// be 40 upper-case characters without separators; one match is enough.
				if (trusted.contains(hex(MessageDigest.getInstance("SHA-1").digest(signature.toByteArray())))) return true;
			}
		}
		catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
			NpLog.debug(TAG, "account app: %s", e.getClass().getSimpleName());
		}
		return false;
	}

	private AccountManagerFuture<Bundle> askAccountApp(Bundle request, boolean noDisplay,
			AccountManagerCallback<Bundle> callback) {
		// The account type is the app's package name and the token type the request's scope;
		// without display no activity is passed, so AccountManager returns its KEY_INTENT in the
		// bundle instead of launching it.
		return AccountManager.get(context).getAuthTokenByFeatures(attribute.getPackageName(),
				request.getString("scope"), null, noDisplay ? null : activity.get(), request, null, callback, handler);
	}

	// -----------------------------------------------------------------------
	// The future
	// -----------------------------------------------------------------------

	private Request newRequest(AccountManagerCallback<Bundle> callback) {
		pending = new Request(callback);
		return pending;
	}

	/**
	 * A future for server-side requests: set or cancel finishes it once, and getResult blocks
	 * until then.
	 */
	private final class Request implements AccountManagerFuture<Bundle> {

		private final AccountManagerCallback<Bundle> callback;

		private Bundle result = null;

		private boolean done = false, cancelled = false;

		Request(AccountManagerCallback<Bundle> callback) {
			this.callback = callback;
		}

		synchronized void set(Bundle bundle) {
			// The first outcome wins; a later set, or one after cancel, is ignored and never runs
			// the callback.
			if (done) return;
			result = bundle;
			done = true;
			// Wakes the threads blocked in getResult.
			notifyAll();
			if (callback != null) {
				// Posted, never run inline, so the callback runs on the handler thread even when
				// set runs on the executor.
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.run(Request.this);
					}
				});
			}
		}

		@Override
		public synchronized boolean cancel(boolean mayInterruptIfRunning) {
			// A finished request cannot be cancelled.
			if (done) return false;
			done = cancelled = true;
			notifyAll();
			return true;
		}

		@Override
		public synchronized boolean isCancelled() {
			return cancelled;
		}

		@Override
		public synchronized boolean isDone() {
			return done;
		}

		@Override
		public Bundle getResult() throws OperationCanceledException {
			// Without a unit, getResult waits with no limit.
			return getResult(0, null);
		}

		@Override
		public synchronized Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException {
			try {
				// With a unit it waits once, for at least 1 ms, because wait(0) would wait
				// forever; if the request is still not done, it throws as if cancelled.
				if (!done && unit != null) wait(Math.max(1, unit.toMillis(timeout)));
				while (!done && unit == null) wait();
			}
			catch (InterruptedException e) {
				// The interrupt flag is restored, and a wait interrupted before a result throws
				// OperationCanceledException.
				Thread.currentThread().interrupt();
			}
			if (cancelled || !done) throw new OperationCanceledException();
			return result;
		}
	}
}
