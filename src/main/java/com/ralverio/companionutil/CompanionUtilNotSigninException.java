/*
 * Unchecked, message-only subclass of CompanionUtilException, so it can be thrown without a throws
 * clause.
 */
package com.ralverio.companionutil;

/**
 * サインインしていない（アクセストークンが無い）場合の例外
 */
public class CompanionUtilNotSigninException extends CompanionUtilException {
    private static final long serialVersionUID = 1L;

    public CompanionUtilNotSigninException(String message) {
        super(message);
    }
}
