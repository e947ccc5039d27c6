/*
 * Unchecked initial-info failure that adds an integer code, fixed at construction, to the message
 * held by CompanionUtilException.
 */
package com.ralverio.companionutil;

/**
 * 初期情報の例外。コード 1: 設定済み、2: 未設定
 */
public class CompanionUtilInitialInfoException extends CompanionUtilException {
    private static final long serialVersionUID = 1L;
    private final int mErrorCode;

    public CompanionUtilInitialInfoException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
