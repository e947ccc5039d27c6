/*
 * Single-method callback that receives an exception raised during sign-in.
 */
package com.ralverio.companionutil;

/**
 * サインイン処理で発生した例外の通知
 */
public interface CompanionUtilSigninExceptionCallback {
    void callbackCall(Exception e);
}
