/*
 * Singleton holding the OAuth token obtained by sign-in, stored as a clone of what setToken
 * receives. The access and ID token getters read fields of that stored copy.
 */
package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

/**
 * サインインで取得したトークンの保持
 */
public class CompanionUtilStoreToken {
    private static final CompanionUtilStoreToken sInstance = new CompanionUtilStoreToken();

    private CompanionUtilOAuthToken mToken;

    private CompanionUtilStoreToken() {
    }

    public static CompanionUtilStoreToken getInstance() {
        return sInstance;
    }

    synchronized void setToken(CompanionUtilOAuthToken token) {
        mToken = token != null ? token.clone() : null;
    }

    synchronized CompanionUtilOAuthToken getToken() {
        // Returns the stored object itself, not a further copy.
        return mToken;
    }

    synchronized boolean hasAccessToken() {
        // A token whose access token is null or empty counts as having none.
        return mToken != null && mToken.accessToken != null && !mToken.accessToken.isEmpty();
    }

    synchronized String getAccessToken() {
        // Unlike hasAccessToken, this can return an empty string or null.
        return mToken != null ? mToken.accessToken : null;
    }

    synchronized String getIdToken() {
        return mToken != null ? mToken.idToken : null;
    }

    synchronized void clear() {
        mToken = null;
    }
}
