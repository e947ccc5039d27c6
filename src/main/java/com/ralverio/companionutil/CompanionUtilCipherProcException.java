/*
 * Checked exception for a failure in cipher processing, carrying only a message.
 */
package com.ralverio.companionutil;

/**
 * 暗号処理の例外
 */
public class CompanionUtilCipherProcException extends Exception {
    private static final long serialVersionUID = 1L;

    public CompanionUtilCipherProcException(String message) {
        super(message);
    }
}
