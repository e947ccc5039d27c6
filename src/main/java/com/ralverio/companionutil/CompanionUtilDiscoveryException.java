/*
 * Unchecked discovery failure that adds an integer code, fixed at construction, to the message
 * held by CompanionUtilException.
 */
package com.ralverio.companionutil;

/**
 * ディスカバリの例外。コード 1: 実行中
 */
public class CompanionUtilDiscoveryException extends CompanionUtilException {
    private static final long serialVersionUID = 1L;
    private final int mErrorCode;

    public CompanionUtilDiscoveryException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
