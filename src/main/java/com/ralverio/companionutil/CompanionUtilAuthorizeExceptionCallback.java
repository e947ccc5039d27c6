/*
 * Single-method callback that receives an exception raised during authorization.
 */
package com.ralverio.companionutil;

/**
 * 認証処理で発生した例外の通知
 */
public interface CompanionUtilAuthorizeExceptionCallback {
    void callbackCall(Exception e);
}
