/*
 * Carries a standby command's delay together with an optional listener; deliver passes a result to
 * that listener through CompanionUtilCallbackDeliver and does nothing when the listener is null.
 */
package com.ralverio.companionutil;

/**
 * スタンバイ要求コマンドの引数（待ち時間と完了通知先）
 */
class CompanionUtilServiceCommandStandby {
    private final ICompanionUtilManagerOnCallbackListener mListener;
    private final long mDelay;

    CompanionUtilServiceCommandStandby(ICompanionUtilManagerOnCallbackListener listener, long delay) {
        mListener = listener;
        mDelay = delay;
    }

    long getDelay() {
        return mDelay;
    }

    void deliver(int result) {
        if (mListener != null) {
            new CompanionUtilCallbackDeliver(mListener).deliver(result);
        }
    }
}
