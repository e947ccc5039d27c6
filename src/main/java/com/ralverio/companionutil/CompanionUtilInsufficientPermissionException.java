/*
 * Checked exception, carrying only a message, for a missing permission.
 */
package com.ralverio.companionutil;

/**
 * パーミッションが不足している場合の例外
 */
public class CompanionUtilInsufficientPermissionException extends Exception {
    private static final long serialVersionUID = 1L;

    public CompanionUtilInsufficientPermissionException(String message) {
        super(message);
    }
}
