/*
 * Singleton holding two flags: whether the console's keyboard is open, and whether this client's
 * keyboard screen is holding it open. Each is read and written under the instance lock.
 */
package com.ralverio.companionutil;

/**
 * リモートOSKの状態（本体側・クライアント側）の保持
 */
public class CompanionUtilStoreOskStatus {
    private static final CompanionUtilStoreOskStatus sInstance = new CompanionUtilStoreOskStatus();

    private boolean mServerOpened;
    private boolean mClientOpened;

    private CompanionUtilStoreOskStatus() {
    }

    public static CompanionUtilStoreOskStatus getInstance() {
        return sInstance;
    }

    synchronized boolean isServerOskOpened() {
        return mServerOpened;
    }

    synchronized void setServerOpened(boolean opened) {
        mServerOpened = opened;
    }

    synchronized boolean isClientOskOpened() {
        return mClientOpened;
    }

    /** Set by the remote keyboard screen while it holds the keyboard open. */
    synchronized void setClientOpened(boolean opened) {
        mClientOpened = opened;
    }

    /**
     * Both flags return to false, as on a new instance.
     */
    synchronized void clear() {
        mServerOpened = false;
        mClientOpened = false;
    }
}
