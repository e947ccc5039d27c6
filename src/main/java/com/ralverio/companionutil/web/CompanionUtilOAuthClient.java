/*
 * Wraps a single process-wide sign-on client manager and persists two values, a device id and an
 * account digest, in a private preferences file. initialize stores the application context,
 * listener, handler and chosen sign-on types, then builds the manager from them and the sign-in
 * server string resource. Until that has run, every call that uses mManager (getSsoType, setup,
 * getDuid, the sign-in and authorize variants) fails with a NullPointerException. The six public
 * sign-in and authorize methods pass two flags to two private methods. Those build a request
 * bundle from the client id, a redirect URI derived from the package name and a stored scope, then
 * hand it to the manager. The static digest methods take their own context and so work without
 * initialize.
 */
package com.ralverio.companionutil.web;

import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.OnExternalSsoEventListener;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.ralverio.companionutil.CompanionUtilAuthorizeExceptionCallback;
import com.ralverio.companionutil.CompanionUtilCoordinationAppUnsupportedException;
import com.ralverio.companionutil.CompanionUtilInsufficientPermissionException;
import com.ralverio.companionutil.CompanionUtilRuntimePermissionUtils;
import com.ralverio.companionutil.CompanionUtilSigninExceptionCallback;
import com.ralverio.companionutil.CompanionUtilStoreInitialInfo;
import com.ralverio.companionutil.R;

import java.util.Set;
import java.util.UUID;

/**
 * The library's bridge to the sign-on client: sign-in and authorization requests with the initial info's
 * redirect URI and scopes, the sign-in type, the device id and the digest of the signed-in account.
 * Results reach the callbacks as AccountManager-style bundles (read by CompanionUtilNpAccountManagerResult);
 * failures to start a request other than a missing activity reach the exception callbacks.
 */
public enum CompanionUtilOAuthClient {
    /**
     * The enum's only constant, so every caller in the process shares the manager, context and
     * types below.
     */
    INSTANCE;

    /**
     * One preferences file holds both the device id and the digest.
     */
    private static final String PREFS = "companionutil_oauth";
    private static final String KEY_DIGEST = "digest";
    private static final String KEY_DUID = "duid";

    private Context mContext;
    private OnExternalSsoEventListener mListener;
    private Handler mHandler;
    /**
     * Web browser only until initialize or changeSsoTypes replaces it; this matches the default
     * branch of toSsoTypes.
     */
    private SsoType[] mSsoTypes = {SsoType.WEB_BROWSER};
    /**
     * Null before initialize and after terminate.
     */
    private SsoClientManager mManager;

    public void initialize(Context context, OnExternalSsoEventListener listener, Handler handler, int useSsoType) {
        // The application context is kept, so an activity passed in here is not held by this
        // process-wide object.
        mContext = context.getApplicationContext();
        mListener = listener;
        mHandler = handler;
        mSsoTypes = toSsoTypes(useSsoType);
        // Must come after the fields are set, because the manager takes them at construction.
        updateInstance();
    }

    public void terminate() {
        // Cancels any pending request before the manager is dropped; later calls need initialize
        // again.
        cancel();
        mManager = null;
    }

    /**
     * Builds the sign-on client again, with the client attribute now configured.
     */
    public void updateInstance() {
        // Without a context, that is before initialize, nothing is built and mManager stays as it
        // was.
        if (mContext != null) {
            mManager = new SsoClientManager(mContext, mListener, mHandler,
                    mContext.getString(R.string.companionutil_signin_server), mSsoTypes);
        }
    }

    public void changeSsoTypes(int useSsoType) {
        // The types are stored even when no manager exists yet, so the next updateInstance picks
        // them up.
        mSsoTypes = toSsoTypes(useSsoType);
        if (mManager != null) {
            mManager.setSsoTypes(mSsoTypes);
        }
    }

    /**
     * The sign-on service types fall back to the next type where the account app is absent.
     */
    private static SsoType[] toSsoTypes(int useSsoType) {
        // For example, USE_SSO_TYPE_SSO_SERVICE gives {SSO_SERVICE, WEB_BROWSER}, and any value
        // not listed, such as an unknown int, gives {WEB_BROWSER} alone.
        switch (useSsoType) {
            case CompanionUtilNpAccountManager.USE_SSO_TYPE_SSO_SERVICE:
                return new SsoType[] {SsoType.SSO_SERVICE, SsoType.WEB_BROWSER};
            case CompanionUtilNpAccountManager.USE_SSO_TYPE_INAPP_WEBVIEW:
                return new SsoType[] {SsoType.INAPP_WEBVIEW};
            case CompanionUtilNpAccountManager.USE_SSO_TYPE_SSO_SERVICE_INAPP_WEBVIEW:
                return new SsoType[] {SsoType.SSO_SERVICE, SsoType.INAPP_WEBVIEW};
            default:
                return new SsoType[] {SsoType.WEB_BROWSER};
        }
    }

    public SsoType getSsoType() {
        return mManager.getSsoType();
    }

    /**
     * An account broadcast names the account by its digest.
     */
    public static boolean verifyResponseBundle(Bundle bundle) {
        // True only when the bundle exists and its "pl1" string is neither null nor empty.
        return bundle != null && !TextUtils.isEmpty(bundle.getString("pl1"));
    }

    public void isSupportedCapabilityVersion(Context context, int version)
            throws CompanionUtilCoordinationAppUnsupportedException {
        // The manager decides support, and a refusal becomes a checked exception whose message
        // carries the version, e.g. "capability version 3 unsupported".
        if (!mManager.isSupportedCapabilityVersion(version)) {
            throw new CompanionUtilCoordinationAppUnsupportedException("capability version " + version + " unsupported");
        }
    }

