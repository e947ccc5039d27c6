/*
 * Process-wide singleton holding the application details that a login request sends: a numeric
 * info value plus name, OS version, model name, package name and app version. Each accessor is
 * synchronized on the instance, but reading several fields takes several calls, so they may come
 * from different updates.
 */
package com.ralverio.companionutil;

/**
 * ログイン要求で送るアプリケーション情報の保持
 */
public class CompanionUtilStoreApplicationInfo {
    private static final CompanionUtilStoreApplicationInfo sInstance = new CompanionUtilStoreApplicationInfo();

    /**
     * Starts at 0, while all string fields start as empty strings rather than null.
     */
    private int mInfo;
    private String mName = "";
    private String mOsVersion = "";
    private String mModelName = "";
    private String mPackageName = "";
    private String mAppVersion = "";

    private CompanionUtilStoreApplicationInfo() {
    }

    public static CompanionUtilStoreApplicationInfo getInstance() {
        return sInstance;
    }

    synchronized void setInfo(int info) {
        mInfo = info;
    }

    synchronized int getInfo() {
        return mInfo;
    }

    synchronized void setName(String name) {
        mName = name;
    }

    synchronized String getName() {
        return mName;
    }

    synchronized void setOsVersion(String osVersion) {
        mOsVersion = osVersion;
    }

    synchronized String getOsVersion() {
        return mOsVersion;
    }

    synchronized void setModelName(String modelName) {
        mModelName = modelName;
    }

    synchronized String getModelName() {
        return mModelName;
    }

    synchronized void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    synchronized String getPackageName() {
        return mPackageName;
    }

    synchronized void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    synchronized String getAppVersion() {
        return mAppVersion;
    }

    /**
     * Returns every field to the value it has on a new instance.
     */
    synchronized void clear() {
        mInfo = 0;
        mName = "";
        mOsVersion = "";
        mModelName = "";
        mPackageName = "";
        mAppVersion = "";
    }
}
