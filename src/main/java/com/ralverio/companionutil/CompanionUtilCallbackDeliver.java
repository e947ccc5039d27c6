/*
 * Relays an integer result to one listener, fixed at construction, on the Android main thread.
 */
package com.ralverio.companionutil;

import android.os.Handler;
import android.os.Looper;

/**
 * CompanionUtilManager の非同期コールバックをメインスレッドで通知する
 */
class CompanionUtilCallbackDeliver {
    private final ICompanionUtilManagerOnCallbackListener mListener;

    CompanionUtilCallbackDeliver(ICompanionUtilManagerOnCallbackListener listener) {
        mListener = listener;
    }

    /**
     * The result is posted, not delivered directly, so the listener runs later on the main looper
     * whatever thread calls deliver; each call makes a new Handler.
     */
    void deliver(final int result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onCallback(result);
            }
        });
    }
}
