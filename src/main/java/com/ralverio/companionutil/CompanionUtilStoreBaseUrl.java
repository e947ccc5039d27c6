/*
 * Singleton cache mapping a service name to its Web API base URL, with each operation taken under
 * the instance lock.
 */
package com.ralverio.companionutil;

import java.util.HashMap;

/**
 * サービス名ごとのWeb APIベースURLのキャッシュ
 */
public class CompanionUtilStoreBaseUrl {
    private static final CompanionUtilStoreBaseUrl sInstance = new CompanionUtilStoreBaseUrl();

    private final HashMap<String, String> mCache = new HashMap<String, String>();

    private CompanionUtilStoreBaseUrl() {
    }

    public static CompanionUtilStoreBaseUrl getInstance() {
        return sInstance;
    }

    synchronized String getCache(String serviceName) {
        // Returns null for a service name that has no entry.
        return mCache.get(serviceName);
    }

    synchronized void setCache(String serviceName, String url) {
        // Setting a name that already has an entry replaces its URL.
        mCache.put(serviceName, url);
    }

    synchronized void clear() {
        mCache.clear();
    }
}