    /**
     * The device id: made once and kept in the app's preferences.
     */
    public String getDuid(Context context) throws CompanionUtilInsufficientPermissionException {
        // The permission check comes first, so a missing permission throws even when an id is
        // already stored.
        if (!CompanionUtilRuntimePermissionUtils.checkSelfPermissions(context, mManager.getRequiredRuntimePermissions())) {
            throw new CompanionUtilInsufficientPermissionException("permission not granted");
        }
        SharedPreferences prefs = prefs(context);
        String duid = prefs.getString(KEY_DUID, null);
        // The first call makes a random UUID and stores it. apply writes in the background but
        // updates the in-memory preferences at once, so later calls return the same id.
        if (duid == null) {
            duid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DUID, duid).apply();
        }
        return duid;
    }

    public void setup(Activity activity) {
        // Needs initialize first; the activity goes straight to the manager.
        mManager.setActivity(activity);
    }

    public Set<String> getRequiredRuntimePermissions(Activity activity) {
        return mManager.getRequiredRuntimePermissions();
    }

    public void cancel() {
        if (mManager != null) {
            mManager.cancel();
        }
    }

    /**
     * The public variants differ only in two flags: plain (false, false), another user (true,
     * false) and no display (false, true). The authorize variants below follow the same pattern.
     */
    public void signin(String clientId, String clientSecret, AccountManagerCallback<Bundle> callback,
                       CompanionUtilSigninExceptionCallback exceptionCallback) {
        signin(clientId, clientSecret, false, false, callback, exceptionCallback);
    }

    public void signinWithAnotherUser(String clientId, String clientSecret, AccountManagerCallback<Bundle> callback,
                                      CompanionUtilSigninExceptionCallback exceptionCallback) {
        signin(clientId, clientSecret, true, false, callback, exceptionCallback);
    }

    public void signinWithNoDisplay(String clientId, String clientSecret, AccountManagerCallback<Bundle> callback,
                                    CompanionUtilSigninExceptionCallback exceptionCallback) {
        signin(clientId, clientSecret, false, true, callback, exceptionCallback);
    }

    public void authorize(String clientId, AccountManagerCallback<Bundle> callback,
                          CompanionUtilAuthorizeExceptionCallback exceptionCallback) {
        authorize(clientId, false, false, callback, exceptionCallback);
    }

    public void authorizeWithAnotherUser(String clientId, AccountManagerCallback<Bundle> callback,
                                         CompanionUtilAuthorizeExceptionCallback exceptionCallback) {
        authorize(clientId, true, false, callback, exceptionCallback);
    }

    public void authorizeWithNoDisplay(String clientId, AccountManagerCallback<Bundle> callback,
                                       CompanionUtilAuthorizeExceptionCallback exceptionCallback) {
        authorize(clientId, false, true, callback, exceptionCallback);
    }

    private void signin(String clientId, String clientSecret, boolean anotherUser, boolean noDisplay,
                        AccountManagerCallback<Bundle> callback, CompanionUtilSigninExceptionCallback exceptionCallback) {
        CompanionUtilStoreInitialInfo info = CompanionUtilStoreInitialInfo.getInstance();
        // Sign-in uses the initial info's sign-in scope, and only sign-in adds the client secret.
        Bundle request = request(clientId, info.getScope());
        request.putString("client_secret", clientSecret);
        try {
            mManager.signin(request, anotherUser, noDisplay, callback);
        } catch (ActivityNotFoundException e) {
            throw e;
        } catch (RuntimeException e) {
            // Any other runtime failure in starting the request goes to the callback instead of
            // the caller.
            exceptionCallback.callbackCall(e);
        }
    }

    private void authorize(String clientId, boolean anotherUser, boolean noDisplay,
                           AccountManagerCallback<Bundle> callback, CompanionUtilAuthorizeExceptionCallback exceptionCallback) {
        // Authorization uses the separate authorization scope and sends no client secret.
        Bundle request = request(clientId, CompanionUtilStoreInitialInfo.getInstance().getAuthorizationScope());
        try {
            mManager.authorize(request, anotherUser, noDisplay, callback);
        } catch (ActivityNotFoundException e) {
            throw e;
        } catch (RuntimeException e) {
            exceptionCallback.callbackCall(e);
        }
    }

    private Bundle request(String clientId, String scope) {
        Bundle request = new Bundle();
        request.putString("client_id", clientId);
        // Needs mContext, so initialize must have run; the redirect URI depends on this app's
        // package name.
        request.putString("redirect_uri", CompanionUtilStoreInitialInfo.getInstance().getRedirectUri(mContext.getPackageName()));
        request.putString("scope", scope);
        return request;
    }

    public static boolean isMatchDigest(Context context, String digest) {
        // With nothing stored the default "" is read, and any digest counts as a match. Otherwise
        // only an exact match counts, so stored "abc" against "abd" gives false.
        String kept = prefs(context).getString(KEY_DIGEST, "");
        return kept.isEmpty() || kept.equals(digest);
    }

    public static void setDigest(Context context, String digest) {
        // A later setDigest replaces the stored digest, and clearDigest returns to the state where
        // any digest matches.
        prefs(context).edit().putString(KEY_DIGEST, digest).apply();
    }

    public static void clearDigest(Context context) {
        prefs(context).edit().remove(KEY_DIGEST).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file to this app.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
