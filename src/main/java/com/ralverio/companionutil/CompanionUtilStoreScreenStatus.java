/*
 * Singleton holding the console's screen status code and whether the comment viewer is on air,
 * each accessed under the instance lock.
 */
package com.ralverio.companionutil;

/**
 * 本体の画面状態とコメントビューアーの配信状態の保持
 */
public class CompanionUtilStoreScreenStatus {
    private static final CompanionUtilStoreScreenStatus sInstance = new CompanionUtilStoreScreenStatus();

    private int mStatus;
    private boolean mCommentViewerOnAir;

    private CompanionUtilStoreScreenStatus() {
    }

    public static CompanionUtilStoreScreenStatus getInstance() {
        return sInstance;
    }

    synchronized void setStatus(int status) {
        mStatus = status;
    }

    synchronized boolean isCommentViewerOnAir() {
        return mCommentViewerOnAir;
    }

    synchronized void setCommentViewerOnAir(boolean onAir) {
        mCommentViewerOnAir = onAir;
    }

    /**
     * Resets the status to 0 and the on-air flag to false, the values of a new instance.
     */
    synchronized void clear() {
        mStatus = 0;
        mCommentViewerOnAir = false;
    }
}
