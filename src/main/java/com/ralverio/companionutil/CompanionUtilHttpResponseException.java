/*
 * IOException carrying an HTTP status code and a server error code, both fixed at construction.
 */
package com.ralverio.companionutil;

import java.io.IOException;

/**
 * HTTPレスポンスのエラー（ステータスコードとサーバーのエラーコードを持つ）
 */
public class CompanionUtilHttpResponseException extends IOException {
    private static final long serialVersionUID = 1L;
    private final int mStatusCode;
    private final int mErrorCode;

    public CompanionUtilHttpResponseException(int statusCode, String message) {
        // The public constructor fills the server error code with SCE_SERVER_ERROR_CODE_INVALID,
        // so only package code can supply a real one.
        this(statusCode, CompanionUtilSceServerError.SCE_SERVER_ERROR_CODE_INVALID, message);
    }

    CompanionUtilHttpResponseException(int statusCode, int errorCode, String message) {
        super(message);
        mStatusCode = statusCode;
        mErrorCode = errorCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
