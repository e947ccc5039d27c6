/*
 * Single callback through which the session service reports a result ID and its value.
 */
package com.ralverio.companionutil;

/**
 * セッションサービスからの結果通知
 */
public interface ICompanionUtilSessionServiceCallback {
    void onResultReady(int resultId, Object value);
}
