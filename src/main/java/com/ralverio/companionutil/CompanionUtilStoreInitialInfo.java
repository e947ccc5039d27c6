/*
 * Singleton holding the initial info object and the authorization custom parameters. Accessors
 * read through to the stored object under the instance lock and fall back to a default when none
 * is set: the production server for getServer and null for the string getters.
 */
package com.ralverio.companionutil;

/**
 * 初期情報の保持（setInitialInfo で設定された複製）
 */
public class CompanionUtilStoreInitialInfo {
    private static final CompanionUtilStoreInitialInfo sInstance = new CompanionUtilStoreInitialInfo();

    private CompanionUtilInitialInfo mInitialInfo;
    private CompanionUtilAuthorizationCustomParams mCustomParams;

    private CompanionUtilStoreInitialInfo() {
    }

    public static CompanionUtilStoreInitialInfo getInstance() {
        return sInstance;
    }

    synchronized void setInitialInfo(CompanionUtilInitialInfo info) {
        // Stores the given reference as it is; null leaves the store without initial data.
        mInitialInfo = info;
    }

    synchronized boolean hasInitialData() {
        return mInitialInfo != null;
    }

    /**
     * 認証（認可コード取得）にはアプリサーバーのクライアントIDが必要
     */
    synchronized boolean hasAuthorizationData() {
        if (mInitialInfo == null) {
            return false;
        }
        String clientId = mInitialInfo.getAppServerClientId();
        // A null client ID and an empty one both count as missing authorization data.
        return clientId != null && !clientId.isEmpty();
    }

    synchronized int getServer() {
        // Without initial info the production environment is reported, so callers always get a
        // usable server value.
        return mInitialInfo != null ? mInitialInfo.getServer() : CompanionUtilInitialInfo.SERVER_ENVIRONMENT_PRODUCTION;
    }

    synchronized String getClientId() {
        return mInitialInfo != null ? mInitialInfo.getClientId() : null;
    }

    synchronized String getClientSecret() {
        return mInitialInfo != null ? mInitialInfo.getClientSecret() : null;
    }

    synchronized String getAuthorizationClientId() {
        return mInitialInfo != null ? mInitialInfo.getAppServerClientId() : null;
    }

    /**
     * The redirect URI and scopes of the sign-on requests, read by web.CompanionUtilOAuthClient.
     */
    public synchronized String getRedirectUri(String packageName) {
        return mInitialInfo != null ? mInitialInfo.getRedirectUri(packageName) : null;
    }

    public synchronized String getScope() {
        // The scope is built from the info object's own added scope, read through getAddScope.
        return mInitialInfo != null ? mInitialInfo.getScope(mInitialInfo.getAddScope()) : null;
    }

    public synchronized String getAuthorizationScope() {
        return mInitialInfo != null ? mInitialInfo.getAuthorizationScope() : null;
    }

    synchronized void addAuthorizationScope(String scope) {
        if (mInitialInfo != null) {
            // Does nothing when no initial info is stored.
            mInitialInfo.addAuthorizationScope(scope);
        }
    }

    synchronized void setCustomParams(CompanionUtilAuthorizationCustomParams params) {
        mCustomParams = params;
    }

    synchronized CompanionUtilAuthorizationCustomParams getCustomParams() {
        return mCustomParams;
    }

    synchronized void clear() {
        // Clearing also drops the custom parameters, which are set separately from the initial
        // info.
        mInitialInfo = null;
        mCustomParams = null;
    }
}
