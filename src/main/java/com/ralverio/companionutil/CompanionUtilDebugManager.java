/*
 * Process-wide singleton that drops log lines below a changeable minimum level and writes the rest
 * to android.util.Log under one tag.
 */
package com.ralverio.companionutil;

import android.util.Log;

/**
 * セッション処理のログ出力（android.util.Log のレベル 2:VERBOSE～6:ERROR）
 */
final class CompanionUtilDebugManager {
    private static final String TAG = "CompanionUtil";
    private static final CompanionUtilDebugManager sInstance = new CompanionUtilDebugManager();

    /**
     * Volatile so a level set on one thread is seen by the others; the default WARN drops DEBUG
     * and VERBOSE.
     */
    private volatile int mLevel = Log.WARN;

    private CompanionUtilDebugManager() {
    }

    static CompanionUtilDebugManager getInstance() {
        return sInstance;
    }

    void setLevel(int level) {
        mLevel = level;
    }

    boolean isLoggable(int level) {
        // Compares raw Log priorities: with the level at WARN (5), ERROR (6) passes and INFO (4)
        // does not.
        return level >= mLevel;
    }

    void log(int level, String msg) {
        if (isLoggable(level)) {
            Log.println(level, TAG, msg);
        }
    }
}
