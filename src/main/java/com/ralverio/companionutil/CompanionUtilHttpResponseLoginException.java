/*
 * Login variant of the HTTP response exception; unlike its parent, both of its constructors are
 * public, so code outside the package can also pass a server error code.
 */
package com.ralverio.companionutil;

/**
 * アカウント情報取得（ログイン）時のHTTPレスポンスのエラー
 */
public class CompanionUtilHttpResponseLoginException extends CompanionUtilHttpResponseException {
    private static final long serialVersionUID = 1L;

    public CompanionUtilHttpResponseLoginException(int statusCode, int errorCode, String message) {
        super(statusCode, errorCode, message);
    }

    public CompanionUtilHttpResponseLoginException(int statusCode, String message) {
        super(statusCode, message);
    }
}
