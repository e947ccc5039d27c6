/*
 * IOException for a failed Web API call, carrying the HTTP status, a server error code and a
 * retry-after value. The two shorter constructors set the error code to
 * CompanionUtilSceServerError.SCE_SERVER_ERROR_CODE_INVALID and reuse their first argument as the
 * message. Only the three- and five-argument constructors take a retry-after value.
 */
package com.ralverio.companionutil;

import java.io.IOException;

/**
 * Web APIのエラー（HTTPステータス、サーバーのエラーコード、再試行可能時刻）
 */
public class CompanionUtilWebApiException extends IOException {
    private static final long serialVersionUID = 1L;
    private final int mStatusCode;
    private final int mErrorCode;
    private final String mRetryAfter;

    public CompanionUtilWebApiException(String message, int statusCode) {
        this(message, statusCode, CompanionUtilSceServerError.SCE_SERVER_ERROR_CODE_INVALID, message, null);
    }

    public CompanionUtilWebApiException(String response, int statusCode, String retryAfter) {
        this(response, statusCode, CompanionUtilSceServerError.SCE_SERVER_ERROR_CODE_INVALID, response, retryAfter);
    }

    public CompanionUtilWebApiException(String response, int statusCode, int errorCode, String message, String retryAfter) {
        super(message);
        mStatusCode = statusCode;
        mErrorCode = errorCode;
        mRetryAfter = retryAfter;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Null for exceptions built with the two-argument constructor or given a null retry-after
     * value.
     */
    public String getRetryAfter() {
        return mRetryAfter;
    }
}
