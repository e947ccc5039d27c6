package com.draratro.snei.np.android.sso.client;

/**
 * How the sign-on client signs in: through the account app's authenticator, an in-app web view, the
 * external web browser, or the account app's sign-on service.
 */
public enum SsoType {
	ACCOUNT_MANAGER, INAPP_WEBVIEW, WEB_BROWSER, SSO_SERVICE
}
